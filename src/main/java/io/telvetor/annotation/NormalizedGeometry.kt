package io.telvetor.annotation

import kotlinx.serialization.Serializable

/**
 * The endpoints of a line as four normalized floats. NO pixel coordinates here.
 */
@Serializable
data class NormalizedGeometry(
    val fromX: Float,
    val fromY: Float,
    val toX: Float,
    val toY: Float,
)

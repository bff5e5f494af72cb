package io.telvetor.annotation

import kotlinx.serialization.Serializable

/**
 * The canonical, immutable value model for a single annotation.
 * 
 * Coordinates are normalized from 0.0 to 1.0 relative to the image dimensions.
 */
@Serializable
data class AnnotationData(
    val id: String,
    val type: AnnotationDataType,
    val color: String? = null, // Hex string e.g. "#FF0000"
    val geometry: NormalizedGeometry,
    val label: String? = null,
    val text: String? = null
)

package io.telvetor.annotation.report

import kotlinx.serialization.Serializable

/**
 * Declaration of which report data categories are enabled.
 */
@Serializable
data class ReportDataPolicy(
    val version: Int = 1,
    val enabled: Map<ReportDataCategory, Boolean> = emptyMap(),
)

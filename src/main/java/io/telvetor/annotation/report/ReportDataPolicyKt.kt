/*
 * Defines the default policy and a lookup that reads a category from a policy, using the default's
 * value when the map lacks it.
 */
@file:JvmName("ReportDataPolicyKt")

package io.telvetor.annotation.report

/**
 * Covers all six categories, so getValue never throws.
 */
val DEFAULT_REPORT_DATA_POLICY: ReportDataPolicy = ReportDataPolicy(
    enabled = mapOf(
        ReportDataCategory.SCREENSHOT to true,
        ReportDataCategory.ANALYTICS to true,
        ReportDataCategory.CRASH to true,
        ReportDataCategory.LOGS to false,
        ReportDataCategory.NETWORK_BODIES to false,
        ReportDataCategory.SHARED_PREFS to false,
    ),
)

/** Categories missing from this policy fall back to [DEFAULT_REPORT_DATA_POLICY]. */
fun ReportDataPolicy.isEnabled(category: ReportDataCategory): Boolean =
    enabled[category] ?: DEFAULT_REPORT_DATA_POLICY.enabled.getValue(category)

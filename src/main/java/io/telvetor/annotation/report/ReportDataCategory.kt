/*
 * Enumerates the serializable data categories that a report policy turns on or off.
 */
package io.telvetor.annotation.report

import kotlinx.serialization.Serializable

@Serializable
enum class ReportDataCategory {
    SCREENSHOT,
    ANALYTICS,
    CRASH,
    LOGS,
    NETWORK_BODIES,
    SHARED_PREFS,
}

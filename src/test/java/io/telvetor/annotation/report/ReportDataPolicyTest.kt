/*
 * Checks that ReportDataPolicy's explicit entries override per-category defaults, and that the
 * policy round-trips through JSON.
 */
package io.telvetor.annotation.report

import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Test

class ReportDataPolicyTest {
    @Test
    fun setCategoriesWinAndMissingOnesFallBackToTheDefault() {
        val policy = ReportDataPolicy(enabled = mapOf(ReportDataCategory.LOGS to true, ReportDataCategory.CRASH to false))
        // Both lists follow ReportDataCategory.entries order; they differ only in the two
        // categories set explicitly.
        assertEquals(
            listOf(true, true, false, true, false, false),
            ReportDataCategory.entries.map { policy.isEnabled(it) },
        )
        assertEquals(
            listOf(true, true, true, false, false, false),
            ReportDataCategory.entries.map { ReportDataPolicy().isEnabled(it) },
        )
    }

    @Test
    fun policyRoundTripsThroughJsonKeyedByConstantName() {
        val policy = ReportDataPolicy(version = 2, enabled = mapOf(ReportDataCategory.NETWORK_BODIES to true))
        val json = Json.encodeToString(policy)
        // Categories are keyed by constant name, and only explicit entries are written, not the
        // defaults.
        assertEquals("""{"version":2,"enabled":{"NETWORK_BODIES":true}}""", json)
        assertEquals(policy, Json.decodeFromString<ReportDataPolicy>(json))
    }
}

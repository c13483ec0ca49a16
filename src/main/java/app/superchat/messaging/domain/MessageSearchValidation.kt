/*
 * Checks search queries: normalize trims the text, rejects bad length or control characters, then
 * needs terms to find letter-and-digit runs.
 */
package app.superchat.messaging.domain

object MessageSearchValidation {
    fun normalize(query: String): String {
        val normalized = query.trim()
        // Length is measured after trimming, so "  a  " fails.
        if (normalized.length !in 2..100 || normalized.any { it.isISOControl() }) {
            throw IllegalArgumentException("messaging_search_query_invalid")
        }
        require(terms(normalized).isNotEmpty()) { "messaging_search_query_invalid" }
        return normalized
    }

    fun terms(query: String): List<String> {
        val terms = Regex("[\\p{L}\\p{N}]+")
            .findAll(query.trim())
            .map { it.value }
            .toList()
        // For example, "hi, there!" gives [hi, there], while no runs or nine runs throw
        // IllegalArgumentException here.
        require(terms.size in 1..8) { "messaging_search_query_invalid" }
        return terms
    }
}

/*
 * A single pass keeps the current winner for each model in a map, and the surviving entries are
 * then sorted by model name.
 */
package com.zallevik.nativeapp

/**
 * Deduplicates verdicts by trimmed model name, dropping blank names. The latest updatedAt wins and
 * approvals win ties. The result is sorted by model.
 */
fun normalizeModelVerdicts(verdicts: List<ModelVerdict>): List<ModelVerdict> {
    val byModel = LinkedHashMap<String, ModelVerdict>()
    for (raw in verdicts) {
        val model = raw.model.trim()
        if (model.isBlank()) continue
        // The stored copy carries the trimmed name, so " llama " and "llama" merge into one entry
        // and the output never shows padding.
        val normalized = raw.copy(model = model)
        val existing = byModel[model]
        val wins = existing == null ||
            normalized.updatedAt > existing.updatedAt ||
            (normalized.updatedAt == existing.updatedAt && normalized.approved && !existing.approved)
        if (wins) byModel[model] = normalized
    }
    return byModel.values.sortedBy { it.model }
}

/*
 * Collects one model's pull stream into the per-model status map.
 */
package com.zallevik.nativeapp

import kotlinx.coroutines.flow.FlowCollector

/** One pull's progress stream into the per-model rows. */
internal class ModelPullProgressCollector(
    private val state: AppState,
    private val model: String,
) : FlowCollector<OllamaPullProgress> {
    override suspend fun emit(progress: OllamaPullProgress) {
        // Each emission replaces this model's entry with a new "pulling" row, and a null percent
        // shows as 0, so rows never hold null.
        state.modelPullStates =
            state.modelPullStates + (model to ModelPullState("pulling", progress.percent ?: 0f))
    }
}

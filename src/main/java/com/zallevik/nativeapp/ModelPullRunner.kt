/*
 * Pulls each model in fresh against base, one after another, and keeps a pulling, done or error
 * row per model, then reloads the installed list.
 */
package com.zallevik.nativeapp

import kotlinx.coroutines.CancellationException

/**
 * Pulls models on the host machine.
 *
 * Sequential, one model at a time, live per-model progress rows, and a final
 * list refresh so installed state reflects reality.
 */
internal class ModelPullRunner(
    private val fresh: List<String>,
    private val state: AppState,
    private val base: String,
) {
    suspend operator fun invoke() {
        try {
            for (model in fresh) {
                // Starts the row at 0 so a re-pull never shows an old percent.
                state.modelPullStates =
                    state.modelPullStates + (model to ModelPullState("pulling", 0f))
                try {
                    // This suspends until the stream ends, and ModelPullProgressCollector rewrites
                    // the row on each emission.
                    state.ollama.pullModel(base, model).collect(ModelPullProgressCollector(state, model))
                    state.modelPullStates =
                        state.modelPullStates + (model to ModelPullState("done", 1f))
                    state.ollamaReachable = true
                    state.ollamaError = null
                } catch (ce: CancellationException) {
                    throw ce
                } catch (e: Exception) {
                    state.modelPullStates =
                        state.modelPullStates +
                            (model to ModelPullState("error", 0f, e.message ?: "Pull failed."))
                }
            }
            // Refresh the installed list.
            try {
                // This still runs if every pull failed.
                val result = state.ollama.listModels(base)
                state.reportInstalledModels(result)
            } catch (e: Exception) {
                state.reportOllamaFailure(e.message ?: "Ollama not reachable.")
            }
        } finally {
            // Runs on every exit, cancellation included, so pullingModels never stays true.
            state.pullingModels = false
        }
    }
}

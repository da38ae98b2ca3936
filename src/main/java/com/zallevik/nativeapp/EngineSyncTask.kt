/*
 * Suspending task bound to one state that refreshes its remote model verdicts.
 */
package com.zallevik.nativeapp

/** Reloads the remote model verdicts on the state. */
internal class EngineSyncTask(
    private val state: AppState,
) {
    /**
     * Does only this one call.
     */
    suspend operator fun invoke() {
        state.reloadRemoteModelVerdicts()
    }
}

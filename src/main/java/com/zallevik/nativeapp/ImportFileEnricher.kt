/*
 * Wraps a file list and the state's HTTP client so that invoking the object runs avatar enrichment
 * over those files.
 */
package com.zallevik.nativeapp

/**
 * Enrichment pass on the imported files: attaches avatars using the state's HTTP
 * client and returns the enriched list.
 */
internal class ImportFileEnricher(
    private val files: List<PickedTextFile>,
    private val state: AppState,
) {
    /**
     * Returns the list that enrichImportFilesWithAvatars produces, not the list held in files.
     */
    suspend operator fun invoke(): List<PickedTextFile> =
        enrichImportFilesWithAvatars(files, state.httpClient)
}

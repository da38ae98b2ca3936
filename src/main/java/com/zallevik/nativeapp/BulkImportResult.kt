/*
 * Pairs the outcomes of a bulk import with the failures collected alongside them.
 */
package com.zallevik.nativeapp

data class BulkImportResult(
    val outcomes: List<ImportOutcome>,
    val failures: List<ImportFailure>
)

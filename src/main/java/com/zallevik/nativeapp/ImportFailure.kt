/*
 * A file that could not be imported, by name, with the reason.
 */
package com.zallevik.nativeapp

data class ImportFailure(val name: String, val message: String)

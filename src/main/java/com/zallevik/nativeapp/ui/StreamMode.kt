/*
 * Declares StreamMode, an internal two-value enum whose cases are New and Regenerate.
 */
package com.zallevik.nativeapp.ui

internal enum class StreamMode { New, Regenerate }

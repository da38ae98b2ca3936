package com.zallevik.nativeapp

data class UpdateInstallResult(
    val ok: Boolean,
    val message: String,
)

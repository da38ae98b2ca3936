package com.zallevik.nativeapp

data class ModelTestState(
    val status: String,
    val reply: String = "",
    val error: String = "",
)

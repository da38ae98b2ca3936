package com.zallevik.nativeapp

data class ModelPullState(
    val status: String,
    val percent: Float = 0f,
    val error: String = "",
)

package com.zallevik.nativeapp

import kotlinx.serialization.Serializable

/** Serialized field order: `{ model, approved, updatedAt }`. */
@Serializable
data class ModelVerdict(
    val model: String,
    val approved: Boolean,
    val updatedAt: Long = 0,
)

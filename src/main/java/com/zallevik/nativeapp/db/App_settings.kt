package com.zallevik.nativeapp.db

data class App_settings(
val key: String,
val value_: String
)

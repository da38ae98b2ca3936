package com.zallevik.nativeapp

// Replaces the former default update URL with the current default; any other URL is kept (trimmed).
fun migrateUpdateUrl(value: String): String {
    val trimmed = value.trim()
    val normalized = trimmed.trimEnd('/')
    val previousDefault = "http://203.0.113.10:3001/api/v1/repos/example-user/zallevik/releases/latest".trimEnd('/')
    val currentDefault = "https://git.example/api/v1/repos/example-user/zallevik/releases/latest"
    return if (normalized == previousDefault) currentDefault else trimmed
}

fun absoluteUpdateUrl(assetUrl: String, updateUrl: String): String {
    if (assetUrl.startsWith("http://") || assetUrl.startsWith("https://")) return assetUrl
    val base = updateUrl.substringBefore("/api/").trimEnd('/')
    val path = if (assetUrl.startsWith('/')) assetUrl else "/$assetUrl"
    return "$base$path"
}

private fun versionParts(value: String): List<Int> {
    return value.trim().removePrefix("v").substringBefore('-').split('.').map { part ->
        part.toIntOrNull() ?: 0
    }
}

fun isNewerVersion(candidate: String, current: String): Boolean {
    val left = versionParts(candidate)
    val right = versionParts(current)
    for (index in 0 until maxOf(left.size, right.size)) {
        val a = left.getOrElse(index) { 0 }
        val b = right.getOrElse(index) { 0 }
        if (a != b) return a > b
    }
    return false
}

package com.zallevik.nativeapp

interface UpdateInstaller {
    suspend fun install(update: AvailableUpdate, onProgress: (Float?) -> Unit): UpdateInstallResult
}

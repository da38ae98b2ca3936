/*
 * Holds the app's settings as one immutable value with a default for every field, and derives two
 * sorted, duplicate-free lists of model names by splitting the stored verdicts on their approved
 * flag.
 */
package com.zallevik.nativeapp

/**
 * Every constructor argument can be omitted, so AppSettings() gives the full default
 * configuration, and changes are made through the data class copy().
 */
data class AppSettings(
  val ollamaUrl: String = "http://127.0.0.1:11434",
  val model: String = "",
  val temperature: Float = 0.85f,
  val topP: Float = 0.92f,
  val repeatPenalty: Float = 1.07f,
  val numCtx: Int = 8192,
  val maxTokens: Int = 512,
  val deviceName: String = "",
  val deviceId: String = "",
  val syncKey: String = "",
  val syncPort: Int = DEFAULT_SYNC_PORT,
  val syncEnabled: Boolean = true,
  val setupComplete: Boolean = false,
  val fontScale: Float = 1.0f,
  val highContrast: Boolean = false,
  val pinnedChats: List<String> = emptyList(),
  val updateUrl: String = "https://git.example/api/v1/repos/maintainer/zallevik/releases/latest",
  val autoCheckUpdates: Boolean = true,
  val lanDiscoveryEnabled: Boolean = true,
  val modelVerdicts: List<ModelVerdict> = emptyList(),
  val rpTestPrompt: String = DEFAULT_RP_TEST_PROMPT,
  val autoTestModels: Boolean = true,
) {
  /**
   * This is recomputed on each access. A model with both an approved and a refused verdict appears
   * here and in refusedModels, because the two lists are filtered separately.
   */
  val approvedModels: List<String>
    get() = modelVerdicts.filter { it.approved }.map { it.model }.distinct().sorted()

  /**
   * Example: verdicts for b refused, a refused and b refused give listOf(a, b), since distinct
   * drops the repeated b and sorted orders by string comparison.
   */
  val refusedModels: List<String>
    get() = modelVerdicts.filter { !it.approved }.map { it.model }.distinct().sorted()
}

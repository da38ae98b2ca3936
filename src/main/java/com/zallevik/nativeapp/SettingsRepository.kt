/*
 * Stores AppSettings as string key/value rows in the settings table of ZalleVikDb. load reads each
 * known key and parses it, falling back per field when a value is missing or invalid, and by
 * default writes the result straight back. save normalizes the settings, turns every field into a
 * string row and upserts them all at once. The key list in load and the row list in save must stay
 * in step: a key missing from load is never read back, and one missing from save is never written.
 */
package com.zallevik.nativeapp

import com.zallevik.nativeapp.db.ZalleVikDb
import com.zallevik.nativeapp.db.ZalleVikQueries
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

class SettingsRepository(private val db: ZalleVikDb) {
    private val queries: ZalleVikQueries get() = db.zalleVikQueries

    /**
     * With persist = false nothing is written. With the default true, ids and keys generated for
     * missing entries are stored at once, so the next load returns the same values.
     */
    fun load(persist: Boolean = true): AppSettings {
        // Only keys that have a row end up in the map; absent rows are skipped. Each key costs one
        // query.
        val stored = buildMap {
            listOf(
                "ollama_url", "model", "temperature", "top_p", "repeat_penalty", "num_ctx", "max_tokens",
                "device_name", "sync_key", "sync_port", "sync_enabled", "setup_complete",
                "font_scale", "high_contrast", "pinned_chats", "update_url", "auto_check_updates",
                "device_id", "lan_discovery_enabled", "approved_models", "refused_models", "model_verdicts", "rp_test_prompt", "auto_test_models",
            ).forEach { key -> queries.selectSetting(key).executeAsOneOrNull()?.let { put(key, it) } }
        }
        // A new device id and sync key are generated on every call, even when stored ones exist.
        // They are used only where the stored value is missing or blank.
        val defaults = AppSettings(
            deviceName = platformDeviceName(),
            deviceId = newId(),
            syncKey = generateSyncKey(),
        )
        // JSON that cannot be parsed becomes null instead of throwing, which sends the code to the
        // approved/refused lists below.
        val savedVerdicts = stored["model_verdicts"]?.let {
            runCatching { settingsJson.decodeFromString(ListSerializer(ModelVerdict.serializer()), it) }.getOrNull()
        }
        // Older installs only stored plain approved/refused model name lists.
        val verdicts = if (savedVerdicts != null) {
            normalizeModelVerdicts(savedVerdicts)
        } else {
            // Approved names become approved = true and refused names become false. Both go
            // through normalizeModelVerdicts as one list.
            normalizeModelVerdicts(
                decodeModelNames(stored["approved_models"]).map { ModelVerdict(it, approved = true) } +
                    decodeModelNames(stored["refused_models"]).map { ModelVerdict(it, approved = false) }
            )
        }
        // Numbers that fail to parse fall back to defaults, booleans accept only exact
        // "true"/"false", and blank device name, id or sync key count as missing. Example: a
        // stored font_scale of 2.0 is clamped to 1.5, and "abc" gives 1f.
        val migrated = AppSettings(
            ollamaUrl = stored["ollama_url"] ?: platformDefaultOllamaUrl(),
            model = stored["model"].orEmpty(),
            temperature = stored["temperature"]?.toFloatOrNull() ?: defaults.temperature,
            topP = stored["top_p"]?.toFloatOrNull() ?: defaults.topP,
            repeatPenalty = stored["repeat_penalty"]?.toFloatOrNull() ?: defaults.repeatPenalty,
            numCtx = stored["num_ctx"]?.toIntOrNull() ?: defaults.numCtx,
            maxTokens = stored["max_tokens"]?.toIntOrNull() ?: defaults.maxTokens,
            deviceName = stored["device_name"]?.ifBlank { null } ?: defaults.deviceName,
            deviceId = stored["device_id"]?.ifBlank { null } ?: defaults.deviceId,
            syncKey = stored["sync_key"]?.ifBlank { null } ?: defaults.syncKey,
            syncPort = stored["sync_port"]?.toIntOrNull() ?: DEFAULT_SYNC_PORT,
            syncEnabled = stored["sync_enabled"]?.toBooleanStrictOrNull() ?: true,
            setupComplete = stored["setup_complete"]?.toBooleanStrictOrNull() ?: false,
            fontScale = stored["font_scale"]?.toFloatOrNull()?.coerceIn(0.8f, 1.5f) ?: 1f,
            highContrast = stored["high_contrast"]?.toBooleanStrictOrNull() ?: false,
            pinnedChats = stored["pinned_chats"]?.split(',')?.map(String::trim)?.filter(String::isNotBlank) ?: emptyList(),
            updateUrl = migrateUpdateUrl(
                stored["update_url"]?.ifBlank { null } ?: "https://git.example/api/v1/repos/owner/zallevik/releases/latest"
            ),
            autoCheckUpdates = stored["auto_check_updates"]?.toBooleanStrictOrNull() ?: true,
            lanDiscoveryEnabled = stored["lan_discovery_enabled"]?.toBooleanStrictOrNull() ?: true,
            modelVerdicts = verdicts,
            rpTestPrompt = migrateRpTestPrompt(stored["rp_test_prompt"]),
            autoTestModels = stored["auto_test_models"]?.toBooleanStrictOrNull() ?: true,
        )
        if (persist) save(migrated)
        return migrated
    }

    /**
     * save normalizes again, so settings built elsewhere get the same clean-up as loaded ones.
     */
    fun save(settings: AppSettings) {
        val sane = settings.copy(
            updateUrl = migrateUpdateUrl(settings.updateUrl).ifBlank { "https://git.example/api/v1/repos/owner/zallevik/releases/latest" },
            modelVerdicts = normalizeModelVerdicts(settings.modelVerdicts),
            rpTestPrompt = migrateRpTestPrompt(settings.rpTestPrompt),
        )
        // A blank device name, sync key or device id is replaced with a generated value only in
        // these rows, not in the caller's object. Verdicts are written both as newline-joined name
        // lists and as JSON. pinned_chats is comma-joined, and load splits it back on commas.
        val rows = listOf(
            "ollama_url" to normalizeBaseUrl(sane.ollamaUrl),
            "model" to sane.model.trim(),
            "temperature" to sane.temperature.toString(),
            "top_p" to sane.topP.toString(),
            "repeat_penalty" to sane.repeatPenalty.toString(),
            "num_ctx" to sane.numCtx.toString(),
            "max_tokens" to sane.maxTokens.toString(),
            "device_name" to sane.deviceName.ifBlank { platformDeviceName() },
            "sync_key" to sane.syncKey.ifBlank { generateSyncKey() },
            "sync_port" to sane.syncPort.toString(),
            "sync_enabled" to sane.syncEnabled.toString(),
            "setup_complete" to sane.setupComplete.toString(),
            "font_scale" to sane.fontScale.coerceIn(0.8f, 1.5f).toString(),
            "high_contrast" to sane.highContrast.toString(),
            "pinned_chats" to sane.pinnedChats.joinToString(","),
            "update_url" to sane.updateUrl,
            "auto_check_updates" to sane.autoCheckUpdates.toString(),
            "device_id" to sane.deviceId.ifBlank { newId() },
            "lan_discovery_enabled" to sane.lanDiscoveryEnabled.toString(),
            "approved_models" to sane.approvedModels.joinToString("\n"),
            "refused_models" to sane.refusedModels.joinToString("\n"),
            "model_verdicts" to settingsJson.encodeToString(ListSerializer(ModelVerdict.serializer()), sane.modelVerdicts),
            "rp_test_prompt" to sane.rpTestPrompt,
            "auto_test_models" to sane.autoTestModels.toString(),
        )
        // All rows are upserted inside one transaction.
        db.transaction {
            rows.forEach { (key, value) -> queries.upsertSetting(key, value) }
        }
    }

}

/** Reads and writes the stored model verdicts; unknown keys are ignored. */
val settingsJson: Json = Json { ignoreUnknownKeys = true }

/** Splits a newline-joined list of model names as save writes it; blanks are dropped. */
fun decodeModelNames(raw: String?): List<String> =
    raw.orEmpty().lines().map { it.trim() }.filter { it.isNotBlank() }

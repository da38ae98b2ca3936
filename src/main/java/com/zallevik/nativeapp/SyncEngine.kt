/*
 * localBundle builds the same bundle type that SyncClient.exchange sends, and merge accepts the
 * type it returns. Characters, chats and messages come from the main repository. Model verdicts
 * come from settings, so they are read and merged only when a settings repository is supplied. A
 * verdict change fires the onModelVerdictsChanged callback once per merge.
 */
package com.zallevik.nativeapp

/**
 * Builds this device's sync bundle and merges a peer's bundle into the local store. Merge is
 * last-write-wins on the `updatedAt` stamp every entity carries, so a re-sync is idempotent.
 */
class SyncEngine(
    private val repository: ZalleVikRepository,
    private val settingsRepository: SettingsRepository? = null,
    private val onModelVerdictsChanged: () -> Unit = {},
) {
    /** Snapshot of everything on this device. */
    fun localBundle(deviceName: String): SyncBundle = SyncBundle(
        deviceName = deviceName,
        syncedAt = nowMs(),
        characters = repository.allCharacters().map { it.toDto() },
        chats = repository.allChats().map { it.toDto() },
        messages = repository.allMessages().map { it.toDto() },
        modelVerdicts = settingsRepository?.load(false)?.modelVerdicts.orEmpty(),
    )

    /**
     * Merges [remote] into the local store, newer-wins. Returns how many rows were written.
     *
     * Rows are written in dependency order — characters, then chats, then messages.
     */
    fun merge(remote: SyncBundle): Int {
        var merged = 0
        // Verdicts are merged first. A null result, meaning no settings repository or no incoming
        // verdicts, counts as zero written rows.
        merged += mergeModelVerdicts(remote.modelVerdicts) ?: 0
        for (character in remote.characters) {
            val local = repository.getCharacterAny(character.id)
            // Equal stamps are skipped, which keeps a repeated sync from writing anything. A
            // remote row stamped 5 against a local row stamped 5 is ignored, while one stamped 6
            // overwrites it. The chat and message loops below apply the same rule.
            if (local != null && character.updatedAt <= local.updatedAt) continue
            repository.upsertCharacter(character.toModel())
            merged++
        }
        for (chat in remote.chats) {
            val local = repository.getChatAny(chat.id)
            if (local != null && chat.updatedAt <= local.updatedAt) continue
            repository.upsertChat(chat.toModel())
            merged++
        }
        for (message in remote.messages) {
            val local = repository.getMessageAny(message.id)
            if (local != null && message.updatedAt <= local.updatedAt) continue
            repository.upsertMessage(message.toModel())
            merged++
        }
        return merged
    }

    /**
     * Combines the peer's model verdicts with the local ones. Returns null when there is nothing
     * to merge, otherwise the number of verdicts that differ from the local ones.
     */
    private fun mergeModelVerdicts(incoming: List<ModelVerdict>): Int? {
        val repository = settingsRepository ?: return null
        if (incoming.isEmpty()) return null
        val current = repository.load(false)
        // Local verdicts come first in the combined list and the peer's are appended.
        // normalizeModelVerdicts decides which verdict survives for a model.
        val merged = normalizeModelVerdicts(current.modelVerdicts + incoming)
        val localByModel = current.modelVerdicts.associateBy { it.model }
        // A merged verdict counts as changed when no local verdict has its model or the local one
        // differs. For example, a model known only to the peer adds one.
        val changed = merged.count { verdict ->
            localByModel[verdict.model] != verdict
        }
        // When nothing changed, settings are not saved and the callback does not fire.
        if (changed <= 0) return 0
        repository.save(current.copy(modelVerdicts = merged))
        onModelVerdictsChanged()
        return changed
    }
}

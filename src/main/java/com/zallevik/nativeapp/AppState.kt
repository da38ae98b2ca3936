/*
 * Holds the observable state behind a local chat app and coordinates its background work: peer
 * sync over HTTP, LAN discovery, release update checks and installs, and testing and pulling
 * models on an Ollama host. Every public field is Compose snapshot state, so the UI reads it and
 * recomposes. lastError has a public setter; discoveryStatus, modelPullStates, pullingModels,
 * ollamaReachable and ollamaError have internal ones for the task classes this file hands work to
 * (DiscoveryStatusUpdate, ModelPullRunner); the rest have private setters and change only here.
 * Startup runs in the init block in a fixed order: load settings, read the repository lists, set
 * the ready flag, then start the sync server, the periodic loops, discovery, and the catalog and
 * model fetches. saveSettings is the single path for persisting settings, and it also restarts the
 * sync server and discovery when the fields they depend on change. Long work is launched on the
 * injected scope and reports back by replacing immutable lists and maps.
 */
package com.zallevik.nativeapp

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import io.ktor.client.HttpClient
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Every coroutine here is launched on scope; dispose cancels only the two loop jobs and stops
 * discovery and the server, and leaves one-off launches to the scope.
 */
class AppState(
    val repository: ZalleVikRepository,
    val settingsRepository: SettingsRepository,
    val ollama: OllamaClient,
    internal val httpClient: HttpClient,
    private val updateInstaller: UpdateInstaller,
    private val scope: CoroutineScope,
) {
    /**
     * Stays null until the init block's load finishes; most methods return early while it is null,
     * so calls made before startup do nothing.
     */
    var settings by mutableStateOf<AppSettings?>(null)
        private set
    var chats by mutableStateOf<List<ChatSummary>>(emptyList())
        private set
    var characters by mutableStateOf<List<CharacterCard>>(emptyList())
        private set
    var peers by mutableStateOf<List<Peer>>(emptyList())
        private set
    /**
     * Set only after settings and the repository lists are loaded, so the UI can wait on it before
     * showing data.
     */
    var ready by mutableStateOf(false)
        private set
    var syncStatus by mutableStateOf(SyncStatus())
        private set
    var syncing by mutableStateOf(false)
        private set
    var models by mutableStateOf<List<String>>(emptyList())
        private set
    var modelsLoading by mutableStateOf(false)
        private set
    /**
     * Unlike the other fields this one has a public setter, so the UI can clear a shown error.
     */
    var lastError by mutableStateOf<String?>(null)
    var availableUpdate by mutableStateOf<AvailableUpdate?>(null)
        private set
    var updateStatus by mutableStateOf<String?>(null)
        private set
    var updateError by mutableStateOf<String?>(null)
        private set
    var checkingUpdate by mutableStateOf(false)
        private set
    var installingUpdate by mutableStateOf(false)
        private set
    var updateProgress by mutableStateOf(0f)
        private set
    var discoveredDevices by mutableStateOf<List<DiscoveredDevice>>(emptyList())
        private set
    var discoveryStatus by mutableStateOf("")
        internal set
    /**
     * Keyed by model name; each change builds a new map with map + pair, so Compose sees a new
     * value rather than an in-place edit.
     */
    var modelTestStates by mutableStateOf<Map<String, ModelTestState>>(emptyMap())
        private set
    var installedModels by mutableStateOf<List<String>>(emptyList())
        private set

    /** Approved-model catalog; starts out as the built-in list. */
    var approvedCatalog by mutableStateOf(BUILT_IN_APPROVED_CATALOG)
        private set
    /** Non-null when the last catalog fetch failed and we fell back to the built-in. */
    var catalogStatus by mutableStateOf<String?>(null)
        private set

    /** Per-model download progress keyed by model id. */
    var modelPullStates by mutableStateOf<Map<String, ModelPullState>>(emptyMap())
        internal set
    var pullingModels by mutableStateOf(false)
        internal set

    /** Whether the configured Ollama host answered the last connectivity check. */
    var ollamaReachable by mutableStateOf<Boolean?>(null)
        internal set
    var ollamaError by mutableStateOf<String?>(null)
        internal set

    /**
     * The engine's callback launches a silent sync; syncNow drops the call if a sync is already
     * running.
     */
    private val syncEngine = SyncEngine(repository, settingsRepository) {
        scope.launch { syncNow(silent = true) }
    }
    private val syncClient = SyncClient(httpClient)
    private val updateClient = UpdateClient(httpClient)
    private val approvedModelsClient = ApprovedModelsClient(httpClient)
    /**
     * Non-null only while a server started successfully; startSyncServer uses it as its
     * already-running guard.
     */
    private var syncServer: PlatformSyncServer? = null
    private var autoSyncJob: Job? = null
    private var updateLoopJob: Job? = null
    private var lanDiscovery: LanDiscovery? = null
    /**
     * testingModels holds models with a probe in flight, and pendingModelTests is the FIFO queue
     * that the single modelTestJob drains; enqueueModelTests checks both to skip duplicates.
     */
    private val testingModels = mutableSetOf<String>()
    private val pendingModelTests = mutableListOf<String>()
    private var modelTestJob: Job? = null
    /** Installed models we've already kicked off verification for this session. */
    private val autoTestAttempted = mutableSetOf<String>()

    /**
     * Runs once per instance. refresh runs before ready so the first screen sees loaded lists, and
     * the server and discovery start after settings because both return early while settings is
     * null. The catalog and model fetches get their own coroutines so a slow network call does not
     * hold up the rest.
     */
    init {
        scope.launch {
            settings = settingsRepository.load()
            refresh()
            ready = true
            startSyncServer()
            startAutoSync()
            startUpdateLoop()
            startDiscovery()
            scope.launch { loadApprovedCatalog() }
            val initialSettings = settings
            // Installed models are only queried once setup is complete and a host URL exists;
            // otherwise the model state keeps its defaults until refreshModels is called.
            if (initialSettings != null && initialSettings.setupComplete && initialSettings.ollamaUrl.isNotBlank()) {
                scope.launch { refreshInstalledModelsInternal() }
            }
        }
    }

    /**
     * Reads the three lists synchronously from the repository; called after every write to peers
     * here so the state mirrors storage.
     */
    fun refresh() {
        chats = repository.listChats()
        characters = repository.listCharacters()
        peers = repository.listPeers()
    }

    fun saveSettings(updated: AppSettings) {
        // Blanks are filled rather than rejected: a blank device name, id or sync key gets a
        // generated value, and the font scale is clamped, so 2.0 is stored as 1.5 and 0.5 as 0.8.
        val normalized = updated.copy(
            ollamaUrl = normalizeBaseUrl(updated.ollamaUrl),
            deviceName = updated.deviceName.ifBlank { platformDeviceName() },
            deviceId = updated.deviceId.ifBlank { newId() },
            syncKey = updated.syncKey.ifBlank { generateSyncKey() },
            fontScale = updated.fontScale.coerceIn(0.8f, 1.5f),
            updateUrl = migrateUpdateUrl(updated.updateUrl).ifBlank {
                "https://git.zallevik.example/api/v1/repos/owner/zallevik/releases/latest"
            },
            modelVerdicts = normalizeModelVerdicts(updated.modelVerdicts),
            rpTestPrompt = migrateRpTestPrompt(updated.rpTestPrompt),
        )
        val previous = settings
        // Saved before it is published, so the in-memory state never shows settings that were not
        // stored.
        settingsRepository.save(normalized)
        settings = normalized
        // Disabled sync always stops the server. When sync is enabled, the server is rebuilt only
        // if none is running or the port changed, because it reads the key and device name through
        // lambdas on each use.
        if (!normalized.syncEnabled) {
            stopSyncServer()
        } else if (syncServer == null || previous?.syncPort != normalized.syncPort) {
            stopSyncServer()
            startSyncServer()
        }
        // let yields null when there were no previous settings, and null != false is true, so a
        // first save also restarts discovery; after that, discovery restarts only when one of the
        // five listed fields changed.
        if (
            previous?.let {
                it.syncKey != normalized.syncKey ||
                    it.deviceName != normalized.deviceName ||
                    it.syncPort != normalized.syncPort ||
                    it.lanDiscoveryEnabled != normalized.lanDiscoveryEnabled ||
                    it.syncEnabled != normalized.syncEnabled
            } != false
        ) {
            restartDiscovery()
        }
    }

    /**
     * Every branch except the already-running one writes a status message, so the UI can show why
     * syncing is off or failed.
     */
    fun startSyncServer() {
        val current = settings ?: return
        if (!current.syncEnabled) {
            syncStatus = SyncStatus(message = "Sync server disabled")
            return
        }
        if (syncServer != null) return
        try {
            val server = PlatformSyncServer(
                syncEngine = syncEngine,
                keyProvider = { settings?.syncKey.orEmpty() },
                deviceNameProvider = { settings?.deviceName ?: platformDeviceName() },
                port = current.syncPort,
            )
            server.start()
            syncServer = server
            syncStatus = SyncStatus(true, "Listening on ${localSyncUrl()}")
        } catch (e: Exception) {
            syncStatus = SyncStatus(
                message = "Sync server couldn't start on port ${current.syncPort}: ${e.message ?: "unknown error"}",
                error = true,
            )
        }
    }

    /**
     * Works when no server is running and still resets the status message.
     */
    fun stopSyncServer() {
        syncServer?.stop()
        syncServer = null
        syncStatus = SyncStatus(message = "Sync server stopped")
    }

    /**
     * Falls back to DEFAULT_SYNC_PORT while settings are not loaded.
     */
    fun localSyncUrl(): String = "http://${platformLocalIp()}:${settings?.syncPort ?: DEFAULT_SYNC_PORT}"

    /**
     * Ticks every 60 seconds, so the first automatic sync comes a full minute after start; ticks
     * with no peers, sync off or a sync in progress do nothing.
     */
    fun startAutoSync() {
        if (autoSyncJob != null) return
        autoSyncJob = scope.launch {
            while (isActive) {
                delay(60_000L)
                if (peers.isNotEmpty() && settings?.syncEnabled == true && !syncing) {
                    syncNow(silent = true)
                }
            }
        }
    }

    /**
     * syncing is set synchronously before the launch, so a second call arriving before the
     * coroutine starts returns at once. silent only hides the missing-peer message; the result
     * status is always written.
     */
    fun syncNow(silent: Boolean = false) {
        if (syncing) return
        val current = settings ?: return
        if (peers.isEmpty()) {
            if (!silent) syncStatus = SyncStatus(message = "Add a peer first.", error = true)
            return
        }
        syncing = true
        syncStatus = SyncStatus(message = "Syncing…")
        scope.launch {
            var ok = 0
            val errors = mutableListOf<String>()
            try {
                // Peers are synced one after another; a failure for one peer is recorded and the
                // loop moves on to the next.
                peers.forEach { peer ->
                    try {
                        // A fresh local bundle is built for each peer rather than once before the
                        // loop.
                        val local = syncEngine.localBundle(current.deviceName)
                        val remote = syncClient.exchange(peer.url, current.syncKey, local)
                        syncEngine.merge(remote)
                        // Keeps a name the user gave, fills a blank one with the name the remote
                        // reported, and stamps the sync time.
                        repository.savePeer(
                            peer.copy(
                                name = peer.name.ifBlank { remote.deviceName },
                                lastSync = nowMs(),
                            ),
                        )
                        ok += 1
                    } catch (e: Exception) {
                        errors += "${peer.url}: ${e.message ?: "sync failed"}"
                    }
                }
            } finally {
                EngineSyncTask(this@AppState)()
                refresh()
                syncing = false
                // Two successes and three failures give "Synced with 2 peers · <first error> (+2
                // more)"; the fallback text appears only when there were neither successes nor
                // errors.
                val message = buildString {
                    if (ok > 0) append("Synced with $ok peer${if (ok == 1) "" else "s"}")
                    if (errors.isNotEmpty()) {
                        if (isNotEmpty()) append(" · ")
                        append(errors.first())
                        if (errors.size > 1) append(" (+${errors.size - 1} more)")
                    }
                }.ifBlank { "No peers responded" }
                // The status counts as an error only when every peer failed; lastSyncAt keeps its
                // old value unless at least one peer succeeded.
                syncStatus = SyncStatus(
                    syncServer != null,
                    message,
                    error = errors.isNotEmpty() && ok == 0,
                    lastSyncAt = if (ok > 0) nowMs() else syncStatus.lastSyncAt,
                )
                lastError = errors.firstOrNull()
            }
        }
    }

    /**
     * Stored URLs are normalized too before comparing, so two spellings that normalize alike count
     * as the same peer.
     */
    fun addPeer(urlValue: String, name: String = "") {
        val normalizedUrl = normalizePeerUrl(urlValue)
        if (normalizedUrl.isBlank()) {
            lastError = "Enter a peer URL."
            return
        }
        if (peers.any { normalizePeerUrl(it.url) == normalizedUrl }) {
            lastError = "That peer is already added."
            return
        }
        val peer = Peer(
            id = newId(),
            url = normalizedUrl,
            name = name.trim().ifBlank { normalizedUrl },
            lastSync = 0,
        )
        repository.savePeer(peer)
        refresh()
        lastError = null
        scope.launch { syncNow(silent = false) }
    }

    fun removePeer(peer: Peer) {
        repository.removePeer(peer.id)
        refresh()
    }

    /**
     * add returns false when the id is already present, which flips membership in one step: a
     * pinned id is removed, any other is added.
     */
    fun togglePinned(chatId: String) {
        val current = settings ?: return
        val next = current.pinnedChats.toMutableSet().apply {
            if (!add(chatId)) remove(chatId)
        }
        saveSettings(current.copy(pinnedChats = next.toList()))
    }

    fun isPinned(chatId: String): Boolean = settings?.pinnedChats?.contains(chatId) == true

    /**
     * When discovery or sync is off, this only sets an explanatory status and returns.
     */
    fun startDiscovery() {
        val current = settings ?: return
        if (!current.lanDiscoveryEnabled || !current.syncEnabled) {
            discoveryStatus = if (!current.lanDiscoveryEnabled) {
                "Local network discovery is off"
            } else {
                "Peer sync is disabled"
            }
            return
        }
        if (lanDiscovery != null) return
        try {
            val discovery = createLanDiscovery(
                deviceId = current.deviceId,
                deviceName = current.deviceName,
                syncPort = current.syncPort,
                fingerprint = discoveryFingerprint(current.syncKey),
            )
            lanDiscovery = discovery
            // Both callbacks hop onto scope with launch before touching state.
            discovery.start(
                onDevice = { device ->
                    scope.launch { DiscoveredDeviceHandoff(this@AppState, device)() }
                },
                onError = { message ->
                    scope.launch { DiscoveryStatusUpdate(this@AppState, message)() }
                },
            )
            discoveryStatus = "Scanning local network (UDP $DEFAULT_DISCOVERY_PORT)…"
        } catch (e: Exception) {
            lanDiscovery = null
            discoveryStatus = e.message ?: "LAN discovery unavailable"
        }
    }

    /**
     * The device list is emptied because its entries were gathered under the old identity and key.
     */
    fun restartDiscovery() {
        lanDiscovery?.stop()
        lanDiscovery = null
        discoveredDevices = emptyList()
        startDiscovery()
    }

    fun stopDiscovery() {
        lanDiscovery?.stop()
        lanDiscovery = null
        discoveredDevices = emptyList()
    }

    /**
     * When discovery is not running this tries to start it, which may only set an off-status
     * message.
     */
    fun probeDiscovery() {
        val discovery = lanDiscovery
        if (discovery == null) {
            startDiscovery()
        } else {
            discovery.probe()
            discoveryStatus = "Scanning local network (UDP $DEFAULT_DISCOVERY_PORT)…"
        }
    }

    /**
     * Every device except this one (and ones with a blank id) appears in the list, one entry per
     * id, sorted by name. A device that announces again replaces its old entry with a fresh
     * lastSeen. Only devices whose fingerprint matches this device's sync-key fingerprint are
     * merged as peers.
     */
    internal fun handleDiscoveredDevice(device: DiscoveredDevice) {
        val current = settings ?: return
        if (device.deviceId.isBlank() || device.deviceId == current.deviceId) return
        val seenAt = nowMs()
        discoveredDevices = discoveredDevices
            .filterNot { it.deviceId == device.deviceId }
            .plus(device.copy(seenAt = seenAt))
            .sortedWith(DiscoveredDeviceNameComparator())
        if (device.fingerprint != discoveryFingerprint(current.syncKey)) return
        val merged = mergeDiscoveredPeer(repository, device.copy(seenAt = seenAt))
        // Syncs only when the peer store actually changed, so repeated announcements from a known
        // peer do not start repeated syncs.
        if (merged.changed) {
            refresh()
            if (settings?.syncEnabled == true && !syncing) {
                syncNow(silent = true)
            }
        }
    }

    /**
     * The first check comes 5 seconds after start, then one every 30 minutes (30 × 60 × 1000 =
     * 1,800,000 ms). The delay runs even while auto-check is off, so turning it on takes effect at
     * the next tick.
     */
    fun startUpdateLoop() {
        if (updateLoopJob != null) return
        updateLoopJob = scope.launch {
            delay(5_000L)
            while (isActive) {
                if (settings?.autoCheckUpdates == true && !installingUpdate) {
                    checkForUpdates(silent = true)
                }
                delay(UPDATE_CHECK_INTERVAL_MS)
            }
        }
    }

    /**
     * checkingUpdate and installingUpdate block each other. A silent check leaves updateStatus
     * alone unless an update is found.
     */
    fun checkForUpdates(silent: Boolean = false) {
        if (checkingUpdate || installingUpdate) return
        val updateUrl = settings?.updateUrl ?: return
        checkingUpdate = true
        updateError = null
        if (!silent) updateStatus = "Checking for updates…"
        scope.launch {
            try {
                val release = updateClient.latest(updateUrl)
                if (isNewerVersion(release.tag_name, APP_VERSION)) {
                    val assetName = platformUpdateAssetName()
                    // An update is offered only when the release has an asset matching this
                    // platform's name, a SHA256SUMS.txt asset, and a checksum entry keyed by that
                    // asset's name; each missing piece ends the check with an error message.
                    val asset = release.assets.firstOrNull { it.name.equals(assetName, ignoreCase = true) }
                        ?: throw OllamaException("Release ${release.tag_name} is missing the $assetName asset.")
                    val checksumsAsset = release.assets.firstOrNull {
                        it.name.equals("SHA256SUMS.txt", ignoreCase = true)
                    } ?: throw OllamaException("Release ${release.tag_name} has no SHA256SUMS.txt yet. Try again later.")
                    val checksum = updateClient.checksums(checksumsAsset.browser_download_url)[asset.name]
                        ?: throw OllamaException("Release ${release.tag_name} has no checksum for $assetName. Try again later.")
                    // The leading "v" is dropped, so tag "v0.5.0" is shown as version 0.5.0; the
                    // download URL goes through absoluteUpdateUrl together with the configured
                    // update URL.
                    availableUpdate = AvailableUpdate(
                        version = release.tag_name.removePrefix("v"),
                        notes = release.body.trim(),
                        assetName = asset.name,
                        assetUrl = absoluteUpdateUrl(asset.browser_download_url, updateUrl),
                        sha256 = checksum,
                    )
                    updateStatus = "Update ${release.tag_name} is available."
                } else {
                    availableUpdate = null
                    if (!silent) updateStatus = "You're up to date on v$APP_VERSION."
                }
            } catch (e: Exception) {
                updateError = e.message ?: "Could not check for updates."
                if (!silent) updateStatus = null
            } finally {
                checkingUpdate = false
            }
        }
    }

    /**
     * Needs a prior successful check. Progress from the installer is clamped before display, so
     * 1.2 shows as 1.
     */
    fun installAvailableUpdate() {
        val update = availableUpdate ?: return
        if (installingUpdate || checkingUpdate) return
        installingUpdate = true
        updateProgress = 0f
        updateError = null
        updateStatus = "Downloading update ${update.version}…"
        scope.launch {
            try {
                val result = updateInstaller.install(update) { progress ->
                    updateProgress = (progress ?: 0f).coerceIn(0f, 1f)
                }
                // A result that is not ok and a thrown exception end the same way: the error is
                // set and the status cleared.
                if (result.ok) {
                    updateStatus = result.message
                } else {
                    updateError = result.message
                    updateStatus = null
                }
            } catch (e: Exception) {
                updateError = e.message ?: "Update failed."
                updateStatus = null
            } finally {
                installingUpdate = false
            }
        }
    }

    /**
     * Only hides the offer; the next update check sets it again if the release is still newer.
     */
    fun dismissUpdate() {
        availableUpdate = null
    }

    /**
     * Runs ImportFileEnricher on the IO dispatcher with this state and must be called from a
     * coroutine.
     */
    suspend fun prepareImportFiles(files: List<PickedTextFile>): List<PickedTextFile> =
        withContext(Dispatchers.IO) { ImportFileEnricher(files, this@AppState)() }

    fun testModelForRoleplay(model: String) {
        enqueueModelTests(listOf(model))
    }

    fun testModelsForRoleplay(modelList: List<String>) {
        enqueueModelTests(modelList)
    }

    /** Queue models for verification and start the processor if it isn't running. */
    private fun enqueueModelTests(models: List<String>) {
        val fresh = models
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinct()
            .filterNot { it in testingModels || it in pendingModelTests }
        if (fresh.isEmpty()) return
        pendingModelTests.addAll(fresh)
        if (modelTestJob?.isActive != true) {
            modelTestJob = scope.launch {
                while (pendingModelTests.isNotEmpty()) {
                    testModelSuspend(pendingModelTests.removeAt(0))
                }
            }
        }
    }

    /**
     * The model is marked as attempted first, so even a probe that fails or finds no host is not
     * retried automatically this session.
     */
    private suspend fun testModelSuspend(model: String) {
        if (model in testingModels) return
        autoTestAttempted += model
        val current = settings ?: return
        val hostUrl = normalizeBaseUrl(current.ollamaUrl)
        if (hostUrl.isBlank()) {
            modelTestStates = modelTestStates + (
                model to ModelTestState(
                    status = "error",
                    error = "No Ollama host configured on this device.",
                )
            )
            return
        }
        testingModels += model
        modelTestStates = modelTestStates + (model to ModelTestState(status = "testing"))
        try {
            // A blank custom test prompt falls back to the built-in one.
            val prompt = current.rpTestPrompt.ifBlank { DEFAULT_RP_TEST_PROMPT }
            // The probe always uses temperature 0.8 and at most 200 tokens, whatever the user's
            // settings are.
            val testSettings = current.copy(
                model = model,
                temperature = 0.8f,
                maxTokens = minOf(current.maxTokens, 200),
            )
            // Streamed chunks are collected and joined into one trimmed string, so the verdict
            // judges the whole reply.
            val response = ollama.streamChat(
                baseUrl = hostUrl,
                model = model,
                prompt = listOf(
                    OllamaChatMessage("system", RP_TEST_SYSTEM_PROMPT),
                    OllamaChatMessage("user", prompt),
                ),
                settings = testSettings,
            ).toList().joinToString(separator = "").trim()
            // Approved and refused results are stored as verdicts through saveSettings, with the
            // shown reply cut to 400 characters. An Error verdict only changes the displayed state
            // and stores no verdict.
            when (evaluateRpTestReply(response)) {
                RpProbeVerdict.Approved -> {
                    modelTestStates = modelTestStates + (
                        model to ModelTestState(status = "approved", reply = response.take(400))
                    )
                    updateModelApproval(model, approved = true)
                }
                RpProbeVerdict.Refused -> {
                    modelTestStates = modelTestStates + (
                        model to ModelTestState(status = "refused", reply = response.take(400))
                    )
                    updateModelApproval(model, approved = false)
                }
                RpProbeVerdict.Error -> {
                    modelTestStates = modelTestStates + (
                        model to ModelTestState(
                            status = "error",
                            error = "The model returned an empty or too-short reply.",
                        )
                    )
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            modelTestStates = modelTestStates + (
                model to ModelTestState(
                    status = "error",
                    error = e.message ?: "Test failed.",
                )
            )
        } finally {
            // Removing the model in finally lets a later enqueue test it again.
            testingModels -= model
        }
    }

    /**
     * Any earlier verdict for the same model is replaced rather than kept alongside the new one,
     * and the list then goes through normalizeModelVerdicts before saving.
     */
    private fun updateModelApproval(model: String, approved: Boolean) {
        val current = settings ?: return
        val verdict = ModelVerdict(model = model, approved = approved, updatedAt = nowMs())
        val updated = current.modelVerdicts.filterNot { it.model == model } + verdict
        saveSettings(current.copy(modelVerdicts = normalizeModelVerdicts(updated)))
    }

    /**
     * Applies model verdicts that a sync wrote to the stored settings.
     * Called from [syncNow] after the peers have been merged.
     */
    internal fun reloadRemoteModelVerdicts() {
        // Only the verdict list is taken from the reloaded settings, and it is not saved again;
        // the other in-memory fields keep their values.
        val merged = settingsRepository.load(false)
        val current = settings ?: return
        if (merged.modelVerdicts != current.modelVerdicts) {
            settings = current.copy(modelVerdicts = merged.modelVerdicts)
        }
    }

    /** Fetch the hosted approved-model registry (non-fatal fallback on error). */
    suspend fun loadApprovedCatalog() {
        // The fetched catalog replaces the current one only if it has at least one named entry,
        // keeping the first entry per name. An empty fetched list keeps the current catalog but
        // still clears the status.
        try {
            val catalog = approvedModelsClient.latest(
                "https://git.zallevik.example/owner/zallevik/raw/branch/main/approved-models.json",
            )
            val valid = catalog.models.filter { entry -> entry.name.isNotBlank() }
            if (valid.isNotEmpty()) {
                approvedCatalog = valid.distinctBy { entry -> entry.name }
            }
            catalogStatus = null
        } catch (e: Exception) {
            catalogStatus = e.message ?: "Using built-in approved-model catalog."
        }
    }

    /** Re-fetches the approved-model catalog in the background. */
    fun refreshApprovedCatalog() {
        scope.launch { loadApprovedCatalog() }
    }

    /**
     * Records the models reported as installed on the Ollama host and queues
     * verification for any that haven't been rated yet.
     */
    fun reportInstalledModels(list: List<String>) {
        // For example, ["b", " a", "a", ""] becomes ["a", "b"]. A successful list also marks the
        // host reachable and clears its error.
        val clean = list
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinct()
            .sorted()
        installedModels = clean
        models = clean
        ollamaReachable = true
        ollamaError = null
        // Auto-verify any installed model we haven't already rated or kicked off.
        val current = settings ?: return
        if (!current.setupComplete || !current.autoTestModels) return
        if (normalizeBaseUrl(current.ollamaUrl).isBlank()) return
        // Candidates skip models already in the approved or refused lists and ones tried this
        // session. They are added to autoTestAttempted before queueing, so a second report does
        // not queue them again.
        val rated = current.approvedModels.toSet() + current.refusedModels.toSet()
        val candidates = clean.filter { it !in rated && it !in autoTestAttempted }
        if (candidates.isEmpty()) return
        autoTestAttempted += candidates
        enqueueModelTests(candidates)
    }

    /** Record a failed connectivity check. */
    fun reportOllamaFailure(message: String) {
        ollamaReachable = false
        ollamaError = message
    }

    /**
     * A blank host resets reachability to unknown rather than marking a failure.
     */
    private suspend fun refreshInstalledModelsInternal() {
        val current = settings ?: return
        val hostUrl = normalizeBaseUrl(current.ollamaUrl)
        if (hostUrl.isBlank()) {
            ollamaReachable = null
            ollamaError = null
            return
        }
        try {
            val tags = ollama.listModels(hostUrl)
            reportInstalledModels(tags)
            lastError = null
        } catch (e: Exception) {
            reportOllamaFailure(e.message ?: "Ollama not reachable.")
        }
    }

    /**
     * Pull the given models from the configured Ollama host. No-op when a pull
     * is already running or the requested models are already installed.
     */
    fun pullModels(modelList: List<String>) {
        // One pull batch runs at a time; calls made while pullingModels is set are dropped, not
        // queued, and names already installed are skipped.
        val current = settings ?: return
        if (pullingModels) return
        val hostUrl = normalizeBaseUrl(current.ollamaUrl)
        val fresh = modelList
            .map { it.trim() }
            .filter { it.isNotBlank() && it !in installedModels }
            .distinct()
        if (fresh.isEmpty()) return
        if (hostUrl.isBlank()) {
            fresh.forEach { model ->
                modelPullStates = modelPullStates + (
                    model to ModelPullState(
                        status = "error",
                        error = "No Ollama host configured on this device.",
                    )
                )
            }
            return
        }
        pullingModels = true
        // Clear any stale per-model state for models we're about to pull.
        modelPullStates = modelPullStates.filterKeys { it !in fresh }
        scope.launch { ModelPullRunner(fresh, this@AppState, hostUrl)() }
    }

    /** Reloads the installed-model list from the configured Ollama host. */
    fun refreshModels() {
        // modelsLoading is cleared in finally, so it resets even if the refresh is cancelled.
        modelsLoading = true
        scope.launch {
            try {
                refreshInstalledModelsInternal()
            } finally {
                modelsLoading = false
            }
        }
    }

    /**
     * Queries whatever URL is passed, not the configured host. It changes no state and returns any
     * error as a failed Result instead of reporting it.
     */
    suspend fun fetchModels(url: String): Result<List<String>> = try {
        Result.success(ollama.listModels(url))
    } catch (e: Exception) {
        Result.failure(e)
    }

    /**
     * Stops the two loops, discovery and the sync server. Model tests and pulls, which run in jobs
     * launched on scope, are not cancelled here.
     */
    fun dispose() {
        autoSyncJob?.cancel()
        autoSyncJob = null
        updateLoopJob?.cancel()
        updateLoopJob = null
        stopDiscovery()
        syncServer?.stop()
        syncServer = null
    }
}

package vn.renrirex.cmp.viewmodel

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import vn.renrirex.cmp.model.ui.ConsentConfig
import vn.renrirex.cmp.model.ui.ConsentSnapshot
import vn.renrirex.cmp.network.ApiClient
import vn.renrirex.cmp.network.repository.IConsentRepository
import vn.renrirex.ekyc.common.utils.Log
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class CMPViewModelImpl(
    private val userId: String?,
    repo: IConsentRepository
) : ICMPViewModel(repo) {

    private val _uiState = MutableStateFlow<UiState>(UiState.Initial)
    override val state: StateFlow<UiState> = _uiState.asStateFlow()


    // Bắn event singleshot cho UI
    private val _events = MutableSharedFlow<UiEvent>(extraBufferCapacity = 2, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    /**
     * Events have no replay and two extra slots that drop the oldest, so emit never suspends. An
     * event sent while nothing collects is lost, and a slow collector keeps only the two newest
     * unread events (the most sent back to back, ConsentRemoval then Dismiss).
     */
    override val events: SharedFlow<UiEvent> = _events.asSharedFlow()


    // ===== API =====
    override fun ensureConsent(
        consentModal : ConsentModal,
        update: Boolean) {
        viewModelScope.launch {
            _uiState.emit(UiState.Loading)

            // 1) Load config
            val cfgRes = repo.fetchConfig()
            cfgRes.exceptionOrNull()?.let {
                _uiState.emit(UiState.Failure(it))
                return@launch
            }
            // This cannot throw, because the failure case returned above.
            val cfg = cfgRes.getOrThrow()
            _events.emit(UiEvent.SetConfig(cfg))

            // 2) Lấy consent từ server. Trả về Data? (có thể null)
            val remoteRes = repo.fetchRemoteConsent(userId)
            remoteRes.exceptionOrNull()?.let {
                _uiState.emit(UiState.Failure(it))
                return@launch
            }

            val remote = remoteRes.getOrThrow()

            // Nếu server có tracking_id → coi là state server hợp lệ
            if (remote != null && !remote.trackingId.isNullOrBlank()) {
                // Các category bắt buộc (isRequired = true) phải có và phải là true
                val requiredKeys = cfg.categories.filter { it.isRequired }.map { it.code }.toSet()
                // A required code missing from the server map counts as not granted, because null
                // is not true. With no required categories this is always true.
                val allRequiredGranted = requiredKeys.all { key -> remote.consents[key] == true }

                if (!allRequiredGranted) {
                    val state = UiState.NeedsConsent(
                        config = cfg,
                        reason = ConsentReason.FIRST_TIME,
                        prefill = remote.consents,
                        trackingId = remote.trackingId,
                        version = remote.version
                    )
                    _uiState.emit(state)
                    _events.emit(UiEvent.ShowDialog(consentModal, cfg, remote.consents, state.reason))
                    return@launch
                }

                // Tất cả bắt buộc đều true → kiểm tra có cần reconsent không
                val needReconsent = remote.needReconsent || update

                // Passing update forces reconsent even when the server does not ask for it.
                if (!needReconsent) {
                    // Không cần reconsent → lấy snapshot local theo tracking_id (hoặc dựng từ server) rồi chuyển Granted
                    val localSnap = repo.getLocalSnapshot(remote.trackingId)
                        ?: ConsentSnapshot(version = remote.version, consents = remote.consents)
                    // A local snapshot stored under this tracking id takes precedence over the
                    // server values.
                    _uiState.emit(UiState.Granted(localSnap))
                    return@launch
                }

                // needReconsent = true → hiển thị Preferences với prefill từ server
                val st = UiState.NeedsConsent(
                    config = cfg,
                    reason = ConsentReason.RECONSENT,
                    prefill = remote.consents,
                    trackingId = remote.trackingId,
                    version = remote.version
                )
                _uiState.emit(st)
                // Reconsent always opens the DETAIL modal, whatever consentModal was passed.
                _events.emit(UiEvent.ShowDialog(ConsentModal.DETAIL, cfg, remote.consents, ConsentReason.RECONSENT))
                return@launch
            }

            // 3) Không có consent hợp lệ trên server → NeedsConsent(FIRST_TIME)
            val st = UiState.NeedsConsent(cfg, reason = ConsentReason.FIRST_TIME, prefill = null)
            // This is reached when the server returns no data or a blank tracking id. No prefill
            // or tracking id is carried.
            _uiState.emit(st)
            _events.emit(UiEvent.ShowDialog(consentModal, cfg, null, ConsentReason.FIRST_TIME))
        }
    }

    fun openPreferences(cfg: ConsentConfig, prefill: LinkedHashMap<String, Boolean>?, reason: ConsentReason) {
        viewModelScope.launch {
            _events.emit(UiEvent.ShowDialog(ConsentModal.DETAIL, cfg, prefill, reason))
        }
    }

    override fun removeConsentApproval() {
        viewModelScope.launch {
            _uiState.emit(UiState.Loading)

            // The anonymous key stands in for a null userId. userAccept saves tracking ids under
            // the same key.
            val subjectKey = userId ?: repo.getOrCreateAnonKey()
            val remote = repo.fetchRemoteConsent(userId).getOrNull()
            // A locally saved tracking id wins over the server one. A failed remote fetch is
            // tolerated here via getOrNull.
            val trackingId = repo.getTrackingId(subjectKey) ?: remote?.trackingId
            if (trackingId.isNullOrBlank()) {
                _uiState.emit(UiState.Failure(IllegalStateException("Missing trackingId")))
                return@launch
            }

            // Lấy tập category key (ưu tiên remote → local → remote config)
            val keys: Set<String> =
                remote?.consents?.keys
                    ?: repo.getLocalSnapshot(trackingId)?.consents?.keys
                    ?: run {
                        // Config is fetched only when neither the server nor the local snapshot
                        // gives keys. A failed fetch yields an empty set.
                        val cfg = repo.fetchConfig().getOrNull()
                        cfg?.categories?.map { it.code }?.toSet() ?: emptySet()
                    }

            // OFF hết
            val allOff = keys.associateWith { false }

            // === GỌI WITHDRAW ===
            val withdrawRes = ApiClient.withdrawConsent(
                userId = subjectKey,
                trackingId = trackingId,
            )
            withdrawRes.exceptionOrNull()?.let {
                _uiState.emit(UiState.Failure(it))
                return@launch
            }

            // Xoá snapshot local theo trackingId rồi reset UI
            repo.clearLocalSnapshot(trackingId)
            // The local snapshot is cleared only after withdraw succeeds. A failed withdraw leaves
            // it in place.
            _uiState.emit(UiState.Initial)
            // ConsentRemoval is sent before Dismiss; the two buffer slots keep both for a collector
            // that has not run yet.
            _events.emit(UiEvent.ConsentRemoval)
            _events.emit(UiEvent.Dismiss)
        }
    }

    override fun userAccept(acceptType: AcceptConsentType) {
        viewModelScope.launch {
            _uiState.emit(UiState.Loading)

            val acceptSnapshot = acceptType.snapshot

            val subjectKey = userId ?: repo.getOrCreateAnonKey()
            // trackingId để mặc định
            val call = ApiClient.updateSdkConsentsV2(
                subjectKey,
                consents = acceptSnapshot
            )
            call.exceptionOrNull()?.let {
                _uiState.emit(UiState.Failure(it))
                return@launch
            }

            // updateSdkConsentsV2 fails on null data, so a success always carries it.
            val data  = call.getOrThrow()!!
            val newTrackingId = data.trackingId
            // A blank tracking id fails here, before anything is saved locally.
            if (newTrackingId.isNullOrBlank()) {
                _uiState.emit(UiState.Failure(IllegalStateException("Missing tracking_id from v2 update")))
                return@launch
            }

            // Lưu trackingId mới theo subjectKey hiện tại
            repo.saveTrackingId(subjectKey, newTrackingId)

            // Snapshot cục bộ + phát event cập nhật UI
            val snap = ConsentSnapshot(
                version  = data.version,
                consents = data.consents
            )

            // The snapshot is keyed by the new tracking id saved just above, so later lookups by
            // that id find it.
            repo.upsertLocalSnapshot(newTrackingId, snap)
            _uiState.emit(UiState.Granted(snap))
            _events.emit(UiEvent.Dismiss)
        }
    }

    override fun userReadConsent(
        url: String,
        cacheDir: File
    ) {
        Log.v("userReadConsent url $url")
        viewModelScope.launch {
            // tryEmit on a StateFlow always succeeds.
            _uiState.tryEmit(UiState.Loading)
            // The name is fixed, so each call overwrites the previous file in cacheDir.
            val fileName = "consent.pdf"

            val consentPdf = File(cacheDir, fileName)
            // A failed download or write shows no PDF.
            try {
                val fileInByte = repo.downloadConsent(url)
                FileOutputStream(consentPdf.path).use { fileOutputStream ->
                    fileOutputStream.write(fileInByte)
                    fileOutputStream.flush()
                }
                _events.tryEmit(UiEvent.ShowPDF(consentPdf))
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }
}

/*
 * Connects a consent manager to one FragmentActivity. The constructor sets the shared config,
 * initializes the API client and preferences, picks the subject key and builds an activity-scoped
 * view model. A collector started in setupVM turns view model events into snackbar or dialog
 * display, dismissal and theme updates. ensureConsent shows a loading dialog, triggers the view
 * model and waits for a Granted or Failure state. Concurrent calls share one Deferred, guarded by
 * the file-level mutex. The synchronous checks read only the repository's local snapshot, found
 * through the subject's tracking id.
 */
package vn.renrirex.cmp

import android.widget.Toast
import androidx.appcompat.app.AppCompatDialog
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.fingerprintjs.android.fingerprint.Fingerprinter
import com.fingerprintjs.android.fingerprint.FingerprinterFactory
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import vn.renrirex.cmp.fragment.ConsentDialogFragment
import vn.renrirex.cmp.fragment.LoadingDialogFragment
import vn.renrirex.cmp.fragment.SnackbarConsent
import vn.renrirex.cmp.model.ui.ConsentSnapshot
import vn.renrirex.cmp.network.ApiClient
import vn.renrirex.cmp.network.repository.ConsentRepository
import vn.renrirex.cmp.viewmodel.CMPViewModelImpl
import vn.renrirex.cmp.viewmodel.ConsentModal
import vn.renrirex.cmp.viewmodel.ICMPViewModel
import vn.renrirex.cmp.viewmodel.UiEvent
import vn.renrirex.cmp.viewmodel.UiState
import vn.renrirex.ekyc.common.utils.Log
import vn.renrirex.ekyc.common.utils.PreferencesUtils

// One mutex guards the consent flow to prevent concurrent ensureConsent() calls
internal val ensureConsentMutex = Mutex()

/**
 * In-flight join handle for the active ensureConsent() call.
 * Lets later callers join the same running call.
 */
@Volatile
internal var ensureConsentInFlight: Deferred<Boolean>? = null


/**
 * The mutex and the in-flight handle above are top-level, so they are shared by every instance. A
 * call on one instance can join a run started by another instance.
 */
class RenrirexCMP(
    val activity: FragmentActivity,
    config: RenrirexCMPConfig,
    private val userId: String? = null
): CMPController {
    private val TAG = "CMP"
    private val repository: ConsentRepository
    private val factory: ViewModelProvider.Factory
    internal val vm: ICMPViewModel
    private val scope = activity.lifecycleScope
    private var snackBar: AppCompatDialog? = null
    private var dialog: AppCompatDialog? = null
    private var askConsentASAP = true
    /**
     * Set once in init, either to the given userId or to the repository's anonymous key. An empty
     * key makes both ensureConsent and the TTL check return false.
     */
    var subjectKey: String
        private set
    /**
     * In-memory cache filled by fetchAndGetLastGrantedConsent. lastGrantedConsent falls back to it
     * when nothing is stored locally.
     */
    private var snapshot: ConsentSnapshot? = null

    init {
        // Assigned first so the companion lateinit is readable before setupVM's SetConfig handler
        // or the switch styling reads it.
        RenrirexCMP.config = config
        ApiClient.initialize(config.baseUrl, config.cmpKey)

        PreferencesUtils.init(activity)

        val fpFactory = FingerprinterFactory.create(activity)
        // ApiClient.deviceID is assigned only when this callback runs, not as a direct step of the
        // constructor.
        fpFactory.getDeviceId(Fingerprinter.Version.V_6) { result ->
            Log.v("FingerprinterFactory - device_id = $result")
            ApiClient.deviceID = result.deviceId
        }
        repository = ConsentRepository(config.cmpKey)

        // A provided userId wins. Otherwise the repository returns a stored anonymous key or
        // creates one.
        subjectKey = userId ?: repository.getOrCreateAnonKey()
        // Tracking id stored for this subject
        val tid = repository.getTrackingId(subjectKey)

        // Ignores modelClass and always builds CMPViewModelImpl. ViewModelProvider calls it only
        // when the activity has no instance yet, so a recreated activity keeps the view model
        // built with the earlier userId.
        factory = object: ViewModelProvider.Factory  {
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                return CMPViewModelImpl(userId, repository) as T
            }
        }
        vm = ViewModelProvider(activity, factory)[CMPViewModelImpl::class.java]
        // Must follow the vm assignment, because the collector reads vm.events.
        setupVM()

        Log.v("Init ${isConsentGranted()} subjectKey: $subjectKey trackingId: $tid")
    }

    /**
     * With no tracking id it returns the cached snapshot, which may be null. Otherwise it prefers
     * the stored snapshot for that id and falls back to the cache.
     */
    override fun lastGrantedConsent(): ConsentSnapshot? {
        val tid = repository.getTrackingId(subjectKey)
        return if (tid == null) snapshot else repository.getLocalSnapshot(tid) ?: snapshot
    }

    /**
     * Example: with ttlSeconds = 360, ttlMs = 360000. A snapshot stamped 100000 ms ago is returned
     * from cache, while one 400000 ms old triggers a remote fetch. A TTL of zero or less always
     * fetches.
     */
    override suspend fun fetchAndGetLastGrantedConsent(ttlSeconds: Long): ConsentSnapshot? {
        // Fresh cache
        if (snapshot != null && ttlSeconds * 1000 > 0) {
            val now = System.currentTimeMillis()
            val ttlMs = ttlSeconds * 1000
            if (now - snapshot!!.timestamp < ttlMs) {
                return snapshot
            }
        }

        // getOrNull turns a failed request into null, which skips to the local fallback at the
        // end.
        val remoteResp = repository
            .fetchRemoteConsent(userId)
            .getOrNull()

        val tid = remoteResp?.trackingId
        // The cache is replaced only when the remote answer carries a non-blank tracking id. The
        // locally stored snapshot for that id is preferred over one built from the remote version
        // and consents.
        if (remoteResp != null && !tid.isNullOrBlank()) {
            val local = repository.getLocalSnapshot(tid)
            snapshot =
                local ?: ConsentSnapshot(version = remoteResp.version, consents = remoteResp.consents)
            return snapshot
        }
        return lastGrantedConsent()
    }


    private fun setupVM() {
        // Listen to UI events
        scope.launch {
            // Runs in the activity's lifecycleScope, so collection stops when the activity is
            // destroyed. Every event first closes any loading dialog.
            vm.events.collect { ev ->
                LoadingDialogFragment.dismiss(activity.supportFragmentManager)
                when (ev) {
                    is UiEvent.ShowDialog -> {
                        // Only the GENERAL modal uses the snackbar; every other modal opens the
                        // dialog fragment. Both are keyed by subjectKey.
                        if (ev.modal == ConsentModal.GENERAL)
                            SnackbarConsent.showOnce(
                                activity.supportFragmentManager,
                                subjectKey,
                                ev.config,
                                ev.prefill,
                                ev.reason
                            )
                        else
                            ConsentDialogFragment.showOnce(
                                activity.supportFragmentManager,
                                subjectKey,
                                ev.config,
                                ev.prefill,
                                ev.reason
                            )
                    }

                    UiEvent.Dismiss -> {
                        SnackbarConsent.dismissIfShown(activity.supportFragmentManager)
                        ConsentDialogFragment.dismissIfShown(activity.supportFragmentManager)
                    }

                    is UiEvent.SetConfig -> {
                        Log.i("UiEvent SetConfig ${ev.config}")
                        // Applies only when options and a color palette are present. darkMode
                        // chooses between the dark and light palette. Language is set only inside
                        // this color branch, and both changes go to the shared companion config
                        // that all instances read.
                        ev.config.options?.let { config ->
                            config.guiOptions?.ui?.color?.let { p ->
                                val ui =
                                    if (config.darkMode) p.dark else p.light
                                RenrirexCMP.config
                                    .withLanguage(config.language)
                                RenrirexCMP.config
                                    .withColorPalette(
                                        ui.primary,
                                        ui.text,
                                        ui.onPrimary,
                                        ui.secondary,
                                        ui.onSecondary,
                                        ui.background
                                    )
                            }
                        }
                    }

                    is UiEvent.ShowPDF -> {
                        // No view is opened for a PDF event; it is only logged.
                        Log.v("UIEvent.ShowPDF ${ev.file.name} ${ev.file.path}")
                    }

                    is UiEvent.ConsentRemoval -> {
                        Log.i("UiEvent ConsentRemoval removed successfully...")
                        SnackbarConsent.dismissIfShown(activity.supportFragmentManager)
                        ConsentDialogFragment.dismissIfShown(activity.supportFragmentManager)
                    }
                }
            }
        }
    }

    override fun isConsentGranted(): Boolean {
        // True only if a tracking id exists for the subject and its local snapshot has at least
        // one consent. No network call is made.
        val trackingId = repository.getTrackingId(subjectKey) ?: return false
        val snap = repository.getLocalSnapshot(trackingId)
        return snap?.consents?.isNotEmpty() == true
    }

    /**
     * Example: with ttlSeconds = 360, an ensure recorded 300000 ms ago counts as fresh and only
     * the local check runs. One recorded 420000 ms ago runs ensureConsent, which may show UI. The
     * time recorded is the start time and is saved whether or not consent was granted.
     */
    override suspend fun isConsentGranted(ttlSeconds: Long): Boolean {
        val sk = subjectKey
        if (sk.isEmpty()) return false

        val ttlMs = ttlSeconds * 1_000
        val now   = System.currentTimeMillis()
        val last  = repository.getLastEnsureAt(sk)          // subjectKey is used as namespace
        val fresh = ttlMs > 0 && (now - last) < ttlMs

        return if (fresh) {
            isConsentGranted()            // cache is still fresh
        } else {
            val granted = ensureConsent()    // may ask if needed
            repository.setLastEnsureAt(sk, now)
            granted
        }
    }

    override suspend fun ensureConsent(update: Boolean): Boolean {
        Log.v("CMP ensureConsent $subjectKey")

        val sk = subjectKey
        if (sk.isEmpty()) return false

        // Concurrent calls share the same in-flight request
        val def = ensureConsentMutex.withLock {
            val cur = ensureConsentInFlight
            if (cur != null && cur.isActive) return@withLock cur

            val defNew = scope.async(start = CoroutineStart.DEFAULT) {
                ensureConsentDeferred(update)
            }
            ensureConsentInFlight = defNew

            // The completion handler cannot suspend, so it launches a coroutine to take the mutex.
            // The identity check keeps it from clearing a newer run that replaced this one.
            defNew.invokeOnCompletion {
                scope.launch {
                    ensureConsentMutex.withLock {
                        if (ensureConsentInFlight === defNew) ensureConsentInFlight = null
                    }
                }
            }

            return@withLock defNew
        }

        // Awaited outside the lock, so later callers can pick up the same handle while this one
        // waits.
        return def.await()
    }

    /**
     * One ensureConsent run: shows the loading dialog, starts the view model's flow and waits until
     * its state settles on Granted (true) or Failure (false). A Failure sends no event that would
     * close the loading dialog, so it is dismissed here whichever way the run ends.
     */
    private suspend fun ensureConsentDeferred(update: Boolean): Boolean {
        LoadingDialogFragment.show(activity.supportFragmentManager)
        try {
            vm.ensureConsent(update = update)
            // The view model starts on its own dispatch, so the state it holds now is the last run's.
            val end = vm.state.drop(1).first { it is UiState.Granted || it is UiState.Failure }
            return end is UiState.Granted
        } finally {
            LoadingDialogFragment.dismiss(activity.supportFragmentManager)
        }
    }

    /**
     * Returns on either Initial or Failure and reports neither, so callers cannot tell whether
     * removal failed.
     */
    override suspend fun removeConsentApprovalSync(){
        vm.removeConsentApproval()
        // Returns once the removal has settled (past the state held before it starts).
        vm.state.drop(1).first { it is UiState.Initial || it is UiState.Failure }
    }

    private fun toast(message: String) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
    }


    private fun subjectKey() = userId ?: repository.getOrCreateAnonKey()

    /**
     * Shared by all instances; each constructor overwrites it with its own config.
     */
    companion object{
        // Reading it before the first RenrirexCMP is constructed throws
        // UninitializedPropertyAccessException.
        lateinit var config: RenrirexCMPConfig
    }
}

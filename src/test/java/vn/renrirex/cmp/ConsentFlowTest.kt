/*
 * Runs the consent flow end to end. Each test builds a RenrirexCMP on CmpHost's activity against a
 * new StubCmpServer and starts ensureConsent or another public call in the activity's scope. It
 * then taps the sheet or detail dialog found by its tag and pumps the main looper until the call
 * and the dialogs settle. Last, it checks both the answer and what the server recorded. Some tests
 * call ApiClient directly first, to give the server a partial or withdrawn record.
 */
package vn.renrirex.cmp

import android.graphics.Color
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.fingerprintjs.android.fingerprint.Fingerprinter
import com.fingerprintjs.android.fingerprint.FingerprinterFactory
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.launch
import org.robolectric.RobolectricTestRunner
import vn.renrirex.cmp.fragment.ConsentDialogFragment
import vn.renrirex.cmp.fragment.SnackbarConsent
import vn.renrirex.cmp.model.ui.ConsentToggleItem
import vn.renrirex.cmp.network.ApiClient
import vn.renrirex.cmp.stubserver.StubCmpServer
import vn.renrirex.cmp.viewmodel.ConsentReason
import vn.renrirex.cmp.viewmodel.UiEvent
import vn.renrirex.cmp.viewmodel.UiState
import vn.renrirex.cmp.views.ConsentItemAdapter
import java.io.File

/** Jobs 1-11 through RenrirexCMP on a FragmentActivity, against the stub CMP server. */
@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class ConsentFlowTest {
    /**
     * The same key goes to the server and to cmp()'s default, so requests are accepted unless a
     * test passes another key.
     */
    private val key = "test-cmp-key"
    private val server = StubCmpServer(key)
    private lateinit var host: CmpHost

    /**
     * The map that accept-all is expected to post. Several tests assume the served config has
     * exactly these three category codes.
     */
    private val all = mapOf("necessary" to true, "analytics" to true, "marketing" to true)

    /**
     * JUnit builds a new instance for each test, so every test gets its own server, which starts
     * with no records.
     */
    @Before fun setUp() {
        server.start()
        host = CmpHost()
    }

    /**
     * The host is closed first, so the activity's scope is cancelled before the server goes away.
     */
    @After fun tearDown() {
        host.close()
        server.stop()
    }

    /**
     * A wrong apiKey makes the stub server answer 401.
     */
    private fun cmp(userId: String? = null, apiKey: String = key) =
        RenrirexCMP(host.activity, RenrirexCMPConfig(server.baseUrl, apiKey), userId)

    /** First consent through the sheet's [button]; returns what ensureConsent answered. */
    private fun consentOnSheet(cmp: RenrirexCMP, button: Int): Boolean {
        // The call is started without waiting for it, because it cannot finish until a sheet
        // button is tapped. getCompleted throws unless the pump has already seen the call
        // complete.
        val call = host.start { cmp.ensureConsent() }
        host.click(host.awaitShown { host.sheet() }, button)
        host.pump { call.isCompleted && host.sheet() == null }
        return call.getCompleted()
    }

    /**
     * View holders exist only after a layout pass, so the list is measured and laid out in a
     * phone-sized frame before a row's switch is looked up. Row 0 is necessary, row 1 analytics
     * and row 2 marketing.
     */
    private fun rowSwitch(row: Int): SwitchCompat {
        val rv = host.detail()!!.requireView().findViewById<RecyclerView>(R.id.rv_consent)
        rv.measure(0, 0)
        rv.layout(0, 0, 1080, 1920)
        return rv.findViewHolderForAdapterPosition(row)!!.itemView.findViewById(R.id.sw_granted)
    }

    /**
     * Two anonymous instances share one 26-character subject key, while an explicit user id is
     * used as the key unchanged. The Fingerprinter here calls its listener before getDeviceId
     * returns, so expected is already filled when it is compared.
     */
    @Test fun startKeepsAnonymousSubjectAndHandsOnTheDeviceId() {
        val anonymous = cmp()
        assertEquals(anonymous.subjectKey, cmp().subjectKey)
        assertEquals(26, anonymous.subjectKey.length)
        assertEquals("user-42", cmp("user-42").subjectKey)
        var expected = ""
        FingerprinterFactory.create(host.activity).getDeviceId(Fingerprinter.Version.V_6) { expected = it.deviceId }
        assertEquals(expected, ApiClient.deviceID)
    }

    /**
     * single() also checks that exactly one record was stored, and the loading dialog must be gone
     * afterwards.
     */
    @Test fun firstConsentAcceptAllIsPostedAndSaved() {
        val cmp = cmp()
        assertTrue(consentOnSheet(cmp, R.id.btn_accept_all))
        val record = server.records().values.single()
        assertEquals(all, record.consents)
        assertEquals(cmp.subjectKey, record.userId)
        assertEquals(all, cmp.lastGrantedConsent()!!.consents)
        assertTrue(cmp.isConsentGranted())
        assertNull(host.loading())
    }

    /**
     * Every category is posted, but only the required one is true.
     */
    @Test fun firstConsentAcceptNecessaryPostsOnlyTheRequired() {
        assertTrue(consentOnSheet(cmp("user-n"), R.id.btn_accept_necessary))
        assertEquals(mapOf("necessary" to true, "analytics" to false, "marketing" to false),
            server.records().values.single().consents)
    }

    /**
     * Trace of this test: the detail opens with necessary on (locked) and the others off. Tapping
     * row 2 turns marketing on, so the post is necessary true, analytics false, marketing true.
     */
    @Test fun customizePostsExactlyTheToggledMap() {
        val cmp = cmp()
        val call = host.start { cmp.ensureConsent() }
        host.click(host.awaitShown { host.sheet() }, R.id.btn_custom)
        val detail = host.awaitShown { host.detail() }
        val required = rowSwitch(0)
        assertTrue(required.isChecked && !required.isEnabled)
        rowSwitch(2).performClick()
        host.click(detail, R.id.btn_save)
        host.pump { call.isCompleted && host.detail() == null && host.sheet() == null }
        assertTrue(call.getCompleted())
        assertEquals(mapOf("necessary" to true, "analytics" to false, "marketing" to true),
            server.records().values.single().consents)
    }

    /**
     * The RenrirexCMP built here is not kept. Then a plain HashMap prefill is passed both through
     * the sheet and straight to the detail dialog, and in both cases it must check the named row.
     */
    @Test fun plainHashMapPrefillReachesTheDetailSwitches() {
        cmp()
        val cfg = host.run { ApiClient.fetchConfig() }.toDomain()
        SnackbarConsent.showOnce(host.fm, "k", cfg, hashMapOf("analytics" to true), ConsentReason.RECONSENT)
        host.click(host.awaitShown { host.sheet() }, R.id.btn_custom)
        host.awaitShown { host.detail() }
        assertTrue(rowSwitch(1).isChecked)
        // The first dialog is awaited until it is gone, so that the rows checked next belong to
        // the second dialog.
        ConsentDialogFragment.dismissIfShown(host.fm)
        host.pump { host.detail() == null }
        ConsentDialogFragment.showOnce(host.fm, cfg = cfg, prefill = hashMapOf("marketing" to true), reason = ConsentReason.FIRST_TIME)
        host.awaitShown { host.detail() }
        assertTrue(rowSwitch(2).isChecked)
    }

    /**
     * One view holder is bound first to analytics (granted) and then to marketing. The snapshot
     * must still hold analytics as true, so rebinding must not write the row's new state into the
     * earlier item.
     */
    @Test fun reboundRowLeavesThePreviousItemsChoice() {
        cmp()
        val items = listOf(ConsentToggleItem("analytics", "Analytics", false, true), ConsentToggleItem("marketing", "Marketing", false, false))
        val adapter = ConsentItemAdapter(items) { _, _ -> }
        val row = adapter.onCreateViewHolder(FrameLayout(host.activity), 0)
        adapter.onBindViewHolder(row, 0)
        adapter.onBindViewHolder(row, 1)
        assertEquals(mapOf("analytics" to true, "marketing" to false), adapter.currentSnapshot())
    }

    /**
     * The partial map lacks marketing, so the stub marks the record need_reconsent. Both passes
     * open the detail directly, with no sheet and prefilled from the record. Saving posts to the
     * same record: the direct post made version 1, the first save makes 2 and the second makes 3.
     */
    @Test fun reconsentOpensPrefilledDetailAndRaisesTheVersion() {
        val cmp = cmp()
        val partial = mapOf("necessary" to true, "analytics" to true)
        host.run { ApiClient.updateSdkConsentsV2(cmp.subjectKey, consents = partial) }

        for ((update, version) in listOf(false to 2L, true to 3L)) {
            val call = host.start { cmp.ensureConsent(update = update) }
            val detail = host.awaitShown { host.detail() }
            assertTrue(rowSwitch(1).isChecked)
            assertFalse(rowSwitch(2).isChecked)
            host.click(detail, R.id.btn_save)
            host.pump { call.isCompleted && host.detail() == null }
            assertTrue(call.getCompleted())
            assertEquals(version, server.records().values.single().version)
            assertEquals(version, cmp.lastGrantedConsent()!!.version)
        }
        assertNull(host.sheet())
    }

    /**
     * A second call with consent already on record answers true without opening the sheet, the
     * detail or the loading dialog.
     */
    @Test fun consentAlreadyGivenReturnsTrueWithNoScreen() {
        val cmp = cmp()
        assertTrue(consentOnSheet(cmp, R.id.btn_accept_all))
        assertTrue(host.run { cmp.ensureConsent() })
        assertNull(host.sheet())
        assertNull(host.detail())
        assertNull(host.loading())
    }

    /**
     * It is false before any consent. With an argument of 360 the stored consent counts as fresh
     * and the answer stays true even with the server stopped. With 0 it does not, and with no
     * server the answer is false.
     */
    @Test fun isConsentGrantedAnswersLocallyWhileFresh() {
        val cmp = cmp()
        assertFalse(cmp.isConsentGranted())
        assertTrue(consentOnSheet(cmp, R.id.btn_accept_all))
        assertTrue(host.run { cmp.isConsentGranted(360) })
        server.stop()
        assertTrue(host.run { cmp.isConsentGranted(360) })
        assertFalse(host.run { cmp.isConsentGranted(0) })
    }

    /**
     * After the server-side withdraw, an argument of 360 still returns the stored map and
     * isConsentGranted stays true. Only 0 refetches, finds no record and clears it. The later post
     * creates a new record with a new tracking id, and fetching with 0 both returns it and stores
     * it.
     */
    @Test fun fetchAndGetLastGrantedConsentFollowsTheServer() {
        val cmp = cmp()
        assertTrue(consentOnSheet(cmp, R.id.btn_accept_all))
        val tid = server.records().keys.single()
        assertEquals(all, host.run { cmp.fetchAndGetLastGrantedConsent(360) }!!.consents)
        host.run { ApiClient.withdrawConsent(cmp.subjectKey, tid) }

        assertEquals(all, host.run { cmp.fetchAndGetLastGrantedConsent(360) }!!.consents)
        assertTrue(cmp.isConsentGranted())
        host.run { cmp.fetchAndGetLastGrantedConsent(0) }
        assertFalse(cmp.isConsentGranted())

        val other = mapOf("necessary" to true, "analytics" to false, "marketing" to true)
        host.run { ApiClient.updateSdkConsentsV2(cmp.subjectKey, consents = other) }
        assertEquals(other, host.run { cmp.fetchAndGetLastGrantedConsent(0) }!!.consents)
        assertEquals(other, cmp.lastGrantedConsent()!!.consents)
        assertNotEquals(tid, server.records().keys.single())
    }

    /**
     * Before any consent there is no tracking id, so removal fails and the view model's state
     * holds the failure.
     */
    @Test fun withdrawRemovesServerAndLocalConsent() {
        val cmp = cmp()
        host.run { cmp.removeConsentApprovalSync() }
        assertEquals("Missing trackingId", (cmp.vm.state.value as UiState.Failure).cause.message)

        assertTrue(consentOnSheet(cmp, R.id.btn_accept_all))
        val events = mutableListOf<UiEvent>()
        // An app's collector on plain Dispatchers.Main, as MainScope() gives, runs only after both are sent.
        host.activity.lifecycleScope.launch(Dispatchers.Main) { cmp.vm.events.collect { events += it } }
        // A successful removal resets the state to Initial and emits ConsentRemoval and then
        // Dismiss. It also empties the server's records and clears the local consent.
        host.run { cmp.removeConsentApprovalSync() }
        assertEquals(UiState.Initial, cmp.vm.state.value)
        host.pump { UiEvent.Dismiss in events }
        assertEquals(listOf(UiEvent.ConsentRemoval, UiEvent.Dismiss), events)
        assertTrue(server.records().isEmpty())
        assertNull(cmp.lastGrantedConsent())
        assertFalse(cmp.isConsentGranted())
    }

    /**
     * The note shows the link under the document's file name. Tapping it downloads the PDF into
     * the cache as consent.pdf, with the same bytes as the stub's consent_en.pdf, and opens the
     * panel. The understand button closes the panel again.
     */
    @Test fun consentDocumentLinkDownloadsAndShowsThePdf() {
        val cmp = cmp()
        host.start { cmp.ensureConsent() }
        host.click(host.awaitShown { host.sheet() }, R.id.btn_custom)
        val view = host.awaitShown { host.detail() }.requireView()
        val note = view.findViewById<TextView>(R.id.tv_note_detail)
        assertEquals("Read the full consent document: Document.pdf", note.text.toString())
        val link = (note.text as Spanned).getSpans(0, note.text.length, ClickableSpan::class.java).single()
        link.onClick(note)

        val panel = view.findViewById<View>(R.id.pdf_container)
        host.pump { panel.visibility == View.VISIBLE }
        val pdf = File(host.activity.cacheDir, "consent.pdf")
        assertArrayEquals(File(System.getProperty("cmp.stub.dir"), "consent_en.pdf").readBytes(), pdf.readBytes())
        host.click(host.detail()!!, R.id.pdf_understand)
        assertEquals(View.GONE, panel.visibility)

        // With the server gone the download fails: no crash (an uncaught error ends an app), and
        // the panel stays closed.
        val main = Thread.currentThread()
        val appHandler = main.uncaughtExceptionHandler
        val crashes = mutableListOf<Throwable>()
        main.setUncaughtExceptionHandler { _, e -> crashes += e }
        try {
            server.stop()
            link.onClick(note)
            // With the server down there is no completion to wait for, so the looper is pumped for
            // one second.
            val settle = System.currentTimeMillis() + 1_000
            host.pump { System.currentTimeMillis() > settle }
        } finally {
            main.uncaughtExceptionHandler = appHandler
        }
        assertEquals(emptyList<Throwable>(), crashes)
        assertEquals(View.GONE, panel.visibility)
    }

    /**
     * The sheet's texts and colors must match the options served by the stub config.
     */
    @Test fun serverOptionsSetLanguageAndPalette() {
        val cmp = cmp()
        val call = host.start { cmp.ensureConsent() }
        val sheet = host.awaitShown { host.sheet() }
        val view = sheet.requireView()
        assertEquals("Your privacy", view.findViewById<TextView>(R.id.tv_title).text.toString())
        val acceptAll = view.findViewById<Button>(R.id.btn_accept_all)
        assertEquals("Accept all", acceptAll.text.toString())
        assertEquals(Color.parseColor("#1565C0"), acceptAll.backgroundTintList!!.defaultColor)
        assertEquals(Color.parseColor("#FFFFFF"), acceptAll.currentTextColor)
        assertEquals(Color.parseColor("#263238"), view.findViewById<TextView>(R.id.tv_body).currentTextColor)
        assertEquals(Color.parseColor("#0D47A1"), view.findViewById<Button>(R.id.btn_custom).currentTextColor)

        // An unsupported language such as fr leaves the config on en, while vi is taken.
        RenrirexCMP.config.withLanguage("fr")
        assertEquals("en", RenrirexCMP.config.language)
        RenrirexCMP.config.withLanguage("vi")
        assertEquals("vi", RenrirexCMP.config.language)
        // No button is tapped, so the call would wait for ever. It is cancelled here.
        call.cancel()
    }

    /**
     * A rejected key and an unreachable server both make ensureConsent answer false, with no
     * dialog left behind.
     */
    @Test fun failuresAnswerFalseAndLeaveNoLoadingDialog() {
        assertFalse(host.run { cmp(apiKey = "wrong-key").ensureConsent() })
        assertNull(host.loading())
        server.stop()
        assertFalse(host.run { cmp().ensureConsent() })
        assertNull(host.loading())
        assertNull(host.sheet())
    }
}

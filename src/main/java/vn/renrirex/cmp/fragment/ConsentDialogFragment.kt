/*
 * Shows a consent dialog that cannot be cancelled. It lists the categories from a ConsentConfig:
 * required ones are locked on, and optional ones start from a prefill map. The user's choice goes
 * to a CMPViewModelImpl scoped to the activity. onViewCreated builds the list, colours and
 * relabels each Button and TextView from RenrirexCMP.config, and wires the buttons to
 * vm.userAccept. Tapping the consent link passes its url to the view model, and setupVM shows the
 * PDF overlay only when a UiEvent.ShowPDF arrives. showOnce and dismissIfShown both find the
 * dialog by its class simple name used as tag.
 */
package vn.renrirex.cmp.fragment

import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.view.ViewCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.github.barteksc.pdfviewer.PDFView

import kotlinx.coroutines.launch

import vn.renrirex.cmp.RenrirexCMP
import vn.renrirex.cmp.R
import vn.renrirex.cmp.extension.traverseViews
import vn.renrirex.cmp.model.ui.ConsentConfig
import vn.renrirex.cmp.model.ui.ConsentToggleItem
import vn.renrirex.cmp.model.ui.toAllConsentAccepted
import vn.renrirex.cmp.model.ui.toNecessaryConsentAccepted
import vn.renrirex.cmp.utils.Common
import vn.renrirex.cmp.viewmodel.AcceptConsentType
import vn.renrirex.cmp.viewmodel.CMPViewModelImpl
import vn.renrirex.cmp.viewmodel.ConsentReason
import vn.renrirex.cmp.viewmodel.UiEvent
import vn.renrirex.cmp.views.ConsentItemAdapter
import vn.renrirex.ekyc.common.utils.Log

class ConsentDialogFragment : DialogFragment(R.layout.dialog_consent) {
    /**
     * Assigned in onViewCreated before setupVM starts collecting, so nothing may touch it earlier.
     */
    lateinit var vm: CMPViewModelImpl
    lateinit var cfg: ConsentConfig

    private var prefill: Map<String, Boolean>? = null
    /**
     * Holds the live toggle state, which the save button reads through currentSnapshot.
     */
    internal lateinit var consentAdapter: ConsentItemAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set here so that it applies to the dialog DialogFragment builds after
        // onCreate.
        setStyle(STYLE_NORMAL, R.style.RenrirexCMPTheme_ConsentDialog)
        super.onCreate(savedInstanceState)
    }

    private fun setupVM() {
        lifecycleScope.launch { // ✅ launch một coroutine
            vm.events.collect { e -> // ✅ Tự hủy khi vòng đời UI kết thúc
                Log.v("CMP", "ConsentDialogFragment event: $e")
                // Only ShowPDF is acted on; every other event is just logged.
                if (e is UiEvent.ShowPDF) {
                    // The collector follows the fragment's lifecycle, not the view's, so an event
                    // arriving with no view is dropped.
                    view?.let { v->
                        val pdfView = v.findViewById<PDFView>(R.id.pdf_view)
                        val pdfContainer = v.findViewById<LinearLayout>(R.id.pdf_container)
                        val pdfUnderstand = v.findViewById<Button>(R.id.pdf_understand)
                        pdfView?.fromFile(e.file)?.load()
                        pdfContainer.visibility = View.VISIBLE
                        // The listener is replaced on each event; it only hides the overlay and
                        // leaves the loaded document in the viewer.
                        pdfUnderstand.setOnClickListener {
                            pdfContainer.visibility = View.GONE
                        }
                    }
                }
            }
        }
    }

    override fun onViewCreated(v: View, savedInstanceState: Bundle?) {
        super.onViewCreated(v, savedInstanceState)
        // Back presses and outside touches no longer close the dialog, so it closes only through
        // external calls such as dismissIfShown.
        isCancelable = false
        // ✅ Dùng activity ViewModelStore để không tạo mới theo fragment
        val owner = requireActivity()
        vm = ViewModelProvider(owner).get(CMPViewModelImpl::class.java)
        // The non-null cast throws if the config is missing, so arguments must come through
        // showOnce, whose cfg parameter is non-null.
        cfg = arguments?.getSerializable(CFG_KEY) as ConsentConfig
        // A missing value leaves prefill null, and every optional category then starts unchecked.
        // Any map is taken, since showOnce's callers and a restored bundle give a plain HashMap.
        prefill = arguments?.getSerializable(PREFILL_KEY) as? Map<String, Boolean>
        Log.v("CMP", "config:  ${RenrirexCMP.config.language} - cfg: $cfg")

        // Only "vi" selects Vietnamese, and any other language falls back to English. meta maps
        // the text written in the layout to the string to display.
        val meta = if (RenrirexCMP.config.language == "vi") cfg.meta.vi else cfg.meta.en
        // Builds one item per category, in config order. For example, a required category is
        // granted even if prefill says false, while an optional "ads" is true only with prefill
        // {ads=true} and false when absent.
        val dataset = cfg.categories
            .map { cat ->
                val prefillValue = (prefill?.get(cat.code)?:false)
                ConsentToggleItem(
                    code = cat.code,
                    displayName = if (RenrirexCMP.config.language == "vi") cat.name else cat.enName,
                    required = cat.isRequired,
                    granted = if (cat.isRequired) true else prefillValue,
                )
            }

        // The change callback is empty because the adapter keeps the state itself.
        consentAdapter = ConsentItemAdapter(dataset) { code, isChecked ->
        }

        setupVM()

        val rv = v.findViewById<RecyclerView>(R.id.rv_consent)
        rv.layoutManager = LinearLayoutManager(requireActivity())
        rv.adapter = consentAdapter
        // 🔧 BẮT BUỘC: tắt nested scrolling để cuộn mượt
        rv.isNestedScrollingEnabled = false

        val layout = v.findViewById<FrameLayout>(R.id.container)
        layout?.setBackgroundColor(Color.parseColor(RenrirexCMP.config.background))
        // Button must be matched before TextView, since Button is a subclass of TextView and would
        // otherwise fall into the text branch.
        v.traverseViews { view ->

            when(view){
                is Button -> {
                    // The save button uses the secondary colour pair, and every other button uses
                    // mainColor with btnTextColor.
                    val bgColor = if(view.id == R.id.btn_save) ColorStateList.valueOf(Color.parseColor(RenrirexCMP.config.secondaryColor))
                    else ColorStateList.valueOf(Color.parseColor(RenrirexCMP.config.mainColor))
                    ViewCompat.setBackgroundTintList(
                        view,
                        bgColor
                    )
                    val txtColor = if(view.id == R.id.btn_save) Color.parseColor(RenrirexCMP.config.onSecondaryColor)
                    else Color.parseColor(RenrirexCMP.config.btnTextColor)
                    view.setTextColor(txtColor)
                    // The layout text is the lookup key. A key with no entry yields null, which
                    // leaves the button blank.
                    view.text = meta[view.text]

                    // Buttons other than these three receive a listener that does nothing.
                    view.setOnClickListener {
                        when (view.id){
                            R.id.btn_accept_all ->{
                                vm.userAccept(AcceptConsentType(cfg.toAllConsentAccepted(),))
                            }
                            R.id.btn_accept_necessary ->{
                                vm.userAccept(AcceptConsentType(cfg.toNecessaryConsentAccepted()))
                            }
                            R.id.btn_save ->{
                                // Example: with categories A (required) and B (optional, missing
                                // from the snapshot), the result is {A=true, B=false}.
                                val snap = consentAdapter.currentSnapshot()
                                // Required categories are always granted
                                val accepted = cfg.categories.associate { cat ->
                                    val checked = if (cat.isRequired) true else (snap[cat.code] ?: false)
                                    cat.code to checked
                                }
                                vm.userAccept(AcceptConsentType(accepted))
                            }
                        }
                    }
                }
                is TextView -> {
                    view.setTextColor(Color.parseColor(RenrirexCMP.config.txtColor))
                    view.text = meta[view.text]

                    if(view.id == R.id.tv_note_detail){
                        val consentURL = if (RenrirexCMP.config.language == "vi") cfg.templatePath else cfg.enTemplatePath
                        // Appends the language's template path after the translated note, with a
                        // space between. A tapped link hands its url and the cache directory to
                        // the view model.
                        view.setText(
                            Common.makeLinksClickable(
                            "${view.text} $consentURL"
                        ){
                            url: String ->
                            Log.v("url: $url")
                            vm.userReadConsent(url, v.context.cacheDir)
                        })
                        // Without LinkMovementMethod the clickable spans would not receive
                        // touches.
                        view.movementMethod = LinkMovementMethod.getInstance()
                    }
                }
            }
        }
    }

    private fun setViewUI(v: View) {}

    companion object {
        private const val CFG_KEY = "CFG"
        private const val USER_KEY = "userId"
        private const val PREFILL_KEY = "prefill"

        private const val REASON_KEY = "reason"

        /**
         * The call does nothing if a fragment with this tag is already found.
         * commitAllowingStateLoss lets it run after state is saved, though the add can then be
         * lost on restore.
         */
        fun showOnce(fm: FragmentManager, userId: String? = null, cfg: ConsentConfig, prefill: HashMap<String, Boolean>? = null, reason: ConsentReason) {
            val tag = ConsentDialogFragment::class.java.simpleName
            if (fm.findFragmentByTag(tag) == null) {
                ConsentDialogFragment().apply {
                    arguments = Bundle().apply {
                        putSerializable(USER_KEY, userId)
                        putSerializable(CFG_KEY, cfg)
                        putSerializable(PREFILL_KEY,prefill)
                        // Stored as the enum's name string, not as the enum itself.
                        putSerializable(REASON_KEY, reason.name)
                    }
                }.also { fm.beginTransaction().add(it, tag).commitAllowingStateLoss() }
            }
        }

        fun dismissIfShown(fm: FragmentManager): Unit? {
            val tag = ConsentDialogFragment::class.java.simpleName
            // Returns Unit when a dialog was dismissed and null when none is found under the tag.
            return (fm.findFragmentByTag(tag) as? DialogFragment)?.dismiss()
        }
    }
}

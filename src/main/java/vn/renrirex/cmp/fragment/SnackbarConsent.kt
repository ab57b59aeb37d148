/*
 * Shows a non-cancelable bottom sheet that asks the user for consent, coloured from the global
 * RenrirexCMP config and worded through the config's meta map. showOnce packs the consent config,
 * an optional prefill and a reason into serializable arguments and adds the sheet under the
 * class's simple name, but only if no fragment already holds that tag; dismissIfShown finds it by
 * the same tag. When the view is ready, the three buttons report to the activity-scoped
 * CMPViewModelImpl: accept everything, accept only the necessary entries, or open preferences with
 * the prefill and reason.
 */
package vn.renrirex.cmp.fragment

import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import java.util.HashMap
import java.util.LinkedHashMap
import vn.renrirex.cmp.RenrirexCMP
import vn.renrirex.cmp.R
import vn.renrirex.cmp.extension.traverseViews
import vn.renrirex.cmp.model.ui.ConsentConfig
import vn.renrirex.cmp.model.ui.toAllConsentAccepted
import vn.renrirex.cmp.model.ui.toNecessaryConsentAccepted
import vn.renrirex.cmp.viewmodel.AcceptConsentType
import vn.renrirex.cmp.viewmodel.CMPViewModelImpl
import vn.renrirex.cmp.viewmodel.ConsentReason
import vn.renrirex.ekyc.common.utils.Log

class SnackbarConsent : BottomSheetDialogFragment(R.layout.consent_snackbar) {
    override fun getTheme(): Int = R.style.RenrirexBottomSheetDialogTheme

    private lateinit var vm: CMPViewModelImpl
    private lateinit var cfg: ConsentConfig

    /**
     * Copied into a LinkedHashMap and handed to openPreferences unchanged; stays null when no
     * prefill was given.
     */
    private var prefill: LinkedHashMap<String, Boolean>? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        this.isCancelable = false
        // Scoped to the activity, so the choice reaches the same view model instance that the
        // activity and its other fragments use.
        vm = ViewModelProvider(requireActivity())[CMPViewModelImpl::class.java]

        // Non-nullable casts: a missing CFG or reason argument throws here, while a missing prefill
        // becomes null. Any map is taken, since a restored bundle gives back a plain HashMap.
        cfg = arguments?.getSerializable("CFG") as ConsentConfig
        val reason = arguments?.getSerializable("reason") as ConsentReason
        Log.v("CMP", "cfg: $cfg")
        prefill = (arguments?.getSerializable("prefill") as? Map<String, Boolean>)?.let { LinkedHashMap(it) }

        // Only "vi" picks the Vietnamese texts; any other language, including an unknown code,
        // falls back to English.
        val newMeta = when (RenrirexCMP.config.language) {
            "vi" -> cfg.meta.vi
            else -> cfg.meta.en
        }


        // Change background color
        val container = view.findViewById<LinearLayout>(R.id.container)
        container?.let {
            Log.v("CMP", "backgroundTintList : ${RenrirexCMP.config.background}")
            // Color.parseColor throws IllegalArgumentException if the configured background string
            // is not a colour it can read.
            container.backgroundTintList =
                ColorStateList.valueOf(Color.parseColor(RenrirexCMP.config.background))
        }


        // Each widget's current text, as set in the layout, is the key into the meta map. Button
        // is a subclass of TextView, so the Button check has to come first or buttons would get
        // plain text styling and no listener.
        view.traverseViews { v ->
            if (v is Button) {
                v.text = newMeta[v.text]

                // btn_custom is styled with the secondary colours; every other button uses the
                // main and button-text colours.
                val colorTxt = if (v.id == R.id.btn_custom) {
                    Color.parseColor(RenrirexCMP.config.onSecondaryColor)
                } else {
                    Color.parseColor(RenrirexCMP.config.btnTextColor)
                }
                v.setTextColor(colorTxt)

                val color = if (v.id == R.id.btn_custom) {
                    Color.parseColor(RenrirexCMP.config.secondaryColor)
                } else {
                    Color.parseColor(RenrirexCMP.config.mainColor)
                }
                ViewCompat.setBackgroundTintList(v, ColorStateList.valueOf(color))

                v.setOnClickListener {
                    // Only these three ids do anything; any other button still gets a listener,
                    // but clicking it has no effect.
                    when (v.id) {
                        R.id.btn_accept_all -> {
                            vm.userAccept(AcceptConsentType(cfg.toAllConsentAccepted()))
                        }
                        R.id.btn_accept_necessary -> {
                            vm.userAccept(AcceptConsentType(cfg.toNecessaryConsentAccepted()))
                        }
                        R.id.btn_custom -> {
                            vm.openPreferences(cfg,prefill,reason)
                        }
                    }
                }
            } else if (v is TextView) {
                v.text = newMeta[v.text]
                v.setTextColor(Color.parseColor(RenrirexCMP.config.txtColor))
            }
        }
    }

    companion object {
        fun showOnce(
            fm: FragmentManager,
            subjectKey: String,
            cfg: ConsentConfig,
            prefill: HashMap<String, Boolean>? = null,
            reason: ConsentReason
        ) {
            // The same class-name tag is looked up by dismissIfShown, so the two must stay in
            // step.
            val tag = SnackbarConsent::class.java.simpleName
            val existing = fm.findFragmentByTag(tag)

            // A second call while a sheet is already registered under the tag does nothing, so a
            // repeated request does not stack a second sheet.
            if (existing == null) {
                val fragment = SnackbarConsent()
                val args = Bundle()
                args.putSerializable("CFG", cfg)
                args.putSerializable("prefill",  prefill)
                args.putSerializable("reason",  reason)
                fragment.arguments = args
                // commitAllowingStateLoss lets the sheet be added even after the activity has
                // saved its state, though that transaction may then be lost if the activity is
                // recreated.
                fm.beginTransaction().add(fragment, tag).commitAllowingStateLoss()
            }
        }

        /**
         * Returns null when no DialogFragment is found under the tag, and Unit once dismiss has
         * been called.
         */
        fun dismissIfShown(fm: FragmentManager): Unit? {
            val fragment = fm.findFragmentByTag(SnackbarConsent::class.java.simpleName)
            return (fragment as? DialogFragment)?.dismiss()
        }
    }
}

package vn.renrirex.cmp.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import vn.renrirex.cmp.R

internal class LoadingDialogFragment : DialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Blocks back-press and outside-touch dismissal, so the dialog only leaves through
        // dismiss().
        isCancelable = false
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.dialog_loading, container, false)
    }

    companion object {
        const val TAG = "LoadingDialog"

        fun show(fragmentManager: FragmentManager) {
            val fragment = fragmentManager.findFragmentByTag(TAG)
            // The tag check keeps repeated show calls from stacking a second loading dialog.
            if (fragment == null) {
                // Added at once, not on a later pass of the main looper, so a dismiss that comes
                // first (a fast failure) still finds it under TAG.
                LoadingDialogFragment().showNow(fragmentManager, TAG)
            }
        }

        fun dismiss(fragmentManager: FragmentManager) {
            // Only an instance of this class under TAG is dismissed.
            val fragment = fragmentManager.findFragmentByTag(TAG)
            if (fragment is LoadingDialogFragment) {
                // Allowing state loss lets dismissal run even after the host has saved its state.
                fragment.dismissAllowingStateLoss()
            }
        }
    }
}

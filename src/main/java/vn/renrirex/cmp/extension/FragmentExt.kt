/*
 * Adds a dialog fragment only when none with the tag is attached. It is built reflectively through
 * a no-argument constructor, and its arguments come from the builder.
 */
package vn.renrirex.cmp.extension

import android.os.Bundle
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

inline fun <reified F : DialogFragment> FragmentManager.showOnce(
    tag: String = F::class.java.simpleName,
    argsBuilder: Bundle.() -> Unit
) {
    if (findFragmentByTag(tag) == null) {
        val fragment = F::class.java.newInstance().apply {
            arguments = Bundle().apply(argsBuilder)
        }
        beginTransaction().add(fragment, tag).commitAllowingStateLoss()
    }
}

/*
 * Inflates each view-binding class with a material-themed inflater and checks the views the code
 * relies on. These are the ids that alias each root, the PDF panels starting hidden, and the
 * button texts the layouts show.
 */
package vn.renrirex.cmp

import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.view.ContextThemeWrapper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import vn.renrirex.cmp.databinding.ConsentSnackbarBinding
import vn.renrirex.cmp.databinding.DialogConsentBinding
import vn.renrirex.cmp.databinding.DialogSnapshotBinding
import vn.renrirex.cmp.databinding.ItemConsentToggleBinding

/** Job 12: each binding class binds its layout with no missing view. */
@RunWith(RobolectricTestRunner::class)
class ViewBindingsTest {
    @Test
    fun eachBindingInflatesItsLayout() {
        // The layouts use material widgets, so the inflater's context carries the
        // MaterialComponents theme.
        val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_MaterialComponents_Light_NoActionBar)
        val inflater = LayoutInflater.from(context)

        val consent = DialogConsentBinding.inflate(inflater)
        // container is the layout's root view itself, not a child of it.
        assertSame(consent.root, consent.container)
        assertEquals(View.GONE, consent.pdfContainer.visibility)
        // The test expects the resource names as the button texts, in both this layout and the
        // snackbar.
        assertEquals("save_settings", consent.btnSave.text.toString())

        val snackbar = ConsentSnackbarBinding.inflate(inflater)
        assertEquals("accept_all", snackbar.btnAcceptAll.text.toString())

        val snapshot = DialogSnapshotBinding.inflate(inflater)
        assertEquals(View.GONE, snapshot.pdfContainer.visibility)

        val item = ItemConsentToggleBinding.inflate(inflater)
        // itemRoot is the item layout's root, the same as root.
        assertSame(item.root, item.itemRoot)
    }
}

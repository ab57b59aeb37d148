/*
 * Checks the small helpers on plain Robolectric views and a CmpHost. Covered are the device-id
 * fallback, corner radii scaled by density, the order in which traverseViews visits, showOnce
 * adding one dialog per tag, and makeLinksClickable turning the first URL into a named link.
 */
package vn.renrirex.cmp

import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.provider.Settings
import android.text.style.ClickableSpan
import android.util.DisplayMetrics
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import vn.renrirex.cmp.extension.showOnce
import vn.renrirex.cmp.extension.traverseViews
import vn.renrirex.cmp.utils.Common
import vn.renrirex.cmp.utils.Helpers

/** Jobs 13 and 14: the helpers and the small public calls. */
@RunWith(RobolectricTestRunner::class)
class HelpersTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Under Robolectric the ANDROID_ID written here is the id that getDeviceId must return
     * unchanged.
     */
    @Test fun deviceIdFallsBackToAndroidIdWithoutPlayServices() {
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
        assertEquals("a1b2c3d4e5f60718", Helpers.getDeviceId(context))
    }

    /**
     * At density 2 each radius doubles, and each corner takes an x,y pair. Trace: the arguments 1,
     * 2, 3, 4 give 2, 4, 8, 6 in cornerRadii order, so the fourth argument lands on the third
     * corner and the third on the fourth.
     */
    @Test fun drawableRadiusSetsPixelRadiiOnTheFirstGradientLayer() {
        val metrics = DisplayMetrics().apply { density = 2f }
        val shape = GradientDrawable()
        Helpers.setDrawableRadius(metrics, LayerDrawable(arrayOf(shape, ColorDrawable())), 1, 2, 3, 4)
        assertArrayEquals(floatArrayOf(2f, 2f, 4f, 4f, 8f, 8f, 6f, 6f), shape.cornerRadii, 0f)
    }

    /**
     * The order is pre-order: each parent comes before its children, and a group's whole subtree
     * comes before the next sibling.
     */
    @Test fun traverseViewsVisitsParentsFirst() {
        val inner = TextView(context)
        val group = FrameLayout(context).apply { addView(inner) }
        val last = TextView(context)
        val root = LinearLayout(context).apply { addView(group); addView(last) }
        val seen = mutableListOf<View>()
        root.traverseViews { seen += it }
        assertEquals(listOf(root, group, inner, last), seen)
    }

    /**
     * The second showOnce under "terms" adds no dialog, and the first dialog keeps its v1
     * arguments.
     */
    @Test fun showOnceAddsOneDialogPerTag() {
        val host = CmpHost()
        for (doc in listOf("v1", "v2")) {
            host.fm.showOnce<DialogFragment>("terms") { putString("doc", doc) }
            host.pump { host.fm.findFragmentByTag("terms") != null }
        }
        assertEquals(1, host.fm.fragments.count { it.tag == "terms" })
        assertEquals("v1", host.fm.findFragmentByTag("terms")!!.requireArguments().getString("doc"))
        host.close()
    }

    @Test fun makeLinksClickableAliasesTheFirstUrlOnly() {
        // RenrirexCMP.config is shared state, set here before makeLinksClickable runs.
        RenrirexCMP.config = RenrirexCMPConfig("https://127.0.0.1", "key")
        var clicked: String? = null
        val text = Common.makeLinksClickable("Doc: https://127.0.0.1:8443/t.pdf or https://10.0.0.9/b.pdf") { clicked = it }
        // The first URL is replaced by the file-name label starting at index 5, while the second
        // URL stays plain text with no span.
        assertEquals("Doc: Văn bản.pdf or https://10.0.0.9/b.pdf", text.toString())
        val span = text.getSpans(0, text.length, ClickableSpan::class.java).single()
        assertEquals(5, text.getSpanStart(span))
        assertEquals(5 + "Văn bản.pdf".length, text.getSpanEnd(span))
        // Clicking the span passes the full original URL, not the label.
        span.onClick(TextView(context))
        assertEquals("https://127.0.0.1:8443/t.pdf", clicked)
    }
}

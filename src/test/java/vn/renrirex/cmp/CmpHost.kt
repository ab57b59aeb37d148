package vn.renrirex.cmp

import android.os.Looper
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import vn.renrirex.cmp.fragment.ConsentDialogFragment
import vn.renrirex.cmp.fragment.LoadingDialogFragment
import vn.renrirex.cmp.fragment.SnackbarConsent

/** Test host: an app's FragmentActivity under Robolectric, plus main-looper pumping. */
class CmpHost(controller: ActivityController<out FragmentActivity> = Robolectric.buildActivity(FragmentActivity::class.java)) {
    private val controller = controller.also {
        it.get().setTheme(R.style.Theme_MaterialComponents_Light_NoActionBar)
    }.setup()
    val activity: FragmentActivity = controller.get()

    /** Destroys the activity, which cancels what still runs in its scope (the shared in-flight call). */
    fun close() {
        controller.pause().stop().destroy()
    }

    val fm get() = activity.supportFragmentManager

    /** Runs the main looper until [done] holds, while background I/O goes on. */
    fun pump(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return shadowOf(Looper.getMainLooper()).idle()
            check(System.currentTimeMillis() < end) { "timed out waiting on the main looper" }
            Thread.sleep(5)
        }
    }

    /** Starts [block] in the activity's scope, as an app's lifecycleScope call does. */
    fun <T> start(block: suspend () -> T) = activity.lifecycleScope.async { block() }

    /** Runs [block] to its end, pumping the main looper meanwhile. */
    fun <T> run(block: suspend () -> T): T {
        val call = start(block)
        pump { call.isCompleted }
        return runBlocking { call.await() }
    }

    fun sheet() = shown<SnackbarConsent>(SnackbarConsent::class.java.simpleName)
    fun detail() = shown<ConsentDialogFragment>(ConsentDialogFragment::class.java.simpleName)
    fun loading(): Fragment? = shown<LoadingDialogFragment>(LoadingDialogFragment.TAG)

    /** Waits for the fragment under [tag] to show its view. */
    fun <F : Fragment> awaitShown(tag: () -> F?): F {
        pump { tag()?.view != null }
        return tag()!!
    }

    fun click(fragment: Fragment, id: Int) {
        fragment.requireView().findViewById<View>(id).performClick()
    }

    @Suppress("UNCHECKED_CAST")
    private fun <F : Fragment> shown(tag: String): F? = fm.findFragmentByTag(tag)?.takeIf { it.isAdded } as F?
}

/*
 * Starts the stub server with a key and launches ExampleActivity through CmpHost with the server's
 * URL and that same key. It waits for the consent sheet's view, taps accept-all, pumps the main
 * looper until the activity has set granted, and prints the records the server holds. The finally
 * block stops the server even when a step throws.
 */
package vn.renrirex.cmp.example

import android.content.Intent
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import vn.renrirex.cmp.CmpHost
import vn.renrirex.cmp.R
import vn.renrirex.cmp.stubserver.StubCmpServer

/** Runs the README example under Robolectric against the stub CMP server and taps "accept all" on the sheet. */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {
    @Test fun run() {
        val server = StubCmpServer("example-key").start()
        try {
            // The key extra must equal the key the server was built with, or every CMP call gets a
            // 401.
            val intent = Intent(RuntimeEnvironment.getApplication(), ExampleActivity::class.java)
                .putExtra(ExampleActivity.EXTRA_BASE_URL, server.baseUrl)
                .putExtra(ExampleActivity.EXTRA_CMP_KEY, "example-key")
            val host = CmpHost(Robolectric.buildActivity(ExampleActivity::class.java, intent))
            val sheet = host.awaitShown { host.sheet() }
            val button = sheet.requireView().findViewById<TextView>(R.id.btn_accept_all)
            println("The sheet shows \"${sheet.requireView().findViewById<TextView>(R.id.tv_title).text}\"; tapping \"${button.text}\"")
            button.performClick()
            // granted is set only after ensureConsent returns. If that never happens, pump fails
            // after 20 seconds.
            host.pump { (host.activity as ExampleActivity).granted != null }
            println("The stub server holds: ${server.records().values}")
            host.close()
        } finally {
            server.stop()
        }
    }
}

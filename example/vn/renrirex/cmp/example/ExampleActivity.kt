/*
 * Reads the CMP server's base URL and key from the launching intent and builds a RenrirexCMP with
 * them. In the activity's lifecycle scope it then awaits ensureConsent, prints that answer and the
 * last granted consent, and only then sets granted.
 */
package vn.renrirex.cmp.example

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import vn.renrirex.cmp.RenrirexCMP
import vn.renrirex.cmp.RenrirexCMPConfig

/** README example: the host app's part. The CMP server's base URL and key are settings it is started with. */
class ExampleActivity : FragmentActivity() {
    /**
     * Stays null until ensureConsent has returned, so a caller can poll it to learn that the flow
     * is over.
     */
    var granted: Boolean? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate so that it is in place before any view is
        // inflated.
        setTheme(com.google.android.material.R.style.Theme_MaterialComponents_Light_NoActionBar)
        super.onCreate(savedInstanceState)
        // Both extras are required: if the intent lacks either one, the !! throws a
        // NullPointerException.
        val config = RenrirexCMPConfig(
            baseUrl = intent.getStringExtra(EXTRA_BASE_URL)!!,
            cmpKey = intent.getStringExtra(EXTRA_CMP_KEY)!!
        )
        val cmp = RenrirexCMP(this, config)
        // The launch belongs to lifecycleScope, so destroying the activity cancels the wait and
        // granted stays null.
        lifecycleScope.launch {
            val result = cmp.ensureConsent()
            println("ensureConsent() = $result")
            println("lastGrantedConsent() = ${cmp.lastGrantedConsent()}")
            granted = result
        }
    }

    companion object {
        const val EXTRA_BASE_URL = "cmp.baseUrl"
        const val EXTRA_CMP_KEY = "cmp.key"
    }
}

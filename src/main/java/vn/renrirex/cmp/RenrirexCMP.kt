package vn.renrirex.cmp

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.sync.Mutex

// One mutex guards the consent flow to prevent concurrent ensureConsent() calls
internal val ensureConsentMutex = Mutex()

/**
 * In-flight join handle for the active ensureConsent() call.
 * Lets later callers join the same running call.
 */
@Volatile
internal var ensureConsentInFlight: Deferred<Boolean>? = null

package vn.renrirex.cmp

import vn.renrirex.cmp.model.ui.ConsentSnapshot

/**
 * Both TTL defaults in this contract are 360 seconds, which is six minutes.
 */
interface CMPController {

    /**
     * Unlike the suspend overload below, this one takes no TTL and can be called outside a
     * coroutine.
     */
    fun isConsentGranted(): Boolean

    /**
     * Checks whether the user has granted consent for data sharing.
     *
     * If consent approval has already been performed, this method returns `true`.
     * Otherwise, it fetches the latest consent approval to check if a CMP (Consent Management Platform) ID is available.
     *
     * @param ttlSeconds The number of seconds to consider the cached state valid.
     * @return `true` if the user has provided consent; `false` otherwise.
     * @see ensureConsent
     */
    suspend fun isConsentGranted(ttlSeconds: Long = 360): Boolean

    /**
     * Ensures that the user has granted consent.
     *
     * This method retrieves the last granted consent to determine if consent has already been provided.
     * If not, it attempts to fetch the latest consent approval and request consent from the user through the CMP UI.
     *
     * @param update Whether to display the Consent Management Platform (CMP) if necessary. Default is `false`.
     * @return `true` if the consent was successfully given; otherwise, `false`.
     */
    suspend fun ensureConsent(update: Boolean = false): Boolean

    /**
     * Removes the locally stored consent approval synchronously and resets the consent state.
     *
     * The user has to grant consent again afterwards.
     */
    suspend fun removeConsentApprovalSync()

    /**
     * Retrieves the most recently granted consent snapshot.
     *
     * This method returns the last granted consent snapshot from the CMP (Consent Management Platform).
     *
     * @return The [ConsentSnapshot] containing the details of the last granted consent, or `null` if no consent has been granted.
     */
    fun lastGrantedConsent(): ConsentSnapshot?

    /**
     * Fetches and retrieves the most recent consent snapshot.
     *
     * This method ensures that the latest consent status is updated before retrieving the last granted consent snapshot.
     *
     * @param ttlSeconds The number of seconds to cache before
     * considering it stale. Defaults to 360.
     * @return The [ConsentSnapshot] containing the details of the last granted consent, or `null` if none is known.
     */
    suspend fun fetchAndGetLastGrantedConsent(ttlSeconds: Long = 360): ConsentSnapshot?

}

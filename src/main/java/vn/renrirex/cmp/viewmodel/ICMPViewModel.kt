package vn.renrirex.cmp.viewmodel

import androidx.lifecycle.ViewModel
import java.io.File
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import vn.renrirex.cmp.network.repository.IConsentRepository

/**
 * Defines the contract for a view model that manages the Consent Management Platform (CMP) flow.
 *
 * The [state] represents the UI state and [events] is a flow of one-time events that the UI
 * should react to.
 *
 * @param repo The repository for consent-related data and operations.
 */
abstract class ICMPViewModel(
    val repo: IConsentRepository
) : ViewModel() {

    /**
     * The current state of the UI.
     */
    abstract val state: StateFlow<UiState>

    /**
     * A flow of one-time events that the UI should observe and react to.
     */
    abstract val events: SharedFlow<UiEvent>

    /**
     * Ensures consent is granted.
     *
     * @param consentModal The type of modal to be displayed if consent is needed.
     * @param update Whether to update the consent information.
     */
    abstract fun ensureConsent(consentModal: ConsentModal = ConsentModal.GENERAL, update: Boolean = false)

    /**
     * Removes the consent approval for the current user.
     */
    abstract fun removeConsentApproval()

    /**
     * Handles the user's acceptance of the consent terms.
     *
     * @param acceptType The details of the accepted consents.
     */
    abstract fun userAccept(acceptType: AcceptConsentType)

    /**
     * Handles the user's request to read a consent document.
     *
     * @param url The URL of the document to be read.
     * @param cacheDir The directory to cache the document in.
     */
    abstract fun userReadConsent(url: String, cacheDir: File)
}

package vn.renrirex.cmp.viewmodel

import java.io.File
import java.util.LinkedHashMap
import vn.renrirex.cmp.model.ui.ConsentConfig

/**
 * Represents one-time events that can occur in the UI.
 */
sealed interface UiEvent {
    /** The configuration of the CMP module has been set or updated. */
    class SetConfig(val config: ConsentConfig) : UiEvent

    /** A request to show the consent dialog to the user. */
    data class ShowDialog(
        val modal: ConsentModal,
        val config: ConsentConfig,
        val prefill: LinkedHashMap<String, Boolean>?,
        val reason: ConsentReason
    ) : UiEvent

    /** The consent dialog should be dismissed. */
    data object Dismiss : UiEvent

    /** A PDF file should be displayed to the user. */
    class ShowPDF(val file: File) : UiEvent

    /** A notification that the user's consent has been removed. */
    data object ConsentRemoval : UiEvent
}

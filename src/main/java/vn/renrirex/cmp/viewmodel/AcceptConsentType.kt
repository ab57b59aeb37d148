/*
 * Serializable holder of a consent snapshot mapping string keys to boolean choices.
 */
package vn.renrirex.cmp.viewmodel

import android.annotation.SuppressLint
import kotlinx.serialization.Serializable

@Serializable
@SuppressLint("UnsafeOptInUsageError")
data class AcceptConsentType(
    val snapshot: Map<String, Boolean>
)

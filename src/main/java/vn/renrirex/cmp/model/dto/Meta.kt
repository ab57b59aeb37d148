/*
 * Holds a numeric code and a message as a serializable data class.
 */
package vn.renrirex.cmp.model.dto

import android.annotation.SuppressLint
import kotlinx.serialization.Serializable

@Serializable
@SuppressLint("UnsafeOptInUsageError")
data class Meta(
    val code: Int,
    val message: String,
)

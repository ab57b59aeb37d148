/*
 * Describes consent categories with Vietnamese and English metadata, and turns them into
 * per-category consent maps and toggle rows. Each map helper keys its map by category code, so the
 * three maps always have the same keys. toAllItems reads the global RenrirexCMP language when it
 * is called, so its display names follow the current setting rather than a value fixed when the
 * config was built.
 */
package vn.renrirex.cmp.model.ui

import android.annotation.SuppressLint
import vn.renrirex.cmp.model.dto.ConsentConfigDto
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import vn.renrirex.cmp.RenrirexCMP
import vn.renrirex.ekyc.common.utils.Log

@SuppressLint("UnsafeOptInUsageError")
@Serializable
data class ConsentConfig(
    @SerialName("template_path") val templatePath: String,
    @SerialName("en_template_path") val enTemplatePath: String,
    val meta: Metadata,
    val categories: List<Category>,
    val options: ConsentConfigDto.Options? = null,
) : java.io.Serializable {
    @Serializable
    data class Category(
        val code: String,
        val name: String,
        val enName: String,
        val isRequired: Boolean,
        val isActive: Boolean
    ): java.io.Serializable

    @Serializable
    data class Metadata(
        val vi: Map<String, String>,
        val en: Map<String, String>
    ): java.io.Serializable
}

/**
 * Maps each category code to its isRequired flag, so only required categories start granted. For
 * example, A(required) and B(optional) give {A=true, B=false}.
 */
internal fun ConsentConfig.toNecessaryConsentAccepted(): Map<String, Boolean> {
    // Duplicate codes keep the last category's value.
    val consents = categories.associate { item -> Pair(item.code, item.isRequired) }
    Log.v("RenrirexCMP", "Necessary consents: $consents")
    return consents
}

internal fun ConsentConfig.toAllConsentAccepted(): Map<String, Boolean> {
    return categories.associate { item -> Pair(item.code, item.isActive) }
}

internal fun ConsentConfig.toAllConsentDeclined(): Map<String, Boolean> {
    return categories.associate { item -> Pair(item.code, false) }
}

internal fun ConsentConfig.toAllItems(): List<ConsentToggleItem> {
    // Any language other than "en" falls back to the default name field.
    return categories.map { item ->
        ConsentToggleItem(
            code = item.code,
            displayName = if (RenrirexCMP.config.language == "en") item.enName else item.name,
            required = item.isRequired,
            granted = item.isActive
        )
    }
}

package vn.renrirex.cmp.model.ui

import android.annotation.SuppressLint
import vn.renrirex.cmp.model.dto.ConsentConfigDto
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Both template path keys are required when decoding JSON; a missing options key decodes to null.
 */
@SuppressLint("UnsafeOptInUsageError")
@Serializable
data class ConsentConfig(
    @SerialName("template_path") val templatePath: String,
    @SerialName("en_template_path") val enTemplatePath: String,
    val meta: Metadata,
    val categories: List<Category>,
    val options: ConsentConfigDto.Options? = null,
) : java.io.Serializable {
    /**
     * Must stay java.io.Serializable, because Java serialization of the config also writes this
     * list.
     */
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

/*
 * Decodes a consent configuration payload with kotlinx.serialization and turns it into the
 * ConsentConfig domain model. The snake_case JSON keys bind to camelCase properties through
 * SerialName, while Options and its nested types use their property names as keys. Conversion runs
 * top-down: template paths are copied, each language's metadata strings are flattened into a map,
 * and categories are mapped one by one. Options reach the domain model as the same DTO object, and
 * the top-level meta is not read during conversion.
 */
package vn.renrirex.cmp.model.dto

import android.annotation.SuppressLint
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import vn.renrirex.cmp.model.ui.ConsentConfig

@OptIn(ExperimentalSerializationApi::class)
@SuppressLint("UnsafeOptInUsageError")
@Serializable
data class ConsentConfigDto(
    val meta: Meta,
    val data: ConfigData,
    val options: Options? = null
) {
    // Convert sang domain model
    fun toDomain(): ConsentConfig {
        // Domain metadata comes from data.metadata, not from the top-level meta property, which
        // this conversion ignores.
        return ConsentConfig(
            templatePath = data.templatePath,
            enTemplatePath = data.enTemplatePath,
            meta = data.metadata.toDomain(),
            categories = data.categories.map { it.toDomain() },
            options = options
        )
    }

    /**
     * Every property here is required and has no default, so a payload missing any of them fails
     * decoding instead of producing partial data. The id and name fields are decoded but not
     * carried into the domain model.
     */
    @Serializable
    data class ConfigData(
        val id: String,
        val name: String,
        @SerialName("template_path")
        val templatePath: String,
        @SerialName("en_template_path")
        val enTemplatePath: String,
        val metadata: Metadata,
        val categories: List<Category>
    ) {
        @Serializable
        data class Metadata(
            val translations: MetadataTranslations
        ) {
            /**
             * Only vi and en are produced, and both are required on the wire, so adding a language
             * means changing both MetadataTranslations and this mapping.
             */
            fun toDomain(): ConsentConfig.Metadata {
                return ConsentConfig.Metadata(
                    vi = translations.vi.toDomain(),
                    en = translations.en.toDomain()
                )
            }

            @Serializable
            data class MetadataTranslations(
                val en: MetadataTranslation,
                val vi: MetadataTranslation
            ) {
                /**
                 * Its twelve strings are all required. The map built below reuses the SerialName
                 * wire names as keys, so a new field needs matching entries in both places to be
                 * reachable by the same key.
                 */
                @Serializable
                data class MetadataTranslation(
                    @SerialName("accept_all")
                    val acceptAll: String,
                    @SerialName("accept_necessary")
                    val acceptNecessary: String,
                    val close: String,
                    @SerialName("consent_modal_description")
                    val consentModalDescription: String,
                    @SerialName("consent_modal_download_description")
                    val consentModalDownloadDescription: String,
                    @SerialName("consent_modal_notes_description")
                    val consentModalNotesDescription: String,
                    @SerialName("consent_modal_notes_title")
                    val consentModalNotesTitle: String,
                    val customize: String,
                    @SerialName("modal_title")
                    val modalTitle: String,
                    @SerialName("save_settings")
                    val saveSettings: String,
                    @SerialName("settings_modal_description")
                    val settingsModalDescription: String,
                    @SerialName("settings_modal_title")
                    val settingsModalTitle: String
                ) {
                    // Convert sang domain model
                    fun toDomain(): Map<String, String> = mapOf(
                        "accept_all" to acceptAll,
                        "accept_necessary" to acceptNecessary,
                        "close" to close,
                        "consent_modal_description" to consentModalDescription,
                        "consent_modal_download_description" to consentModalDownloadDescription,
                        "consent_modal_notes_description" to consentModalNotesDescription,
                        "consent_modal_notes_title" to consentModalNotesTitle,
                        "customize" to customize,
                        "modal_title" to modalTitle,
                        "save_settings" to saveSettings,
                        "settings_modal_description" to settingsModalDescription,
                        "settings_modal_title" to settingsModalTitle
                    )
                }
            }
        }

        @Serializable
        data class Category(
            val id: String,
            val code: String,
            val name: String,
            @SerialName("en_name")
            val enName: String,
            @SerialName("is_required")
            val isRequired: Boolean,
            @SerialName("is_active")
            val isActive: Boolean
        ) {
            // Convert sang domain model
            fun toDomain(): ConsentConfig.Category {
                // The wire id is not passed on, so the domain category keeps only code as its
                // identity.
                return ConsentConfig.Category(
                    code = code, // Sử dụng code làm id
                    name = name,
                    enName = enName,
                    isRequired = isRequired,
                    isActive = isActive
                )
            }
        }
    }

    @Serializable
    data class Options(
        val guiOptions: GuiOptions,
        val language: String,
        val forceConsent: Boolean,
        val darkMode: Boolean
    ) {
        @Serializable
        data class GuiOptions(
            val consentModal: ConsentModal,
            val preferencesModal: PreferencesModal,
            val ui: Ui
        )

        @Serializable
        data class ConsentModal(
            val layout: String,
            val position: String
        )

        @Serializable
        data class PreferencesModal(
            val layout: String
        )

        @Serializable
        data class Ui(
            val color: UiColor,
            val radius: Radius,
            val themeMode: String
        )

        /**
         * Both palettes are required regardless of darkMode or themeMode.
         */
        @Serializable
        data class UiColor(
            val dark: Color,
            val light: Color
        )

        /**
         * Only secondary and onSecondary fall back to defaults when absent. No color string is
         * checked for format here, so any text decodes.
         */
        @Serializable
        data class Color(
            val primary: String,
            @SerialName("on_primary")
            val onPrimary: String,
            val secondary: String = "#ebeff2",
            @SerialName("on_secondary")
            val onSecondary: String = "#2d2f31",
            val text: String,
            val background: String,
            val border: String,
            val overlay: String
        )

        /**
         * Three required integers that are not range-checked, so zero or negative values decode
         * unchanged.
         */
        @Serializable
        data class Radius(
            val sm: Int,
            val md: Int,
            val lg: Int
        )
    }
}

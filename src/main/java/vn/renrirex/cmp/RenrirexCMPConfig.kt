/*
 * Holds the server base URL and key, plus mutable theme colors as hex strings and a language code.
 * These keep their defaults until the controller applies settings sent by the server. The mutable
 * fields sit outside the constructor, so equals, hashCode and copy ignore them.
 */
package vn.renrirex.cmp

data class RenrirexCMPConfig(val baseUrl: String, val cmpKey: String) {

    internal var mainColor: String = "#8fa6cb"
    internal var txtColor: String = "#212121"
    internal var btnTextColor: String = "#ffffff"
    internal var secondaryColor: String = "#dbf4a7"
    internal var onSecondaryColor: String = "#ffffff"
    internal var background: String = "#123123"
    internal var language : String = "vi"

    fun withLanguage(language: String) {
        // Any language other than en or vi is dropped silently, and the previous value stays.
        if (language !in listOf("en", "vi")) return
        this.language = language
    }

    fun withColorPalette(
        primaryColor: String,
        txtColor: String,
        onPrimaryColor: String,
        secondaryColor: String,
        onSecondaryColor: String,
        background: String,
    ) {
        this.mainColor = primaryColor
        this.txtColor = txtColor
        this.btnTextColor = onPrimaryColor
        this.secondaryColor = secondaryColor
        this.onSecondaryColor = onSecondaryColor
        this.background = background
    }
}

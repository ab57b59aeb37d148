// Stand-in for the maker's common library (not served): PreferencesUtils, a String/Long property
// delegate over SharedPreferences.
package vn.renrirex.ekyc.common.utils

import android.content.Context
import android.content.SharedPreferences
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

object PreferencesUtils {
    private const val FILE_NAME = "renrirex_common_prefs"
    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        prefs = context.applicationContext.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)
    }

    fun <T> preference(key: String, default: T): ReadWriteProperty<Any?, T> =
        object : ReadWriteProperty<Any?, T> {
            @Suppress("UNCHECKED_CAST")
            override fun getValue(thisRef: Any?, property: KProperty<*>): T = when (default) {
                is String -> prefs.getString(key, default) as T
                is Long -> prefs.getLong(key, default) as T
                else -> throw IllegalArgumentException("Unsupported preference type for $key")
            }

            override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
                when (value) {
                    is String -> prefs.edit().putString(key, value).apply()
                    is Long -> prefs.edit().putLong(key, value).apply()
                    else -> throw IllegalArgumentException("Unsupported preference type for $key")
                }
            }
        }

    fun remove(key: String) {
        prefs.edit().remove(key).apply()
    }
}

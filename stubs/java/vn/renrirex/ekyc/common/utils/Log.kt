// Stand-in for the maker's common library (not served): Log, onto android.util.Log.
package vn.renrirex.ekyc.common.utils

object Log {
    private const val DEFAULT_TAG = "Renrirex"

    fun v(message: String) = v(DEFAULT_TAG, message)
    fun v(tag: String, message: String) = android.util.Log.v(tag, message)
    fun i(message: String) = i(DEFAULT_TAG, message)
    fun i(tag: String, message: String) = android.util.Log.i(tag, message)
    fun w(message: String) = w(DEFAULT_TAG, message)
    fun w(tag: String, message: String) = android.util.Log.w(tag, message)
}

// Stand-in for the device-fingerprint library (not served): the called members only. The id is a
// SHA-256 of the device's ANDROID_ID, so it differs per device and stays the same on one device.
package com.fingerprintjs.android.fingerprint

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings
import java.security.MessageDigest

class Fingerprinter internal constructor(private val context: Context) {
    enum class Version { V_6 }

    data class DeviceIdResult(val deviceId: String)

    @SuppressLint("HardwareIds")
    fun getDeviceId(version: Version, listener: (DeviceIdResult) -> Unit) {
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
        val digest = MessageDigest.getInstance("SHA-256").digest("$version:$androidId".toByteArray())
        listener(DeviceIdResult(digest.joinToString("") { "%02x".format(it) }))
    }
}

object FingerprinterFactory {
    fun create(context: Context): Fingerprinter = Fingerprinter(context.applicationContext)
}

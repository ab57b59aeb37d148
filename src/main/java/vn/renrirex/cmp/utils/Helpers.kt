/*
 * Helpers provides two unrelated utilities: setting per-corner radii on a layered background, with
 * dp values converted to pixels, and producing a device identifier. getDeviceId tries the
 * advertising ID through Google Play Services first. It checks availability, then reads the ID,
 * and catches missing-class errors and runtime failures along the way. Every failure on that path
 * yields null, which switches to ANDROID_ID.
 */
package vn.renrirex.cmp.utils

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.provider.Settings
import android.util.DisplayMetrics
import android.util.TypedValue

import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException

import java.io.IOException

import vn.renrirex.ekyc.common.utils.Log

object Helpers {

    /**
     * Only a LayerDrawable whose layer 0 is a GradientDrawable is changed. Any other drawable, or
     * another layer type, returns without effect.
     */
    fun setDrawableRadius(metrics : DisplayMetrics, drawable :Drawable, topLeft :Int, topRight:Int, bottomLeft:Int, bottomRight:Int) {

        if (drawable is LayerDrawable) {
            // The safe cast gives null for a non-gradient layer, so apply is skipped rather than
            // throwing.
            val gd = drawable.getDrawable(0) as? GradientDrawable
            gd?.apply {
                // Each corner gets the same x and y radius, so every dp value appears twice in
                // this eight-value array, in the drawable's clockwise order from the top left.
                setCornerRadii(floatArrayOf(
                    dpToPx(metrics, topLeft),
                    dpToPx(metrics, topLeft),
                    dpToPx(metrics, topRight),
                    dpToPx(metrics, topRight),
                    dpToPx(metrics, bottomRight),
                    dpToPx(metrics, bottomRight),
                    dpToPx(metrics, bottomLeft),
                    dpToPx(metrics, bottomLeft)
                ))
            }
        }
    }

    private fun dpToPx(metrics : DisplayMetrics?, dp:Int) : Float {
        // For DIP units the value is scaled by metrics.density, so 8 dp at density 2.0 gives 16f
        // pixels.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), metrics)
    }

    // Prefers the advertising ID and falls back to ANDROID_ID.
    fun getDeviceId(context: Context): String {
        return getGADeviceId(context) ?: getAndroidId(context)
    }

    @SuppressLint("HardwareIds")
    private fun getAndroidId(context: Context): String {
        return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
    }

    private fun isGooglePlayServicesAvailable(context: Context): Boolean {
        return try {
            // If the Play Services classes are absent at runtime, loading them throws this Error,
            // and the check reports unavailable instead of crashing.
            GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS
        } catch (ex: NoClassDefFoundError) {
            false
        }
    }
    private fun getGADeviceId(context : Context) : String? {
        return try {
            // The outer catch is needed because the inner catch of Exception does not catch Errors
            // such as NoClassDefFoundError.
            if (isGooglePlayServicesAvailable(context)) {
                try {
                    val aaid = getAAID(context)
                    if (aaid != null) {
                        Log.v("GooglePlay Service is Okay. aaid: $aaid")
                        // Returning here exits the function with the ID; every other branch falls
                        // through to null at the end.
                        return aaid
                    } else {
                        Log.v("GooglePlay Service is Okay but AAID return null")
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } else {
                Log.v("GooglePlay Service is missing or not available")
            }
            null
        } catch (ex: NoClassDefFoundError) {
            Log.v("GooglePlay Service is not implemented")
            null
        }
    }

    private fun getAAID(context: Context): String? {
        var advertisingId: String? = null
        // Each caught failure is printed and leaves advertisingId null, which makes getDeviceId
        // fall back to ANDROID_ID.
        try {
            val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context)
            advertisingId = adInfo.id
        } catch (e: GooglePlayServicesNotAvailableException) {
            println("Google Play Services not available: " + e.message)
        } catch (e: GooglePlayServicesRepairableException) {
            println("Google Play Services needs repair: " + e.message)
        } catch (e: IOException) {
            println("IO error occurred: " + e.message)
        } catch (e: IllegalStateException) {
            println("Illegal State Exception: " + e.message)
        } catch (e: NoClassDefFoundError) {
            println("NoClassDefFoundError Exception: " + e.message)
        } catch (e: Exception) {
            println("An unexpected error occurred: " + e.message)
        }

        return advertisingId
    }

}

package vn.renrirex.cmp.extension

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape
import android.util.TypedValue
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.SwitchCompat
import vn.renrirex.cmp.RenrirexCMP
import vn.renrirex.cmp.R

/**
 * Apply custom color, light/dark for Switch track.
 */
internal fun SwitchCompat.setCustomTrackTint(isChecked: Boolean) {
    val bgColor = if (isChecked) {
        Color.parseColor(RenrirexCMP.config.mainColor)
    } else {
        // Unchecked track is #667481 scaled by 1.3 and truncated: 102→132, 116→150, 129→167.
        lightenColor(Color.parseColor("#667481"))
    }
    trackTintList = ColorStateList.valueOf(bgColor)
}

/**
 * Apply custom size and color for Switch thumb
 */
internal fun SwitchCompat.setThumbColor(isChecked: Boolean) {
    val thumbColor = if (isChecked) Color.parseColor("#FAFAFA") else Color.parseColor("#F1F1F1")

    // 24dp becomes pixels by screen density, e.g. 48px at density 2.0; toInt truncates any
    // fraction.
    val sizePx = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        24f,
        resources.displayMetrics
    ).toInt()

    val thumb = ShapeDrawable(OvalShape()).apply {
        intrinsicWidth = sizePx
        intrinsicHeight = sizePx
        paint.color = thumbColor
        paint.isAntiAlias = true
    }

    thumbDrawable = thumb
}


/**
 * Apply custom color and icon for Switch thumb
 */
internal fun SwitchCompat.setCustomThumb(isChecked: Boolean) {
    val bgColor = if (isChecked) {
        Color.parseColor(RenrirexCMP.config.mainColor)
    } else {
        Color.parseColor("#ECECEC")
    }
    val iconRes = if (isChecked) R.drawable.ic_checkmark else R.drawable.ic_cancel

    val bgCircle = ShapeDrawable(OvalShape()).apply {
        // These sizes are raw pixels, not dp, so the thumb looks smaller on denser screens.
        intrinsicWidth = 64
        intrinsicHeight = 64
        paint.color = bgColor
    }

    // Throws if the drawable cannot be loaded, rather than leaving the thumb blank.
    val icon = AppCompatResources.getDrawable(context, iconRes)!!


    val layerDrawable = LayerDrawable(arrayOf(bgCircle, icon)).apply {
        // A 12px inset on each side leaves the icon a 40x40 area inside the 64px circle.
        setLayerInset(1, 12, 12, 12, 12)
    }

    thumbDrawable = layerDrawable
}

/**
 * Lightens the color by a factor of 1.3
 */
internal fun lightenColor(color: Int): Int = adjustColorBrightness(color, 1.3f)

/**
 * Darkens the color by a factor of 0.8
 */
internal fun darkenColor(color: Int): Int = adjustColorBrightness(color, 0.8f)

/**
 * Adjusts the brightness of a specified color.
 *
 * @param color The original color.
 * @param factor The factor by which to change the color's brightness.
 *               A factor greater than 1 lightens the color, and a factor less than 1 darkens it.
 * @return A new opaque color with each channel scaled and capped at 255.
 */
internal fun adjustColorBrightness(color: Int, factor: Float): Int {
    // Only the upper bound is capped, and the input's alpha is dropped because Color.rgb returns
    // an opaque color. For example, a channel of 200 at factor 1.3 gives 260, capped to 255.
    val r = (Color.red(color) * factor).coerceAtMost(255f).toInt()
    val g = (Color.green(color) * factor).coerceAtMost(255f).toInt()
    val b = (Color.blue(color) * factor).coerceAtMost(255f).toInt()
    return Color.rgb(r, g, b)
}

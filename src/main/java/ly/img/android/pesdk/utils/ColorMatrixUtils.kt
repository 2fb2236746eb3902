package ly.img.android.pesdk.utils

import android.graphics.ColorMatrix
import kotlin.math.pow

// Each matrix is the identity at 0 and leaves alpha alone. Offsets are in 0..255.
object ColorMatrixUtils {
    fun generateExposureMatrix(exposure: Float) = scaleAndShift(2f.pow(exposure), 0f)

    fun generateSaturationMatrix(saturation: Float) = ColorMatrix().apply { setSaturation(1 + saturation) }

    // Scales around mid grey.
    fun generateContrastMatrix(contrast: Float) = scaleAndShift(1 + contrast, -128 * contrast)

    fun generateBrightnessMatrix(brightness: Float) = scaleAndShift(1f, 255 * brightness)

    private fun scaleAndShift(scale: Float, offset: Float) = ColorMatrix().apply {
        setScale(scale, scale, scale, 1f)
        for (i in 4..14 step 5) array[i] = offset
    }
}

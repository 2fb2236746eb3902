/*
 * Holds the adjustment values, each neutral at 0 except gamma at 1; hasNonDefaults reports whether
 * any field differs from its neutral value.
 */
package ly.img.android.pesdk.backend.model.state

class ColorAdjustmentSettings {
    var exposure = 0f
    var contrast = 0f
    var saturation = 0f
    var brightness = 0f
    var blacks = 0f
    var whites = 0f
    var temperature = 0f
    var gamma = 1f
    var shadow = 0f
    var highlight = 0f
    var clarity = 0f

    fun hasNonDefaults(): Boolean = gamma != 1f ||
        listOf(exposure, contrast, saturation, brightness, blacks, whites, temperature, shadow, highlight, clarity).any { it != 0f }
}

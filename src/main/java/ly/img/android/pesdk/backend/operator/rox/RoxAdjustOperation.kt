/*
 * Renders colour adjustments onto an image texture with a GL program. doOperation requests the
 * source texture and returns it untouched when the ColorAdjustmentSettings hold only defaults;
 * otherwise it draws the source into a linearly filtered frame buffer sized to match it. Blacks,
 * whites, temperature, gamma, shadows and highlights go to the program as separate uniforms.
 * Exposure, saturation, contrast and brightness are folded into one Android ColorMatrix by
 * setColorMatrixValues, which createColorMatrix and changePaintColorMatrix also use to give a
 * Paint the same four adjustments.
 */
package ly.img.android.pesdk.backend.operator.rox

import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.opengl.GLES20
import androidx.annotation.AnyThread
import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.model.state.ColorAdjustmentSettings
import ly.img.android.pesdk.backend.opengl.programs.GlProgramAdjust
import ly.img.android.pesdk.backend.operator.rox.models.Request
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import ly.img.android.pesdk.utils.ColorMatrixUtils

class RoxAdjustOperation : RoxGlOperation() {
    override val estimatedMemoryConsumptionFactor: Float = 1f

    private val adjustProgram: GlProgramAdjust by SetupInit { GlProgramAdjust() }
    private val frameBufferTexture: GlFrameBufferTexture by SetupInit {
        GlFrameBufferTexture().apply {
            setBehave(GLES20.GL_LINEAR)
        }
    }

    /**
     * Fetched from stateHandler on first access and cached, so every later frame reads the same
     * settings model.
     */
    private val adjustmentSettings: ColorAdjustmentSettings by lazy { stateHandler.getStateModel(ColorAdjustmentSettings::class.java) }

    @AnyThread
    override fun flagAsDirty() {
        super.flagAsDirty()
    }

    override fun doOperation(requested: Requested): GlTexture? {
        val sourceRequest = Request.generateSourceRequest(requested)
        val sourceTexture = requestSourceAsTexture(sourceRequest)
        // The request is only needed to obtain the source texture, so it is recycled before any
        // rendering.
        sourceRequest.recycle()
        // When nothing differs from the defaults the render pass is skipped and the caller
        // receives the source texture itself rather than the frame buffer.
        if (!adjustmentSettings.hasNonDefaults()) {
            return sourceTexture
        }

        // Sized to the source before recording so the output keeps the input's dimensions.
        frameBufferTexture.changeSize(sourceTexture)

        try {
            frameBufferTexture.startRecord(true, 0)

            // Render
            adjustProgram.apply {
                use()
                setUniformImage(sourceTexture)

                setUniformBlacks(adjustmentSettings.blacks)
                setUniformWhites(adjustmentSettings.whites)

                setUniformTemperature(adjustmentSettings.temperature)
                setUniformGamma(adjustmentSettings.gamma)

                setUniformShadows(adjustmentSettings.shadow)
                setUniformHighlights(adjustmentSettings.highlight)

                // Exposure, saturation, contrast and brightness
                setAndroidColorMatrix(setColorMatrixValues(adjustmentSettings, colorMatrix))

                blitToViewPort()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // Runs whether or not rendering threw, so recording is always closed; an exception is
            // only printed, and the frame buffer is still returned.
            frameBufferTexture.stopRecord()
        }

        return frameBufferTexture
    }

    private val colorMatrix = ColorMatrix()

    fun setColorMatrixValues(settings: ColorAdjustmentSettings, colorMatrix: ColorMatrix): ColorMatrix {
        // The reset clears the previous values, since the same matrix object is reused across
        // calls.
        colorMatrix.reset()
        // With postConcat each later matrix is applied after the earlier ones, so colours pass
        // through exposure, then saturation, contrast and brightness in that order.
        colorMatrix.postConcat(ColorMatrixUtils.generateExposureMatrix(settings.exposure))
        colorMatrix.postConcat(ColorMatrixUtils.generateSaturationMatrix(settings.saturation))
        colorMatrix.postConcat(ColorMatrixUtils.generateContrastMatrix(settings.contrast))
        colorMatrix.postConcat(ColorMatrixUtils.generateBrightnessMatrix(settings.brightness))
        return colorMatrix
    }

    /**
     * Allocates a fresh matrix so the result is not shared with the render-time colorMatrix field.
     */
    fun createColorMatrix(settings: ColorAdjustmentSettings): ColorMatrix {
        val matrix = ColorMatrix()
        setColorMatrixValues(settings, matrix)
        return matrix
    }

    fun changePaintColorMatrix(paint: Paint, settings: ColorAdjustmentSettings) {
        // Builds a new filter on every call from the same four-step chain used on the GL path.
        paint.colorFilter = ColorMatrixColorFilter(createColorMatrix(settings))
    }
}

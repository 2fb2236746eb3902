/*
 * Applies a clarity effect to an image texture with a GL program. doOperation returns the source
 * texture unchanged when clarity is exactly zero. Otherwise it renders the source into a linearly
 * filtered frame buffer sized to the source, passing the program the clarity value, the size of
 * one pixel and a colour matrix derived from the same intensity.
 */
package ly.img.android.pesdk.backend.operator.rox

import android.graphics.ColorMatrix
import android.opengl.GLES20
import androidx.annotation.AnyThread
import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.model.state.ColorAdjustmentSettings
import ly.img.android.pesdk.backend.opengl.programs.GlProgramClarity
import ly.img.android.pesdk.backend.operator.rox.models.Request
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import ly.img.android.pesdk.utils.ColorMatrixUtils

class RoxClarityOperation : RoxGlOperation() {
    override val estimatedMemoryConsumptionFactor: Float = 1f

    private val clarityProgram: GlProgramClarity by SetupInit { GlProgramClarity() }
    private val frameBufferTexture: GlFrameBufferTexture by SetupInit {
        GlFrameBufferTexture().apply {
            setBehave(GLES20.GL_LINEAR)
        }
    }

    private val adjustmentSettings: ColorAdjustmentSettings by lazy { stateHandler.getStateModel(ColorAdjustmentSettings::class.java) }

    @AnyThread
    override fun flagAsDirty() {
        super.flagAsDirty()
    }

    override fun doOperation(requested: Requested): GlTexture? {
        val sourceRequest = Request.generateSourceRequest(requested)
        val sourceTexture = requestSourceAsTexture(sourceRequest)
        sourceRequest.recycle()
        // Only an exact 0f skips the pass; any other value, including negatives, is rendered.
        if (adjustmentSettings.clarity == 0f) return sourceTexture

        frameBufferTexture.changeSize(sourceTexture)

        try {
            frameBufferTexture.startRecord(true, 0)
            val intensity = adjustmentSettings.clarity

            // Render
            clarityProgram.apply {
                use()
                setUniformImage(sourceTexture)
                // Gives the size of one pixel as a fraction of the requested width and height,
                // taken from the request rather than from the source texture. For example, a width
                // of 1000 gives 0.001.
                setUniformPixelDimension(1f / requested.width, 1f / requested.height)
                setUniformClarity(intensity)

                colorMatrix.reset()
                // Both adjustments scale with clarity. A clarity of 0.5 gives saturation −0.15 and
                // contrast 0.05, so more clarity lowers saturation while raising contrast.
                colorMatrix.postConcat(ColorMatrixUtils.generateSaturationMatrix(intensity * -0.3f))
                colorMatrix.postConcat(ColorMatrixUtils.generateContrastMatrix(intensity * 0.1f))
                setAndroidColorMatrix(colorMatrix)

                blitToViewPort()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            frameBufferTexture.stopRecord()
        }

        return frameBufferTexture
    }

    /**
     * Reused on every frame; the reset in doOperation keeps earlier frames' values from
     * accumulating.
     */
    private val colorMatrix = ColorMatrix()

}

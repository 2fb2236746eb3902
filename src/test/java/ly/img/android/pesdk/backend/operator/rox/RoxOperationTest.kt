/*
 * Robolectric tests that chain clarity after adjust over a fixed 40 by 20 texture, with both
 * sharing one settings model through the handler. JUnit builds a new instance for each test, so
 * every test starts from neutral settings.
 */
package ly.img.android.pesdk.backend.operator.rox

import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.model.state.ColorAdjustmentSettings
import ly.img.android.pesdk.backend.model.state.StateHandler
import ly.img.android.pesdk.backend.operator.rox.models.Request
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RoxOperationTest {
    private val handler = StateHandler()
    private val settings = handler.getStateModel(ColorAdjustmentSettings::class.java)
    private val image = GlTexture(1, 40, 20)
    private val request = Request(40, 20)
    private val adjust = RoxAdjustOperation().apply { stateHandler = handler; source = { image } }
    private val clarity = RoxClarityOperation().apply { stateHandler = handler; source = adjust::render }

    @Test
    fun colorMatrixAndPaint() {
        settings.exposure = 1f
        settings.contrast = 0.5f
        settings.brightness = 0.1f
        val matrix = ColorMatrix()
        adjust.setColorMatrixValues(settings, matrix)
        // Applying twice and still expecting 3 checks that the values replace the matrix contents
        // instead of adding to them.
        adjust.setColorMatrixValues(settings, matrix)
        // 3 is 2^1 from exposure times 1+0.5 from contrast; -38.5 is the contrast offset -128*0.5
        // plus the brightness offset 255*0.1.
        assertEquals(3f, matrix.array[0], 1e-5f)
        assertEquals(-38.5f, matrix.array[4], 1e-4f)
        val paint = Paint().also { adjust.changePaintColorMatrix(it, settings) }
        assertEquals(matrix, ColorMatrix().also { (paint.colorFilter as ColorMatrixColorFilter).getColorMatrix(it) })
    }

    @Test
    fun renderAndDirtyFlag() {
        // With all settings neutral, the chain is expected to hand back the source texture itself.
        assertSame(image, clarity.render(request))
        assertFalse(clarity.isDirty)
        clarity.flagAsDirty()
        assertTrue(clarity.isDirty)
        settings.clarity = -0.5f
        val result = clarity.render(request)!!
        assertNotSame(image, result)
        assertEquals(40, result.width)
        // Adjust is also expected to render its own texture, even though only clarity differs from
        // its neutral value.
        assertNotSame(image, adjust.render(request))
    }
}

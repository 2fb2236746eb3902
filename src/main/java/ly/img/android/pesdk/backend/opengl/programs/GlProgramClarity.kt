/*
 * Fragment program that pushes each pixel away from the mean of four samples taken eight texels
 * left, right, above and below, scaled by u_clarity, and then applies the shared color matrix.
 */
package ly.img.android.pesdk.backend.opengl.programs

import android.opengl.GLES20.glUniform1f
import android.opengl.GLES20.glUniform2f
import ly.img.android.opengl.programs.GlProgram

// Local contrast against the mean of 4 samples 8 pixels away.
class GlProgramClarity : GlProgram(
    """
uniform vec2 u_pixelDimension;
uniform float u_clarity;
void main() {
    vec4 color = texture2D(u_image, v_texCoord);
    vec2 dx = vec2(8.0 * u_pixelDimension.x, 0.0);
    vec2 dy = vec2(0.0, 8.0 * u_pixelDimension.y);
    vec3 mean = (texture2D(u_image, v_texCoord - dx).rgb + texture2D(u_image, v_texCoord + dx).rgb
        + texture2D(u_image, v_texCoord - dy).rgb + texture2D(u_image, v_texCoord + dy).rgb) / 4.0;
    vec3 rgb = clamp(color.rgb + (color.rgb - mean) * u_clarity, 0.0, 1.0);
    gl_FragColor = clamp(u_colorMatrix * vec4(rgb, color.a) + u_colorOffset, 0.0, 1.0);
}
"""
) {
    /**
     * Must be one texel in texture coordinates, for example 1/40 by 1/20 for a 40 by 20 image.
     */
    fun setUniformPixelDimension(x: Float, y: Float) = glUniform2f(uniform("u_pixelDimension"), x, y)
    /**
     * At 0 the color is unchanged; negative values pull toward the mean and soften the image.
     */
    fun setUniformClarity(value: Float) = glUniform1f(uniform("u_clarity"), value)
}

/*
 * Fragment program that stretches levels between black and white points, tints by temperature,
 * lifts shadows and highlights weighted by luminance, applies gamma, and then applies the
 * inherited color matrix and offset. Each setter writes one uniform of the program currently in
 * use.
 */
package ly.img.android.pesdk.backend.opengl.programs

import android.opengl.GLES20.glUniform1f
import ly.img.android.opengl.programs.GlProgram

// The identity with every value 0 and gamma 1.
class GlProgramAdjust : GlProgram(
    """
uniform float u_blacks, u_whites, u_temperature, u_gamma, u_shadows, u_highlights;
void main() {
    vec4 color = texture2D(u_image, v_texCoord);
    float black = -0.25 * u_blacks;
    float white = 1.0 - 0.25 * u_whites;
    vec3 rgb = (color.rgb - black) / (white - black);
    rgb = clamp(rgb + vec3(0.1, 0.0, -0.1) * u_temperature, 0.0, 1.0);
    float l = dot(rgb, vec3(0.299, 0.587, 0.114));
    rgb += 0.25 * (u_shadows * (1.0 - l) * (1.0 - l) + u_highlights * l * l);
    rgb = pow(clamp(rgb, 0.0, 1.0), vec3(1.0 / u_gamma));
    gl_FragColor = clamp(u_colorMatrix * vec4(rgb, color.a) + u_colorOffset, 0.0, 1.0);
}
"""
) {
    /**
     * With u_blacks 1 and u_whites 0, black is -0.25 and white is 1, so a channel value of 0
     * becomes 0.25 / 1.25 = 0.2.
     */
    fun setUniformBlacks(value: Float) = glUniform1f(uniform("u_blacks"), value)
    fun setUniformWhites(value: Float) = glUniform1f(uniform("u_whites"), value)
    fun setUniformTemperature(value: Float) = glUniform1f(uniform("u_temperature"), value)
    /**
     * The exponent is 1/u_gamma, so gamma 2 turns 0.25 into 0.5.
     */
    fun setUniformGamma(value: Float) = glUniform1f(uniform("u_gamma"), value)
    fun setUniformShadows(value: Float) = glUniform1f(uniform("u_shadows"), value)
    fun setUniformHighlights(value: Float) = glUniform1f(uniform("u_highlights"), value)
}

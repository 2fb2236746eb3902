/*
 * Compiles and links a GL program at construction from one fixed vertex shader and the given
 * fragment source, which is appended after a shared head declaring the varying, the image sampler
 * and the color matrix uniforms. All GL calls here need a current GL context on the calling
 * thread. Callers run use(), then set uniforms by name, then call blitToViewPort, which draws a
 * full-viewport strip through attribute 0; the vertex shader maps clip space -1..1 to texture
 * coordinates 0..1.
 */
package ly.img.android.opengl.programs

import android.graphics.ColorMatrix
import android.opengl.GLES20.*
import ly.img.android.opengl.textures.GlTexture
import java.nio.ByteBuffer
import java.nio.ByteOrder

// Draws a quad over the viewport with the subclass's fragment shader, put after FRAGMENT_HEAD.
abstract class GlProgram(fragmentShader: String) {
    private val program = glCreateProgram()
    /**
     * 32 bytes hold 8 floats, the corners (-1,-1), (1,-1), (-1,1), (1,1) in strip order;
     * position(0) rewinds after put so the attribute pointer reads from the first float.
     */
    private val quad = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asFloatBuffer()
        .put(floatArrayOf(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f)).position(0)

    init {
        glAttachShader(program, compile(GL_VERTEX_SHADER, VERTEX_SHADER))
        glAttachShader(program, compile(GL_FRAGMENT_SHADER, FRAGMENT_HEAD + fragmentShader))
        // Binding has to happen before glLinkProgram for index 0 in blitToViewPort to mean
        // a_position.
        glBindAttribLocation(program, 0, "a_position")
        glLinkProgram(program)
    }

    private fun compile(type: Int, source: String) = glCreateShader(type).also {
        glShaderSource(it, source)
        glCompileShader(it)
    }

    /**
     * Looked up on every call; a name the linked program lacks gives -1, which glUniform calls
     * ignore.
     */
    protected fun uniform(name: String) = glGetUniformLocation(program, name)

    fun use() = glUseProgram(program)

    fun setUniformImage(texture: GlTexture) {
        glActiveTexture(GL_TEXTURE0)
        glBindTexture(GL_TEXTURE_2D, texture.textureHandle)
        // Unit 0 matches glActiveTexture above, and the program must already be in use.
        glUniform1i(uniform("u_image"), 0)
    }

    // Android's 4x5 matrix runs row by row, offsets in 0..255; GL reads a mat4 column by column.
    fun setAndroidColorMatrix(matrix: ColorMatrix) {
        val m = matrix.array
        // Index it lands at column it/4, row it%4 and reads m[row*5 + col]; for example, it=1
        // takes m[5], row 1 column 0.
        val glMatrix = FloatArray(16) { m[it % 4 * 5 + it / 4] }
        glUniformMatrix4fv(uniform("u_colorMatrix"), 1, false, glMatrix, 0)
        // Column 4 of each row, scaled to the shader's 0..1 range, so an offset of 127.5 becomes
        // 0.5.
        glUniform4f(uniform("u_colorOffset"), m[4] / 255f, m[9] / 255f, m[14] / 255f, m[19] / 255f)
    }

    fun blitToViewPort() {
        glVertexAttribPointer(0, 2, GL_FLOAT, false, 0, quad)
        glEnableVertexAttribArray(0)
        glDrawArrays(GL_TRIANGLE_STRIP, 0, 4)
    }

    private companion object {
        const val VERTEX_SHADER = """
attribute vec2 a_position;
varying vec2 v_texCoord;
void main() {
    v_texCoord = a_position * 0.5 + 0.5;
    gl_Position = vec4(a_position, 0.0, 1.0);
}
"""
        const val FRAGMENT_HEAD = """
precision mediump float;
varying vec2 v_texCoord;
uniform sampler2D u_image;
uniform mat4 u_colorMatrix;
uniform vec4 u_colorOffset;
"""
    }
}

/*
 * Makes a texture that is also a render target. changeSize creates the texture and framebuffer on
 * its first call, sizes the texture to another texture and attaches it. startRecord sends drawing
 * there with a matching viewport and an optional clear, and stopRecord goes back to the default
 * framebuffer. changeSize must run before startRecord, because the framebuffer handle stays 0
 * until then.
 */
package ly.img.android.opengl.textures

import android.graphics.Color
import android.opengl.GLES20.*

class GlFrameBufferTexture : GlTexture() {
    private var frameBufferHandle = 0
    // Used as both min and mag filter; a setBehave change takes effect only at the next
    // changeSize.
    private var filter = GL_LINEAR

    fun setBehave(filter: Int) {
        this.filter = filter
    }

    fun changeSize(texture: GlTexture) {
        val handles = IntArray(1)
        // A handle of 0 means nothing has been generated yet; both objects are created together,
        // and later calls only reallocate storage.
        if (textureHandle == 0) {
            glGenTextures(1, handles, 0)
            textureHandle = handles[0]
            glGenFramebuffers(1, handles, 0)
            frameBufferHandle = handles[0]
        }
        width = texture.width
        height = texture.height
        glBindTexture(GL_TEXTURE_2D, textureHandle)
        // Null data allocates empty RGBA storage at the new size and drops earlier content.
        glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA, width, height, 0, GL_RGBA, GL_UNSIGNED_BYTE, null)
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, filter)
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, filter)
        // GLES 2 samples a non-power-of-two texture as black unless it clamps
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE)
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE)
        glBindFramebuffer(GL_FRAMEBUFFER, frameBufferHandle)
        glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, textureHandle, 0)
    }

    fun startRecord(clear: Boolean, clearColor: Int) {
        glBindFramebuffer(GL_FRAMEBUFFER, frameBufferHandle)
        glViewport(0, 0, width, height)
        if (clear) {
            // The ARGB int is split into 0..1 floats, for example opaque black gives 0, 0, 0, 1.
            Color.valueOf(clearColor).run { glClearColor(red(), green(), blue(), alpha()) }
            glClear(GL_COLOR_BUFFER_BIT)
        }
    }

    fun stopRecord() {
        glBindFramebuffer(GL_FRAMEBUFFER, 0)
    }
}

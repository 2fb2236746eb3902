package ly.img.android.opengl.textures

// A GL texture and its size in pixels.
open class GlTexture(var textureHandle: Int = 0, var width: Int = 0, var height: Int = 0)

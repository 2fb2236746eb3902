/*
 * Base for GL image operations. The state handler and source are assigned before the first render.
 * render clears the dirty flag and then delegates to doOperation, and flagAsDirty, which may be
 * called from any thread, sets the flag again. SetupInit defers creation to first access.
 */
package ly.img.android.pesdk.backend.operator.rox

import androidx.annotation.AnyThread
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.model.state.StateHandler
import ly.img.android.pesdk.backend.operator.rox.models.Request
import ly.img.android.pesdk.backend.operator.rox.models.Requested

abstract class RoxGlOperation {
    abstract val estimatedMemoryConsumptionFactor: Float

    lateinit var stateHandler: StateHandler

    // `{ image }`, or another operation's render to chain them
    lateinit var source: (Request) -> GlTexture?

    @Volatile
    var isDirty = true
        private set

    @AnyThread
    open fun flagAsDirty() {
        isDirty = true
    }

    fun render(requested: Requested): GlTexture? {
        // Clearing before the work means a flagAsDirty that arrives during the render is kept.
        isDirty = false
        return doOperation(requested)
    }

    protected abstract fun doOperation(requested: Requested): GlTexture?

    protected fun requestSourceAsTexture(request: Request): GlTexture = source(request)!!
}

// Makes GL objects on first use, on the GL thread.
class SetupInit<T>(init: () -> T) : Lazy<T> by lazy(init)

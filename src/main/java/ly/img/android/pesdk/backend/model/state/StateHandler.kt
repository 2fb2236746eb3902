/*
 * Caches one instance per class, built with its no-argument constructor on first lookup, under a
 * lock.
 */
package ly.img.android.pesdk.backend.model.state

class StateHandler {
    private val models = HashMap<Class<*>, Any>()

    fun <T : Any> getStateModel(type: Class<T>): T = synchronized(models) {
        type.cast(models.getOrPut(type) { type.getDeclaredConstructor().newInstance() })
    }
}

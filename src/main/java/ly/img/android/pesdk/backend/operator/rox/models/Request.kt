/*
 * A request carries a target size. generateSourceRequest reuses a pooled instance or makes a new
 * one and copies the width and height, and recycle returns an instance to a pool capped at ten;
 * both hold the pool lock.
 */
package ly.img.android.pesdk.backend.operator.rox.models

interface Requested {
    val width: Int
    val height: Int
}

class Request(override var width: Int, override var height: Int) : Requested {
    fun recycle() = synchronized(pool) { if (pool.size < 10) pool.add(this) }

    companion object {
        private val pool = ArrayList<Request>()

        fun generateSourceRequest(requested: Requested) =
            (synchronized(pool) { pool.removeLastOrNull() } ?: Request(0, 0)).apply {
                width = requested.width
                height = requested.height
            }
    }
}

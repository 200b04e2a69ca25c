/*
 * Routes progress, message and file notifications to one listener per tag, held in a process-wide
 * singleton; a dispatch for a tag with no registered listener does nothing.
 */
package app.progress

import java.util.concurrent.ConcurrentHashMap

class ProgressRegistry private constructor() {

    interface ProgressListener {
        fun onProgress(event: Any, progress: Int)
        fun onMessage(event: Any, message: String)
        fun onFile(event: Any, filePath: String)
    }

    /**
     * Created on the first register call; until then every dispatch and unregister is a no-op.
     */
    private var listeners: ConcurrentHashMap<Any, ProgressListener>? = null

    fun dispatchProgress(event: Any?, progress: Int) {
        event?.let { it -> listeners?.get(it)?.onProgress(it, progress) }
    }

    fun dispatchMessage(tag: Any, msg: String) {
        listeners?.get(tag)?.onMessage(tag, msg)
    }

    fun dispatchFile(tag: Any, filePath: String) {
        listeners?.get(tag)?.onFile(tag, filePath)
    }

    fun register(tag: Any, listener: ProgressListener) {
        if(listeners == null){
            listeners = ConcurrentHashMap()
        }
        // Registering again with the same tag replaces the earlier listener.
        listeners!![tag] = listener
    }

    fun unregister(tag: Any) {
        listeners?.remove(tag)
    }


    companion object {
        val instance by lazy { ProgressRegistry() }
    }

}

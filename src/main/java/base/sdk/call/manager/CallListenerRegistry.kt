/*
 * A thread-safe list of call event listeners, backed by a copy-on-write array.
 */
package base.sdk.call.manager

import lib.common.calling.core.CallEventListener
import java.util.concurrent.CopyOnWriteArrayList

/** The listeners the call engine tells of every call event; each is kept once. */
class CallListenerRegistry {
    private val listeners = CopyOnWriteArrayList<CallEventListener>()

    fun addListener(listener: CallEventListener) {
        listeners.addIfAbsent(listener)
    }

    fun removeListener(listener: CallEventListener) {
        listeners.remove(listener)
    }

    /** Hands [event] to each listener registered at this moment. */
    fun dispatch(event: (CallEventListener) -> Unit) {
        // Iteration runs over a snapshot. Listeners added or removed during a dispatch take effect
        // only from the next event, and they cause no ConcurrentModificationException.
        listeners.forEach(event)
    }
}

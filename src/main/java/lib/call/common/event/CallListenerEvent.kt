/*
 * An immutable message: the flag is set at construction and read only through shouldAttach.
 */
package lib.call.common.event

/** A call screen opens (false) or closes (true): the background call listener detaches or attaches. */
class CallListenerEvent(private val attach: Boolean) {
    fun shouldAttach(): Boolean = attach
}

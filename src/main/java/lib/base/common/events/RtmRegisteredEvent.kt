package lib.base.common.events

/** The call engine's login finished; [isRegistered] tells whether it worked. */
class RtmRegisteredEvent(val isRegistered: Boolean)

package lib.base.common.events

/** The callee can't take the call: [data] is the reply (JSON) with the partners to try instead. */
class PartnerNotAvailableEvent(val data: String)

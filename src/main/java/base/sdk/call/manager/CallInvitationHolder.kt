/*
 * A mutable slot shared through RtcEngineHelper; whoever holds it reads and overwrites
 * remoteInvitation.
 */
package base.sdk.call.manager

import io.agora.rtm.RemoteInvitation

/** The incoming invitation of the call in progress (null when there is none). */
class CallInvitationHolder {
    var remoteInvitation: RemoteInvitation? = null
}

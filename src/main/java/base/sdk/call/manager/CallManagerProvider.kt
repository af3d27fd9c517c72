/*
 * Resolves call objects from the Application, which must implement ChatClientProvider. Its
 * chatClient is the RtcEngineHelper that the other getters read from, and nothing is cached, so
 * each call looks it up again.
 */
package base.sdk.call.manager

import android.content.Context
import io.agora.rtc.RtcEngine
import sdk.chat.client.engine.RtcEngineHelper
import sdk.chat.client.provider.ChatClientProvider

/**
 * Hands out the process-wide call engine (the chat client the application made) and its parts.
 * Each getter returns null while the application has no engine.
 */
object CallManagerProvider {
    /**
     * Lets Java reach the object as CallManagerProvider.getInstance().
     */
    @JvmStatic
    val instance: CallManagerProvider
        get() = this

    /**
     * Any Context works, since only its applicationContext is cast.
     */
    @JvmStatic
    fun getRtcEngineHelper(context: Context): RtcEngineHelper? =
        (context.applicationContext as? ChatClientProvider)?.chatClient

    @JvmStatic
    fun getRtcEngine(context: Context): RtcEngine? = getRtcEngineHelper(context)?.rtcEngine

    @JvmStatic
    fun getCallListenerRegistry(context: Context): CallListenerRegistry? = getRtcEngineHelper(context)?.listenerRegistry

    @JvmStatic
    fun getCallInvitationHolder(context: Context): CallInvitationHolder? = getRtcEngineHelper(context)?.invitationHolder
}

/*
 * Declares the single accessor through which callers get the shared RtcEngineHelper chat client.
 */
package sdk.chat.client.provider;

import sdk.chat.client.engine.RtcEngineHelper;

/**
 * Hands the process-wide chat client to whoever holds the application.
 */
public interface ChatClientProvider {
    RtcEngineHelper getChatClient();
}

/*
 * Extends INetworkProvider with read-only accessors that the chat client calls to learn the host
 * app's mode, the signed-in token and the values identifying the app.
 */
package sdk.chat.common.provider;

import app.common.provider.INetworkProvider;

/**
 * What the chat client learns about the app it runs in: the user's token and the values that
 * go with every request.
 */
public interface AppInfoProvider extends INetworkProvider {
    boolean isDebugMode();

    String getUserToken();

    String getAppName();

    String getAppVersionCode();

    String getPlatformId();
}

package sdk.chat.common.provider;

/**
 * What the chat client learns about the app it runs in: the user's token and the values that
 * go with every request.
 */
public interface AppInfoProvider {
    boolean isDebugMode();

    String getUserToken();

    String getAppName();

    String getAppVersionCode();

    String getPlatformId();
}

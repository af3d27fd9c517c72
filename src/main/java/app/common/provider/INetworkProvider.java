/*
 * Implementers supply the appversion and platform header values as strings.
 */
package app.common.provider;

/**
 * What a network client built by NetworkClassFactory sends with every request.
 */
public interface INetworkProvider {
    String getAppVersionCode();

    String getPlatformId();
}

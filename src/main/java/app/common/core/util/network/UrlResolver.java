/*
 * Resolves image addresses from the server against the backend's base address with java.net.URI.
 */
package app.common.core.util.network;

import com.obvovex.video.livechat.ApiConstants;

import java.net.URI;

/**
 * Turns an image address from the server into a full URL: a relative path is taken against the
 * backend's address, an absolute URL stays as it is.
 */
public final class UrlResolver {

    private UrlResolver() {
    }

    public static String resolve(String url) {
        // The added slash keeps the base's last path segment. With base path /api, img/a.png
        // becomes /api/img/a.png, while /img/a.png replaces the whole path.
        return URI.create(ApiConstants.baseUrl + "/").resolve(url).toString();
    }
}

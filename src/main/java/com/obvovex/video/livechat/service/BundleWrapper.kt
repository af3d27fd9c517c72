package com.obvovex.video.livechat.service

import android.os.Bundle

/**
 * bundle returns the wrapped Bundle itself, not a copy.
 */
internal class BundleWrapper(private var wrappedBundle: Bundle) {
    val bundle: Bundle
        get() = wrappedBundle
}

package com.obvovex.video.livechat.service

import android.os.Bundle

/**
 * bundle2 returns the wrapped Bundle itself, not a copy.
 */
internal class BundleWrapper(private var bundle: Bundle) {
    val bundle2: Bundle
        get() = bundle
}

/*
 * Top-level wrappers that pass view visibility and image loading on to app.common.ImageLoader, so
 * Kotlin callers can use extension syntax. Avatars, the user's own avatar and plain loads all use
 * ImageLoader.loadImage; only loadFullImage uses loadBanner.
 */
package lib.common.utils

import android.view.View
import android.widget.ImageView
import app.common.ImageLoader

/** View and text helpers the screens use as Kotlin extensions. */
fun View.show() = ImageLoader.show(this)

fun View.hide() = ImageLoader.hide(this)

fun View.setVisible(visible: Boolean) = ImageLoader.setVisible(this, visible)

/**
 * Blank counts as empty: null, "" and "  " all give true.
 */
fun String?.isEmptyText(): Boolean = isNullOrBlank()

fun isNullOrEmptyText(text: String?): Boolean = text.isNullOrBlank()

fun loadImage(view: ImageView, url: String?) = ImageLoader.loadImage(view, url)

fun ImageView.loadAvatar(url: String?) = ImageLoader.loadImage(this, url)

fun ImageView.loadMyAvatar(url: String?) = ImageLoader.loadImage(this, url)

fun ImageView.loadFullImage(url: String?) = ImageLoader.loadBanner(this, url)

/** A button that waits: disabled and faded until [hideLoading]. */
fun showLoading(view: View) {
    view.isEnabled = false
    view.alpha = 0.5f
}

fun hideLoading(view: View) {
    view.isEnabled = true
    view.alpha = 1f
}

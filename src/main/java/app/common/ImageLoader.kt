/*
 * Wraps Glide loads and View visibility changes in static calls that Java can use, and every
 * method accepts a null view and does nothing with it.
 */
package app.common

import android.content.Context
import android.view.View
import android.widget.ImageView
import com.bumptech.glide.Glide

/**
 * Loads pictures into views (Glide) and shows or hides views; the screens' one helper for both.
 */
object ImageLoader {
    @JvmStatic
    fun loadImage(view: ImageView?, url: String?) {
        // A null view, or a null or empty address, returns before Glide is touched, so the view
        // keeps whatever it already showed.
        if (view == null || url.isNullOrEmpty()) return
        Glide.with(view).load(url).into(view)
    }

    /**
     * Both aliases do exactly what loadImage does.
     */
    @JvmStatic fun load(view: ImageView?, url: String?) = loadImage(view, url)
    @JvmStatic fun displayImage(view: ImageView?, url: String?) = loadImage(view, url)

    /** A banner fills its view's width. */
    @JvmStatic
    fun loadBanner(view: ImageView?, url: String?) {
        if (view == null || url.isNullOrEmpty()) return
        // centerCrop scales the picture until it covers the view on both sides and trims whatever
        // overflows.
        Glide.with(view).load(url).centerCrop().into(view)
    }

    /** Fetches a picture into the cache before it is shown. */
    @JvmStatic
    fun preload(url: String, context: Context) {
        Glide.with(context).load(url).preload()
    }

    @JvmStatic fun show(view: View?) { view?.visibility = View.VISIBLE }
    @JvmStatic fun hide(view: View?) { view?.visibility = View.GONE }
    /**
     * GONE also frees the view's layout space, not just its pixels.
     */
    @JvmStatic fun collapse(view: View?) = hide(view)
    @JvmStatic fun setVisible(view: View?, visible: Boolean) = if (visible) show(view) else hide(view)

    @JvmStatic fun isNullOrEmpty(text: String?): Boolean = text.isNullOrEmpty()
    @JvmStatic fun isEmpty(text: String?): Boolean = text.isNullOrEmpty()
    @JvmStatic fun isNotEmpty(text: String?): Boolean = !text.isNullOrEmpty()
}

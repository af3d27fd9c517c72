/*
 * Hands each gift's image to ImageLoader.preload, skipping a null list and any gift whose img is
 * null.
 */
package app.gifts.preload

import android.content.Context
import app.common.ImageLoader
import com.obvovex.gifts.models.Gift

/**
 * Preloads gift images.*/
object ImagePreloader {

    /** Preload images.**/
    fun preloadImages(context: Context, gifts: List<Gift>?) {
        gifts?.let {  list ->
            list.forEach {
                it.img?.let {img ->
                    ImageLoader.preload(img, context)
                }
            }
        }
    }
}

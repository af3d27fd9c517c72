/*
 * Maps star ratings to a pair of message strings and classifies ratings. loadRatingMessages must
 * run before getRatingMessage, which otherwise returns null for every rating. Ratings 1 to 3 share
 * one pair and 4 to 5 another.
 */
package com.obvovex.video.livechat.viewmodel

import android.content.res.Resources

import androidx.lifecycle.ViewModel

import com.obvovex.video.livechat.R

import java.util.HashMap

class RatingViewModel : ViewModel() {
    private val messagesByRating = HashMap<Float, Pair<String, String>>()

    val oneStar = 1f
    private val twoStar = 2f
    private val threeStar = 3f
    private val fourStar = 4f
    private val fiveStar = 5f

    fun getRatingMessage(rating: Float): Pair<String, String>? {
        return messagesByRating[rating]
    }

    fun isLowRating(rating: Float): Boolean {
        // Only whole ratings count, so 3f is low while 3.5f and 4f are not.
        return (rating == oneStar
                || rating == twoStar
                || rating == threeStar
                || rating == fourStar
                || rating == fiveStar) && rating < fourStar
    }

    /**
     * Unlike the checks above, any value under 1 qualifies, so 0.5f and 0f return true.
     */
    fun isBelowOneStar(rating: Float): Boolean {
        return rating < oneStar
    }

    fun isValidRating(rating: Float): Boolean {
        return rating == oneStar
                || rating == twoStar
                || rating == threeStar
                || rating == fourStar
                || rating == fiveStar
    }

    fun loadRatingMessages(resources: Resources) {
        val greatMsg = Pair(
            resources.getString(R.string.rate_love_chathunt),
            resources.getString(R.string.rate_on_play_store)
        )
        val badMsg = Pair(
            resources.getString(R.string.rate_we_will_improve),
            resources.getString(R.string.rate_give_feedback)
        )

        // Keys are exact floats, so a half star like 2.5f gets no entry and getRatingMessage
        // returns null for it.
        messagesByRating.run {
            put(oneStar, badMsg)
            put(twoStar, badMsg)
            put(threeStar, badMsg)
            put(fourStar, greatMsg)
            put(fiveStar, greatMsg)
        }
    }
}

/*
 * Shows a star rating screen whose title, message and feedback box follow the chosen rating, and
 * records that the rating was shown. Each change to the bar snaps values below one star back to
 * one star, stores valid values and shows the feedback box only for low ratings. Confirm acts on
 * the stored rating, marks KEY_RATING_SHOWN and closes the screen; cancel closes the screen
 * without setting the flag.
 */
package com.obvovex.video.livechat.activities

import android.os.Bundle
import android.view.View
import android.widget.RatingBar
import androidx.activity.viewModels
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatRatingBar
import androidx.appcompat.widget.AppCompatTextView
import com.obvovex.video.livechat.R
import com.obvovex.video.livechat.R.id as ViewIds
import com.obvovex.video.livechat.prefs.AppPreferences
import com.obvovex.video.livechat.util.AppUtils
import com.obvovex.video.livechat.viewmodel.FeedbackViewModel
import com.obvovex.video.livechat.viewmodel.RatingViewModel
import app.common.ImageLoader

class RatingActivity : BaseActivity() {

    /**
     * Confirming without touching the bar uses 5.
     */
    private var rating = 5f
    private val viewModel: RatingViewModel by viewModels()
    private val feedbackViewModel: FeedbackViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_rating)
        viewModel.loadRatingMessages(resources)
        bindRatingBar()
    }

    fun onClickCancel(view: View) {
        finish()
    }

    fun onClickConfirm(view: View) {
        // The prompt is shown only for ratings the view model does not treat as low. A low rating
        // sends the feedback box's text instead.
        if (!viewModel.isLowRating(rating)) {
            AppUtils.showRatingRequired(this)
        } else {
            feedbackViewModel.submitFeedback(null, findViewById<AppCompatEditText>(ViewIds.et_feedback).text?.toString(), false, null)
        }
        // Set on both confirm branches, so the screen is marked as shown whichever path ran.
        AppPreferences.loginState().putBoolean("KEY_RATING_SHOWN", true)
        finish()
    }

    private fun bindRatingBar() {
        findViewById<AppCompatRatingBar>(ViewIds.rating_bar).setOnRatingBarChangeListener { ratingBar, value, fromUser ->
            onRatingChanged(ratingBar, value, fromUser)
        }
    }

    private fun onRatingChanged(ratingBar: RatingBar, value: Float, fromUser: Boolean) {
        if (viewModel.isBelowOneStar(value)) {
            // Setting the bar's rating calls this listener again with fromUser false and the
            // one-star value.
            findViewById<AppCompatRatingBar>(ViewIds.rating_bar).rating = viewModel.oneStar
            return
        }

        if (viewModel.isValidRating(value)) {
            rating = value
            // A null result keeps the previous title and message on screen.
            val messages = viewModel.getRatingMessage(rating)
            if (messages != null) {
                findViewById<AppCompatTextView>(ViewIds.tv_rating_title).text = messages.first
                findViewById<AppCompatTextView>(ViewIds.tv_rating_message).text = messages.second
            }
            ImageLoader.setVisible(findViewById<AppCompatEditText>(ViewIds.et_feedback), viewModel.isLowRating(rating))
        }
    }

}

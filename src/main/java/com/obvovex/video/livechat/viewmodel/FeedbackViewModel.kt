/*
 * Supplies the localized feedback choices and sends a user's feedback. The positive and negative
 * option lists are built from string resources in a fixed order of five entries each.
 * submitFeedback wraps the call id, comment, like flag and chosen options in a FeedbackModel and
 * enqueues the request through the API service. The callback ignores both success and failure, so
 * callers get no result back.
 */
package com.obvovex.video.livechat.viewmodel

import android.content.res.Resources
import androidx.lifecycle.ViewModel
import core.network.api.callback.ApiResponseCallback
import com.obvovex.common.models.StatusMessageModel
import com.obvovex.video.livechat.R
import com.obvovex.video.livechat.model.feedback.FeedbackModel
import com.obvovex.video.livechat.service.ApiClientFactory
import retrofit2.Call
import retrofit2.Response

class FeedbackViewModel : ViewModel() {

    fun getPositiveOptions(resources: Resources): List<String> {
        val list = mutableListOf<String>()
        list.add(resources.getString(R.string.great_conversation))
        list.add(resources.getString(R.string.very_pretty))
        list.add(resources.getString(R.string.super_talents))
        list.add(resources.getString(R.string.authentic))
        list.add(resources.getString(R.string.lovely))
        return list
    }

    fun getNegativeOptions(resources: Resources): List<String> {
        val list = mutableListOf<String>()
        list.add(resources.getString(R.string.kept_asking_gifts))
        list.add(resources.getString(R.string.didnt_show_face))
        list.add(resources.getString(R.string.bad_language))
        list.add(resources.getString(R.string.different_person))
        list.add(resources.getString(R.string.not_on_screen))
        return list
    }

    fun submitFeedback(
        videoCallId: String?,
        comment: String?,
        isLiked: Boolean?,
        options: List<String>?
    ) {
        // The constructor takes the comment before the call id, unlike this method's parameter
        // order.
        val feedback = FeedbackModel(comment, videoCallId, isLiked, options)
        // enqueue runs the request asynchronously and this method returns at once.
        ApiClientFactory.createApiService().sendFeedback(feedback).enqueue(FeedbackCallback())
    }

    /**
     * Both overrides are empty, so errors and server responses are dropped.
     */
    class FeedbackCallback : ApiResponseCallback<StatusMessageModel>() {
        override fun onFailure(call: Call<StatusMessageModel>, throwable: Throwable) {
            // Do nothing.
        }

        override fun onResponse(
            call: Call<StatusMessageModel>,
            response: Response<StatusMessageModel>
        ) {
            // Do nothing.
        }
    }
}

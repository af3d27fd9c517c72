/*
 * Holds feedback text, the reacted-to user ID, a satisfaction flag and an issue list, all
 * nullable.
 */
package com.obvovex.video.livechat.model.feedback

data class FeedbackModel(
    var feedback: String?,
    var reacted_to_user_id: String?,
    var is_satisfied: Boolean?,
    var issues: List<String>?
)

/*
 * Bundles ten nullable, mutable settings: update and logout flags, a status code, storage names,
 * and per-method login and messaging switches.
 */
package com.obvovex.video.livechat.model.forceUpdate

data class ForceUpdateModel(
    var force_update: Boolean?,
    var doLogout: Boolean?,
    var status: Int?,
    var awsBucket: String?,
    var fileEndpoint: String?,
    var facebookLogin: Boolean?,
    var googleLogin: Boolean?,
    var emailLogin: Boolean?,
    var guestLogin: Boolean?,
    var sendMessage: Boolean?
)

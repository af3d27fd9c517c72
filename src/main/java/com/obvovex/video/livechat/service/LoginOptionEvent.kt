package com.obvovex.video.livechat.service

/**
 * Which login buttons show, from the on-start reply's flags; posted sticky by WelcomeActivity
 * and read by the login screen and the guest's login-options dialog.
 */
class LoginOptionEvent(
    val isFacebookVisible: Boolean,
    val isGoogleVisible: Boolean,
    val isEmailVisible: Boolean,
    val isVisitorVisible: Boolean
)

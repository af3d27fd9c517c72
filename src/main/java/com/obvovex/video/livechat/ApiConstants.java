package com.obvovex.video.livechat;

public class ApiConstants {
    /**
     * The URLs below are concatenated once, at class initialisation. Reassigning baseUrl
     * afterwards does not change them. The setting obvovex.baseUrl, read first, points it at
     * another backend (the stand-in on this machine, for runs and tests).
     */
    public static String baseUrl = System.getProperty("obvovex.baseUrl", "https://backend.example");

    /**
     * 200000 ms is 200 seconds.
     */
    public static int timeoutMillis = 200000;
    public static final String otpLoginUrl = baseUrl + "/v1/otp_user_login";
    public static final String guestUidUrl = baseUrl + "/v1/guestuid";
    public static final String loginUrl = baseUrl + "/v1/login";
    public static final String homeUrl = baseUrl + "/v1/home";
    public static final String profileDetailsUrl = baseUrl + "/v1/profile/details";
    public static final String userProfilesUrl = baseUrl + "/v1/user_profiles";
    public static final String profileUpdateUrl = baseUrl + "/v1/profiles/update";
    public static final String fetchInfoUrl = baseUrl + "/v1/fetch_info";
    public static final String notificationsUrl = baseUrl + "/v1/notifications";
    public static final String saasPlansUrl = baseUrl + "/v1/saas_plans";
    public static final String interestsUrl = baseUrl + "/v1/interests";
    public static final String outgoingsUrl = baseUrl + "/v1/outgoings";
    public static final String incomingsUrl = baseUrl + "/v1/incomings";
    /**
     * Same path as notificationsUrl. The two strings are independent, so editing one leaves the
     * other unchanged.
     */
    public static final String notificationsListUrl = baseUrl + "/v1/notifications";
    public static final String requestContactsUrl = baseUrl + "/v1/request_contacts";
    public static final String videoCallsUrl = baseUrl + "/v1/video_calls";
    public static final String mailTokenUserIdUrl = baseUrl + "/v1/get_mail_token_user_id";
}

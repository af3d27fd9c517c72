package com.obvovex.video.livechat.service;

import com.obvovex.common.models.StatusMessageModel;
import com.obvovex.video.livechat.model.Call.InitiateRandomCallModel;
import com.obvovex.video.livechat.model.Call.RandomCallDetailModel;
import com.obvovex.video.livechat.model.Call.VideoDetailsModel;
import com.obvovex.video.livechat.model.DiscoverData.CountryData;
import com.obvovex.video.livechat.model.DiscoverData.DiscoverBean;
import com.obvovex.video.livechat.model.FollowUnfollow.FollowUnfollowModel;
import com.obvovex.video.livechat.model.GoProData.GoProBean;
import com.obvovex.video.livechat.model.GoProData.PaymentSuccessReqModel;
import com.obvovex.video.livechat.model.GoProData.PaymentSuccessResponseModel;
import com.obvovex.video.livechat.model.ReportProfile.ReportResponseModel;
import com.obvovex.video.livechat.model.UploadProfileImg.UpdateProfileData;
import com.obvovex.video.livechat.model.billing.AcknowledgePurchaseModel;
import com.obvovex.video.livechat.model.feedback.FeedbackModel;
import com.obvovex.video.livechat.model.forceUpdate.ForceUpdateModel;
import com.obvovex.video.livechat.model.offer.OfferListModel;
import com.obvovex.video.livechat.model.payment.PaymentModel;
import com.obvovex.video.livechat.model.payment.VerifyPurchaseModel;
import com.obvovex.video.livechat.model.referrer.PostReferrerDetailsModel;
import com.obvovex.video.livechat.model.resentOtp.ResendOtpValue;
import com.obvovex.video.livechat.model.verifyOtp.VerifyOtpValue;

import java.util.List;

import l.b0;
import l.h0;

import p.d_2;
import p.b0.a;
import p.b0.f_2;
import p.b0.l_2;
import p.b0.n_2;
import p.b0.o_2;
import p.b0.p_2;
import p.b0.q;
import p.b0.s;
import p.b0.t;
import p.b0.y;

/**
 * Instances come from ApiClientFactory.createApiService, so every call here carries the shared
 * userid, appversion and platform values set there.
 */
public interface ApiService {


    //user_follows
    @o_2("/v1/user_follows")
    d_2<FollowUnfollowModel> followUser(@t("following_user_id") int followingUserId);

    /**
     * The braces placeholder is filled from the argument whose annotation carries the same name.
     * The two spellings must stay identical.
     */
    @p_2("/v1/user_follows/{following_user_id}")
    d_2<FollowUnfollowModel> unfollowUser(@s("following_user_id") int followingUserId);

    @o_2("/v1/report_profiles")
    d_2<ReportResponseModel> reportProfile(
            @t("reason_name") String reasonId,
            @t("reported_about_user_id") String reportedAboutUser,
            @t("comments") String comment);

    //user_location
    @o_2("/v1/user_location_details")
    d_2<ReportResponseModel> updateUserLocation(
            @t("country_code") String countryCode,
            @t("postal_code") String postalCode,
            @t("country_name") String countryName,
            @t("locality") String locality,
            @t("sub_locality") String subLocality,
            @t("admin_area") String adminArea,
            @t("subadmin_area") String subAdminArea,
            @t("latitude") String lat,
            @t("longitude") String lng);

    //get_countries
    @f_2("v1/discovers/countries_list")
    d_2<CountryData> getCountriesList();

//    v1/discovers
    @f_2("/v1/discovers")
    d_2<DiscoverBean> getDiscoverUsers(@t("pagination") int page,
                                       @t("sort_by") String filterApplied,
                                       @t("country_code") String countryCode);

    @f_2("/v1/random_calls")
    d_2<InitiateRandomCallModel> getRandomCalls(@t("call_type") int callType);

    @f_2("/v1/random_calls/{id}")
    d_2<RandomCallDetailModel> getRandomCallDetail(@s("id") String id);

    /**
     * duration and call_timer go out as longs and call_end as an int. Their units are whatever the
     * callers pass.
     */
    @n_2("/v1/video_calls/{id}")
    d_2<StatusMessageModel> endVideoCall(@s("id") String id,
                                         @t("duration") long duration,
                                         @t("call_timer") long timer,
                                         @t("call_end") int videoItem);

    @f_2("/v1/video_calls/{id}")
    d_2<VideoDetailsModel> getVideoCallDetails(@s("id") String id);
    @f_2("/v1/video_calls/{id}/failed")
    d_2<h0> markVideoCallFailed(@s("id") String id);

    @f_2("/v1/verify_otps/user?")
    d_2<VerifyOtpValue> verifyOtp(
            @t("email") String email);

    @f_2("/v1/resend_otp?")
    d_2<ResendOtpValue> resendOtp(
            @t("id") String otpId
    );

    /**
     * The annotation gives no path. The url argument supplies the full target for each call.
     */
    @l_2
    @o_2
    d_2<UpdateProfileData> uploadProfileImage(
            @y String url,
            @q b0.c imageFileBody
    );

    @f_2("/v1/on_start")
    d_2<ForceUpdateModel> checkForceUpdate(
            @t("gaid") String deviceId
    );

    @f_2("/v1/offers")
    d_2<List<OfferListModel>> getOffers(
            @t("pagination") int pagination
    );

    /**
     * This name is camel-case "receiptId", unlike the snake-case names elsewhere, and it must
     * match the server's spelling exactly.
     */
    @f_2("/v1/payment/status_rzr")
    d_2<VerifyPurchaseModel> getPaymentStatus(
            @t("receiptId") String receiptId
    );

    @f_2("/v1/saas_plans")
    d_2<GoProBean> getGoProPlans(
            @t("is_promoted") String isPromoted
    );

    /**
     * id is a boxed Integer, so callers can pass null, unlike the int parameters elsewhere.
     */
    @o_2("/v1/payment/initiate_rzr")
    d_2<PaymentModel> initiatePayment(
            @t("id") Integer id,
            @t("mode") String mode,
            @t("paytype") String paymentType
    );

    @o_2("/v1/payment/verify")
    d_2<PaymentSuccessResponseModel> verifyPayment(
            @a PaymentSuccessReqModel param);


    @o_2("/v1/payment/reverify")
    d_2<StatusMessageModel> reverifyPayment(@a AcknowledgePurchaseModel param);

    @o_2("/v1/status")
    d_2<StatusMessageModel> updateStatus(@t("status") int status);

    @o_2("/v1/edrkyt")
    d_2<h0> postReferrerDetails(@a PostReferrerDetailsModel param);

    //post feedback
    @o_2("/v1/user_reactions")
    d_2<StatusMessageModel> sendFeedback(@a FeedbackModel params);


}

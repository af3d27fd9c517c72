/*
 * Declares the app's REST endpoints as Retrofit calls, covering follows, reports, location,
 * discovery, random and video calls, OTP checks, profile images, offers, plans, payments, status,
 * referrer details and feedback. Each method returns an unexecuted Call, which the caller must
 * enqueue or execute. Most paths start with "/", so they resolve from the host root of the base
 * URL.
 */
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

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface ApiService {


    //user_follows
    @POST("/v1/user_follows")
    Call<FollowUnfollowModel> followUser(@Query("following_user_id") int followingUserId);

    /**
     * Unfollow puts the user id in the path of a PUT, whereas followUser sends the same id as a
     * query value on a POST.
     */
    @PUT("/v1/user_follows/{following_user_id}")
    Call<FollowUnfollowModel> unfollowUser(@Path("following_user_id") int followingUserId);

    /**
     * The reasonId argument is sent under the query name reason_name.
     */
    @POST("/v1/report_profiles")
    Call<ReportResponseModel> reportProfile(
            @Query("reason_name") String reasonId,
            @Query("reported_about_user_id") String reportedAboutUser,
            @Query("comments") String comment);

    //user_location
    @POST("/v1/user_location_details")
    Call<ReportResponseModel> updateUserLocation(
            @Query("country_code") String countryCode,
            @Query("postal_code") String postalCode,
            @Query("country_name") String countryName,
            @Query("locality") String locality,
            @Query("sub_locality") String subLocality,
            @Query("admin_area") String adminArea,
            @Query("subadmin_area") String subAdminArea,
            @Query("latitude") String lat,
            @Query("longitude") String lng);

    //get_countries
    @GET("v1/discovers/countries_list")
    Call<CountryData> getCountriesList();

//    v1/discovers
    @GET("/v1/discovers")
    Call<DiscoverBean> getDiscoverUsers(@Query("pagination") int page,
                                       @Query("sort_by") String filterApplied,
                                       @Query("country_code") String countryCode);

    /**
     * The call type goes out as an integer query value, and the reply is parsed as
     * InitiateRandomCallModel.
     */
    @GET("/v1/random_calls")
    Call<InitiateRandomCallModel> getRandomCalls(@Query("call_type") int callType);

    @GET("/v1/random_calls/{id}")
    Call<RandomCallDetailModel> getRandomCallDetail(@Path("id") String id);

    /**
     * Ending a call sends duration and call_timer as long query values and call_end as an int,
     * with the call id in the path.
     */
    @PATCH("/v1/video_calls/{id}")
    Call<StatusMessageModel> endVideoCall(@Path("id") String id,
                                         @Query("duration") long duration,
                                         @Query("call_timer") long timer,
                                         @Query("call_end") int callEnd);

    @GET("/v1/video_calls/{id}")
    Call<VideoDetailsModel> getVideoCallDetails(@Path("id") String id);
    /**
     * The reply is returned as a raw ResponseBody, so no converter parses it and the caller must
     * close it.
     */
    @GET("/v1/video_calls/{id}/failed")
    Call<ResponseBody> markVideoCallFailed(@Path("id") String id);

    @GET("/v1/verify_otps/user?")
    Call<VerifyOtpValue> verifyOtp(
            @Query("email") String email);

    @GET("/v1/resend_otp?")
    Call<ResendOtpValue> resendOtp(
            @Query("id") String otpId
    );

    @Multipart
    @POST
    Call<UpdateProfileData> uploadProfileImage(
            @Url String url,
            @Part MultipartBody.Part imageFileBody
    );

    /**
     * The device id is sent as the gaid query value.
     */
    @GET("/v1/on_start")
    Call<ForceUpdateModel> checkForceUpdate(
            @Query("gaid") String deviceId
    );

    /**
     * The reply must be a top-level JSON array, which Gson turns into the list.
     */
    @GET("/v1/offers")
    Call<List<OfferListModel>> getOffers(
            @Query("pagination") int pagination
    );

    @GET("/v1/payment/status_rzr")
    Call<VerifyPurchaseModel> getPaymentStatus(
            @Query("receiptId") String receiptId
    );

    @GET("/v1/saas_plans")
    Call<GoProBean> getGoProPlans(
            @Query("is_promoted") String isPromoted
    );

    /**
     * Id is a boxed Integer, and Retrofit leaves a null query value out of the URL.
     */
    @POST("/v1/payment/initiate_rzr")
    Call<PaymentModel> initiatePayment(
            @Query("id") Integer id,
            @Query("mode") String mode,
            @Query("paytype") String paymentType
    );

    /**
     * The request object is written as the JSON body by the Gson converter, since the scalars
     * converter only handles strings and primitives.
     */
    @POST("/v1/payment/verify")
    Call<PaymentSuccessResponseModel> verifyPayment(
            @Body PaymentSuccessReqModel param);


    @POST("/v1/payment/reverify")
    Call<StatusMessageModel> reverifyPayment(@Body AcknowledgePurchaseModel param);

    @POST("/v1/status")
    Call<StatusMessageModel> updateStatus(@Query("status") int status);

    /**
     * Referrer details go as a JSON body, and the reply is left unparsed as a raw ResponseBody.
     */
    @POST("/v1/edrkyt")
    Call<ResponseBody> postReferrerDetails(@Body PostReferrerDetailsModel param);

    //post feedback
    @POST("/v1/user_reactions")
    Call<StatusMessageModel> sendFeedback(@Body FeedbackModel params);


}

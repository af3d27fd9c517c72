/*
 * Retrofit declarations; a call runs only when it is enqueued or executed.
 */
package app.gifts.api;

import com.obvovex.common.models.StatusMessageModel;
import com.obvovex.gifts.models.GiftsModel;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * The gift endpoints: the list of gifts, and sending one to the call's host (status 0 sent,
 * 2 too few coins, other: message).
 */
public interface GiftApi {
    /**
     * The leading slash makes Retrofit resolve the path from the host root, dropping any path in
     * the base URL.
     */
    @GET("/v1/gifts")
    Call<GiftsModel> getGifts();

    /**
     * Both ids go in the query string, and no body is sent.
     */
    @POST("/v1/send_gifts")
    Call<StatusMessageModel> sendGift(@Query("gift_id") String giftId, @Query("host_id") String hostId);
}

/*
 * Declares the game server's REST endpoints for Retrofit 1, which RestClient turns into a working
 * implementation: client init parameters, the user's notification choices, the product list and
 * payment reports, the last two each with a separate path for the Yandex store. Methods that take
 * a Callback return at once and hand the parsed answer or the failure to it. Methods that return a
 * value block the caller until the server answers, so they need a background thread.
 */
package ru.lorvator.coreapp.api;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

import ru.lorvator.coreapp.api.model.ApiResponse;
import ru.lorvator.coreapp.api.model.ClientConfigMessage;
import ru.lorvator.coreapp.api.model.Notification;
import ru.lorvator.coreapp.api.model.NotificationMessage;
import ru.lorvator.coreapp.api.model.ShopItemMessage;

/**
 * The game's API. Every call names the game, the client's channel and version code; the user's
 * calls name the user as well.
 */
public interface ApiService {

    /**
     * Asynchronous; a network or HTTP failure goes to the callback's failure method, not into the
     * message's code.
     */
    @GET("/games/{game}/init")
    void getInitParams(@Path("game") int gameId, @Query("channel") int channelId, @Query("version") int verCode,
                       Callback<ClientConfigMessage> callback);

    @GET("/games/{game}/users/{user}/notifications")
    void getNotifications(@Path("game") int gameId, @Path("user") String uID, @Query("channel") int channelId,
                          @Query("version") int verCode, Callback<NotificationMessage> callback);

    /**
     * Gson, the default converter since RestClient sets none, writes the list as the JSON request
     * body.
     */
    @POST("/games/{game}/users/{user}/notifications")
    void postNotifications(@Path("game") int gameId, @Path("user") String uID, @Query("channel") int channelId,
                           @Query("version") int verCode, @Body ArrayList<Notification> notifications,
                           Callback<ApiResponse> callback);

    /**
     * Blocking; a network or HTTP failure throws RetrofitError instead of returning.
     */
    @GET("/games/{game}/users/{user}/products")
    ShopItemMessage getProducts(@Path("game") int gameId, @Path("user") String uID, @Query("channel") int channelId,
                                @Query("version") int verCode);

    @GET("/games/{game}/users/{user}/products/yandex")
    ShopItemMessage getYandexProducts(@Path("game") int gameId, @Path("user") String uID, @Query("channel") int channelId,
                                      @Query("version") int verCode);

    /**
     * The three values go as form fields; returning the raw Response leaves the status check to
     * the caller.
     */
    @FormUrlEncoded
    @POST("/games/{game}/users/{user}/payments")
    Response postPayment(@Path("game") int gameId, @Path("user") String uID, @Query("channel") int channelId,
                         @Query("version") int verCode, @Field("orderId") String orderId, @Field("body") String body,
                         @Field("rsig") String rsig);

    @FormUrlEncoded
    @POST("/games/{game}/users/{user}/payments/yandex")
    Response postYandexPayment(@Path("game") int gameId, @Path("user") String uID, @Query("channel") int channelId,
                               @Query("version") int verCode, @Field("orderId") String orderId, @Field("body") String body,
                               @Field("rsig") String rsig);
}

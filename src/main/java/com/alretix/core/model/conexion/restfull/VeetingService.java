/*
 * Declares the Retrofit calls of a separate meetings service, sending and receiving raw JsonObject
 * bodies. Login and the invited-meeting history send no header, while the other three calls take
 * an Authorization value that the caller must supply.
 */
package com.alretix.core.model.conexion.restfull;

import com.google.gson.JsonObject;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface VeetingService {

    @POST("login")
    retrofit2.Call<JsonObject> loginRooms(@Body JsonObject jsonObject);

    /**
     * Retrofit URL-encodes meetingId into the path segment, and a null id makes building the
     * request fail.
     */
    @GET("meetings/{meetingId}")
    retrofit2.Call<JsonObject> getMeetingById(@Header("Authorization")String key, @Path("meetingId") String meetingId);


    @GET("meetings")
    retrofit2.Call<JsonObject> listMeetings(@Header("Authorization")String key);

    @POST("meeting")
    retrofit2.Call<JsonObject> scheduleMeeting(@Header("Authorization")String key, @Body JsonObject jsonObject);

    @POST("user-meet-history")
    retrofit2.Call<JsonObject> listInvitedMeetings(@Body JsonObject jsonObject);

}

/*
 * Declares the Retrofit endpoints of the chat backend, covering sessions, payments, users and
 * contacts, chats, broadcasts, meetings, events and file transfer. Retrofit builds the
 * implementation at run time, and each method only returns a Call; nothing is sent until the
 * caller runs execute or enqueue on it. Almost every method posts a RestBody as the request body
 * and gets back a JsonObject built by the converter registered on the Retrofit instance. The
 * exceptions are the meeting calls, which return ConstThreads, the PATCH used for message
 * deletion, the raw download and the multipart upload.
 */
package com.alretix.core.model.conexion.restfull;

import com.google.gson.JsonObject;

import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Multipart;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.PartMap;

/**
 * The method name describes the call, but the path in its annotation decides where the request
 * goes; for example, sessionDelete posts to session-update.
 */
public interface ThreadsService {

    /**
     * Paths have no leading slash, so Retrofit resolves each one relative to the base URL and
     * keeps any path segments the base URL already has; a leading slash would drop those segments.
     */
    @POST("session-add")
    Call<JsonObject> generateSessionKey(@Body com.alretix.core.model.conexion.restfull.RestBody rest);

    @POST("session-update")
    Call<JsonObject> sessionDelete(@Body com.alretix.core.model.conexion.restfull.RestBody rest);

    /**
     * Retrofit sends paths exactly as written, so mixed-case paths such as this one must match the
     * server's casing.
     */
    @POST("GenerateClientToken")
    Call<JsonObject> getPaymentClientToken(@Body com.alretix.core.model.conexion.restfull.RestBody rest);

    @POST("CheckoutBraintree")
    Call<JsonObject> createTransactionBraintree(@Body com.alretix.core.model.conexion.restfull.RestBody rest);

    @POST("CheckEnabledPayment")
    Call<JsonObject> checkEnabledPayment(@Body com.alretix.core.model.conexion.restfull.RestBody rest);

    @POST("contact-sync")
    Call<JsonObject> syncContacts(@Body com.alretix.core.model.conexion.restfull.RestBody rest);

    @POST("user-update-id-device")
    Call<JsonObject> updateUserIdDevice(@Body com.alretix.core.model.conexion.restfull.RestBody rest);

    @POST("user-update")
    Call<JsonObject> updateUserProfile(@Body com.alretix.core.model.conexion.restfull.RestBody rest);

    @POST("HereIAm")
    Call<JsonObject> releaseEnqueuedMessages(@Body com.alretix.core.model.conexion.restfull.RestBody rest);

    @POST("chat-message-history")
    Call<JsonObject> getHistoryMessages(@Body com.alretix.core.model.conexion.restfull.RestBody rest);

    @POST("user-add")
    Call<JsonObject> createThreadsUser(@Body com.alretix.core.model.conexion.restfull.RestBody rest);


    @POST("user-info")
    Call<JsonObject> getUsersById(@Body com.alretix.core.model.conexion.restfull.RestBody rest);

    @POST("user-get-by-extension")
    Call<JsonObject> getUserByExtension(@Body com.alretix.core.model.conexion.restfull.RestBody rest);

    @POST("user-get-mother-account")
    Call<JsonObject> getMotherAccount(@Body com.alretix.core.model.conexion.restfull.RestBody rest);

    @POST("image-upload")
    Call<JsonObject> uploadImage(@Body com.alretix.core.model.conexion.restfull.RestBody rest);


    @POST("chat-list-filter")
    Call<JsonObject> listChatUsersFilter(@Body com.alretix.core.model.conexion.restfull.RestBody rest);


    @POST("chat-add")
    Call<JsonObject> createChat(@Body com.alretix.core.model.conexion.restfull.RestBody rest);

    @POST("chat-upload-file")
    Call<JsonObject> uploadFile(@Body com.alretix.core.model.conexion.restfull.RestBody rest);


    @POST("chat")
    Call<JsonObject> sendMessage(@Body com.alretix.core.model.conexion.restfull.RestBody rest);


    @POST("chat-typing")
    Call<JsonObject> isTyping(@Body com.alretix.core.model.conexion.restfull.RestBody rest);

    @POST("ChatStatus")
    Call<JsonObject> statusChatMessage(@Body com.alretix.core.model.conexion.restfull.RestBody rest);

    @POST("call-incoming")
    Call<JsonObject> incomingCall(@Body com.alretix.core.model.conexion.restfull.RestBody rest);


    @POST("chat-list")
    Call<JsonObject> getChats(@Body com.alretix.core.model.conexion.restfull.RestBody rest);

    @POST("chat-list-start")
    Call<JsonObject> getStartedList(@Body com.alretix.core.model.conexion.restfull.RestBody rest);

    @POST("chat-update")
    Call<JsonObject> updateChat(@Body com.alretix.core.model.conexion.restfull.RestBody rest);


    @POST("chat-info")
    Call<JsonObject> infoChat(@Body com.alretix.core.model.conexion.restfull.RestBody rest);

    @POST("chat-users-list")
    Call<JsonObject> getChatUsers(@Body com.alretix.core.model.conexion.restfull.RestBody rest);

    @POST("ChatMarkasRead")
    Call<JsonObject> markAsRead(@Body com.alretix.core.model.conexion.restfull.RestBody rest);

    /**
     * This is the only PATCH in the interface, and Retrofit still serialises the RestBody into the
     * request body as it does for the POST calls.
     */
    @PATCH("chat-delete-message")
    Call<JsonObject> chatDeleteMessage(@Body com.alretix.core.model.conexion.restfull.RestBody rest);


    @POST("broadcast-add")
    Call<JsonObject> crearBroadcast(@Body com.alretix.core.model.conexion.restfull.RestBody rest);

    @POST("broadcast")
    Call<JsonObject> sendBroadcastMessage(@Body com.alretix.core.model.conexion.restfull.RestBody rest);


    @POST("broadcast-info")
    Call<JsonObject> infoBroadcast(@Body com.alretix.core.model.conexion.restfull.RestBody rest);

    @POST("broadcast-update")
    Call<JsonObject> updateBroadcast(@Body com.alretix.core.model.conexion.restfull.RestBody rest);

    @POST("broadcast-suscribe")
    Call<JsonObject> suscribeBroadcast(@Body com.alretix.core.model.conexion.restfull.RestBody rest);

    @POST("broadcast-unsuscribe")
    Call<JsonObject> unsuscribeBroadcast(@Body com.alretix.core.model.conexion.restfull.RestBody rest);

    @POST("broadcast-remove")
    Call<JsonObject> removeBroadcast(@Body com.alretix.core.model.conexion.restfull.RestBody rest);



    /**
     * These five meeting calls parse the reply into ConstThreads instead of JsonObject, so the
     * registered converter must be able to build that type from the response.
     */
    @POST("meeting")
    Call<com.alretix.core.model.conexion.restfull.ConstThreads> crearMeeting(@Body com.alretix.core.model.conexion.restfull.RestBody rest);

    @POST("meeting-update")
    Call<com.alretix.core.model.conexion.restfull.ConstThreads> actualizarMeeting(@Body com.alretix.core.model.conexion.restfull.RestBody rest);


    @POST("meeting-binary")
    Call<com.alretix.core.model.conexion.restfull.ConstThreads> subirArchivoMeeting(@Body com.alretix.core.model.conexion.restfull.RestBody rest);

    @POST("meeting-asistencia")
    Call<com.alretix.core.model.conexion.restfull.ConstThreads> marcarAsistenciaMeeting(@Body com.alretix.core.model.conexion.restfull.RestBody rest);

    @POST("meeting-eliminar")
    Call<com.alretix.core.model.conexion.restfull.ConstThreads> eliminarMeeting(@Body com.alretix.core.model.conexion.restfull.RestBody rest);

    @POST("event")
    Call<JsonObject> eventComment(@Body com.alretix.core.model.conexion.restfull.RestBody rest);

    @POST("event-suscribe")
    Call<JsonObject> eventSuscribe(@Body com.alretix.core.model.conexion.restfull.RestBody rest);

    @POST("event-unsuscribe")
    Call<JsonObject> eventUnsuscribe(@Body com.alretix.core.model.conexion.restfull.RestBody rest);

    @POST("event-edit")
    Call<JsonObject> eventEdit(@Body com.alretix.core.model.conexion.restfull.RestBody rest);

    @POST("event-gallery-add")
    Call<JsonObject> eventAddImage(@Body com.alretix.core.model.conexion.restfull.RestBody rest);

    @POST("event-like")
    Call<JsonObject> eventLike(@Body com.alretix.core.model.conexion.restfull.RestBody rest);

    @POST("event-comment-like")
    Call<JsonObject> eventCommentLike(@Body com.alretix.core.model.conexion.restfull.RestBody rest);

    @POST("event-add")
    Call<JsonObject> eventAdd(@Body com.alretix.core.model.conexion.restfull.RestBody rest);

    /**
     * Returns the raw body without conversion. With no streaming annotation, Retrofit reads the
     * whole download into memory before the Call completes, and the caller should close the
     * ResponseBody when done.
     */
    @POST("download-file")
    Call<ResponseBody> downloadFile(@Body com.alretix.core.model.conexion.restfull.RestBody rest);

    /**
     * Each map entry becomes one form-data part, with the key as the part name and the value as
     * its body. A null map, key or value makes building the request fail. An empty map leaves the
     * multipart body with no parts, which OkHttp rejects.
     */
    @Multipart
    @POST("file-upload")
    Call<JsonObject> fileUpload(@PartMap Map<String, CountingRequestBody> partMap);


}

/*
 * Each method returns an unexecuted Call that the caller runs with execute or enqueue. Gson turns
 * the JsonObject argument into the request body and parses the reply into a raw JsonObject, so
 * callers read the reply fields themselves. RestAdapter binds this interface to the server setting
 * plus "ity/". When a call is enqueued, its callback runs on the main thread.
 */
package com.alretix.core.model.conexion.restfull;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * The account backend (countries, PIN, register, login, balance and movements, SMS, call
 * forwarding, referral codes, awards, password recovery and change). Each call posts a JSON object
 * keyed by the LogicNetwork parameter names to the path named after the method, and the reply is
 * {"resultado": "1" | "0" | "2", "mensaje": error text or "", "data": payload}.
 */
public interface ItyService {

    /**
     * The path has no leading slash, so Retrofit resolves it under the base URL instead of
     * replacing its path. It posts to server_base_url + "ity/getCountries". A leading slash would
     * drop the "ity/" segment.
     */
    @POST("getCountries")
    Call<JsonObject> getCountries(@Body JsonObject body);

    @POST("sendEmailVerification")
    Call<JsonObject> sendEmailVerification(@Body JsonObject body);

    @POST("sendSmsVerification")
    Call<JsonObject> sendSmsVerification(@Body JsonObject body);

    @POST("registerUser")
    Call<JsonObject> registerUser(@Body JsonObject body);

    @POST("isPhoneValidateIty")
    Call<JsonObject> isPhoneValidateIty(@Body JsonObject body);

    @POST("startCallRegistration")
    Call<JsonObject> startCallRegistration(@Body JsonObject body);

    @POST("sendEmailSupportIty")
    Call<JsonObject> sendEmailSupportIty(@Body JsonObject body);

    @POST("isInvitationCodeValid")
    Call<JsonObject> isInvitationCodeValid(@Body JsonObject body);

    @POST("registerInvitationCode")
    Call<JsonObject> registerInvitationCode(@Body JsonObject body);

    @POST("getInvitationCode")
    Call<JsonObject> getInvitationCode(@Body JsonObject body);

    @POST("loginIty")
    Call<JsonObject> loginIty(@Body JsonObject body);

    @POST("logoutIty")
    Call<JsonObject> logoutIty(@Body JsonObject body);

    @POST("updateItyUserInfo")
    Call<JsonObject> updateItyUserInfo(@Body JsonObject body);

    @POST("getBalance")
    Call<JsonObject> getBalance(@Body JsonObject body);

    @POST("getHistoryBalance")
    Call<JsonObject> getHistoryBalance(@Body JsonObject body);

    @POST("isBalanceAvailableToCall")
    Call<JsonObject> isBalanceAvailableToCall(@Body JsonObject body);

    @POST("processPayment")
    Call<JsonObject> processPayment(@Body JsonObject body);

    @POST("processPaymentToAccount")
    Call<JsonObject> processPaymentToAccount(@Body JsonObject body);

    @POST("checkPaymentsAvailable")
    Call<JsonObject> checkPaymentsAvailable(@Body JsonObject body);

    @POST("getAwards")
    Call<JsonObject> getAwards(@Body JsonObject body);

    @POST("setForwarding")
    Call<JsonObject> setForwarding(@Body JsonObject body);

    @POST("getForwarding")
    Call<JsonObject> getForwarding(@Body JsonObject body);

    @POST("getPinStatus")
    Call<JsonObject> getPinStatus(@Body JsonObject body);

    @POST("sendPasswordBySms")
    Call<JsonObject> sendPasswordBySms(@Body JsonObject body);

    @POST("sendPasswordByMail")
    Call<JsonObject> sendPasswordByMail(@Body JsonObject body);

    @POST("changePassword")
    Call<JsonObject> changePassword(@Body JsonObject body);

    @POST("sendSms")
    Call<JsonObject> sendSms(@Body JsonObject body);
}

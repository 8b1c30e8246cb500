/*
 * Declares a Retrofit call that POSTs a JSON body to webhook_hash.php and returns JSON.
 */
package com.alretix.core.model.conexion.restfull

import com.google.gson.JsonObject
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

interface ItyPhpService {
    @POST("webhook_hash.php")
    fun getHash(@Body jsonObject: JsonObject?): Call<JsonObject>
}

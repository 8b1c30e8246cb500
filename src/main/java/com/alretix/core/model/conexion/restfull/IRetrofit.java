package com.alretix.core.model.conexion.restfull;

import retrofit2.Response;

/**
 * Where a data manager gets the outcome of its Retrofit calls: the HTTP response with the request
 * type it was sent for, or the failure that kept the call from completing.
 */
public interface IRetrofit {

    void onRestResponse(Response response, int requestType);

    void onRestFailure(Throwable t);
}

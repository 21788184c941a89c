/*
 * Lazily builds the app's single Retrofit API client: OkHttp with two interceptors, RxJava2 call
 * adapters so methods can return observables, and Gson for JSON. Every caller shares the one
 * ApiRequest.
 */
package com.zalterel.pfmuscle.network;

import com.zalterel.pfmuscle.network.interceptor.CommonInterceptor;
import com.zalterel.pfmuscle.network.interceptor.MoreBaseUrlInterceptor;
import com.zalterel.pfmuscle.network.request.ApiRequest;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the ApiRequest once. The backend address is the Java system property api.base.url
 * (MoreBaseUrlInterceptor reads it again for every call), defaulting to the app's backend.
 */
public class NetWorkManager {

    private static ApiRequest request;

    /**
     * synchronized, so two first calls on different threads cannot build two clients.
     */
    public static synchronized ApiRequest getRequest() {
        if (request == null) {
            // Interceptors run in the order they are added, so CommonInterceptor sees each request
            // after MoreBaseUrlInterceptor has rewritten it.
            OkHttpClient client = new OkHttpClient.Builder()
                    .addInterceptor(new MoreBaseUrlInterceptor())
                    .addInterceptor(new CommonInterceptor())
                    .build();
            // Retrofit requires a base URL ending in "/". The property is read here only once, on
            // the first build.
            request = new Retrofit.Builder()
                    .baseUrl(System.getProperty("api.base.url", "http://203.0.113.10/lscis-api/api/"))
                    .client(client)
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    .create(ApiRequest.class);
        }
        return request;
    }
}

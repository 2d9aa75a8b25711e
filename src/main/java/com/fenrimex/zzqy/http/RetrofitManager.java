/*
 * Lazily builds a single Retrofit service on the base address from Url.getIp() and returns that
 * same instance on every later call.
 */
package com.fenrimex.zzqy.http;

import com.fenrimex.zzqy.config.Url;

import retrofit2.Retrofit;

public class RetrofitManager {

    private static RetrofitService service;

    /**
     * Synchronized so two threads calling at once cannot each build a service; the base address is
     * read only on the first call.
     */
    public static synchronized RetrofitService getInstance() {
        if (service == null) {
            service = new Retrofit.Builder()
                    .baseUrl(Url.getIp())
                    .build()
                    .create(RetrofitService.class);
        }
        return service;
    }
}

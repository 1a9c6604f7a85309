/*
 * A process-wide singleton that sends blocking OkHttp GET requests with 10-second connect, write
 * and read timeouts. The holder class creates the instance on the first getInstance call.
 */
package com.evrarel.fancytext.download.http;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HttpClient {
    /**
     * Each execute builds a new client from this builder.
     */
    private OkHttpClient.Builder clientBuilder;

    public static HttpClient getInstance() {
        return Holder.instance;
    }

    private static class Holder {
        private static final HttpClient instance = new HttpClient();
    }

    private HttpClient() {
        this.clientBuilder = new OkHttpClient.Builder().connectTimeout(10L, TimeUnit.SECONDS).writeTimeout(10L, TimeUnit.SECONDS).readTimeout(10L, TimeUnit.SECONDS);
    }

    public Response execute(String url) throws IOException {
        // "bytes=0-" asks for the whole body, starting at the first byte.
        Request request = new Request.Builder().url(url).header("Range", "bytes=0-").build();
        // The caller must close the returned Response; network failures propagate as IOException.
        return this.clientBuilder.build().newCall(request).execute();
    }
}

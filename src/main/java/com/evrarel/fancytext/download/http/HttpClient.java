package com.evrarel.fancytext.download.http;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.aa;
import okhttp3.v;
import okhttp3.y;

public class HttpClient {
    private v.a_2 clientBuilder;

    public static HttpClient getInstance() {
        // The holder class defers creating the instance until the first call, and class
        // initialization makes that thread-safe.
        return Holder.instance;
    }

    private static class Holder {
        private static final HttpClient instance = new HttpClient();
    }

    private HttpClient() {
        this.clientBuilder = new v.a_2().a(10L, TimeUnit.SECONDS).c(10L, TimeUnit.SECONDS).b(10L, TimeUnit.SECONDS);
    }

    public aa requestRange(String url) throws IOException {
        // Asks for the body from byte 0 to the end. A server honoring ranges answers with
        // partial-content headers.
        y request = new y.a_2().a(url).a("Range", "bytes=0-").a();
        return this.clientBuilder.a().a(request).a();
    }
}

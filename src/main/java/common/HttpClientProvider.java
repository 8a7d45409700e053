/*
 * Hands every caller the same OkHttpClient, so all requests share one connection pool and
 * dispatcher.
 */
package common;

import okhttp3.OkHttpClient;

/**
 * One OkHttpClient shared by every request of the app.
 */
public class HttpClientProvider {
    private static final OkHttpClient client = new OkHttpClient();

    public static OkHttpClient getClient() {
        return client;
    }
}

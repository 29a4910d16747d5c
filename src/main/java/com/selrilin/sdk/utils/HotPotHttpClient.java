/*
 * Keeps one lazily built HttpClient for the whole SDK, with a pooling connection manager, a
 * 10-second connect timeout and a 20-second read timeout. Both methods are synchronized on the
 * class; closeHttpConnection shuts the pool and clears the field, so the next getHttpClient builds
 * a new client.
 */
package com.selrilin.sdk.utils;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.CoreConnectionPNames;

/**
 * SDK HTTP请求共用的HttpClient
 */
public class HotPotHttpClient {
    private static HttpClient sHttpClient;

    public static synchronized HttpClient getHttpClient() {
        if (sHttpClient == null) {
            sHttpClient = new DefaultHttpClient(new PoolingClientConnectionManager());
            sHttpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 10 * 1000);
            sHttpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 20 * 1000);
        }
        return sHttpClient;
    }

    public static synchronized void closeHttpConnection() {
        if (sHttpClient != null) {
            sHttpClient.getConnectionManager().shutdown();
            sHttpClient = null;
        }
    }
}

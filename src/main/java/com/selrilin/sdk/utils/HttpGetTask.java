/*
 * Runs a GET through HttpBaseTask: doInBackground stores the request for execute to send, and
 * onHandleResponse reads the response body as UTF-8 text, returning null if reading fails.
 */
package com.selrilin.sdk.utils;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

/**
 * GET请求，params[0]为地址，返回响应正文
 */
public class HttpGetTask extends HttpBaseTask {

    @Override
    protected String doInBackground(String... params) {
        mHttpRequest = new HttpGet(params[0]);
        return execute(true);
    }

    @Override
    protected String onHandleResponse(HttpEntity rspe) {
        try {
            return EntityUtils.toString(rspe, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}

/*
 * Reuses HttpGetTask's response handling for a POST: headers and an optional JSON body are
 * collected before the task runs and applied to the request in doInBackground.
 */
package com.selrilin.sdk.utils;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * POST请求，params[0]为地址，正文由addJsonEntity给出
 */
public class HttpPostTask extends HttpGetTask {
    private String mJson;
    /**
     * LinkedHashMap keeps headers in the order added; adding a name again replaces its earlier
     * value.
     */
    private Map<String, String> mHeaders = new LinkedHashMap<String, String>();

    public void addJsonEntity(String json) {
        mJson = json;
    }

    public void addHeadValuePair(String name, String value) {
        mHeaders.put(name, value);
    }

    @Override
    protected String doInBackground(String... params) {
        HttpPost post = new HttpPost(params[0]);
        for (Map.Entry<String, String> header : mHeaders.entrySet()) {
            post.addHeader(header.getKey(), header.getValue());
        }
        if (mJson != null) {
            // Without a JSON body the POST is sent with no entity.
            post.setEntity(new StringEntity(mJson, "UTF-8"));
        }
        mHttpRequest = post;
        return execute(false);
    }
}

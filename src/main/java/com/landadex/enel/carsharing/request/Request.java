/*
 * Holds the data for one HTTP call: the url, a raw body string, and the parameters flattened from
 * a map into a NameValuePair list.
 */
package com.landadex.enel.carsharing.request;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class Request {
    String url;
    String body;
    List<NameValuePair> params;

    Request(String url, String body, Map<String, String> params) {
        this.url = url;
        this.body = body;
        this.params = buildParams(params);
    }

    private List<NameValuePair> buildParams(Map<String, String> params) {
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        // A null map gives an empty, mutable list, so callers such as getWithKey can still add
        // pairs to it afterwards.
        if (params != null)
            for (String key : params.keySet())
                pairs.add(new BasicNameValuePair(key, params.get(key)));
        return pairs;
    }
}

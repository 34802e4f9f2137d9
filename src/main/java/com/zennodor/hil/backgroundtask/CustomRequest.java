/*
 * Wraps one HTTP call for Volley. The constructor decides where the params go.
 * parseNetworkResponse turns the raw bytes into text on Volley's worker thread, and
 * deliverResponse hands that text to the handler together with the parser tag. For GET the params
 * are already in the URL. getParams still returns them, but Volley only reads it to build a body
 * for methods that carry one.
 */
package com.zennodor.hil.backgroundtask;

import android.net.Uri;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.zennodor.hil.util.PARSER_TYPE;

import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * A Volley request whose params travel in the query string (GET) or as a form body (POST). The
 * reply body reaches the VolleyHandler as a String, tagged with the request's PARSER_TYPE.
 */
public class CustomRequest extends Request<String> {

    private final Map<String, String> params;
    private final VolleyHandler<Object> listener;
    private final PARSER_TYPE parserType;

    public CustomRequest(int method, String url, Map<String, String> params, VolleyHandler<Object> listener,
                         Response.ErrorListener errorListener, PARSER_TYPE parserType) {
        // For GET, a URL ending "/list" with {id=7} becomes ".../list?id=7". Every other method
        // keeps the URL as given and sends the params as a form body.
        super(method, method == Method.GET ? withQuery(url, params) : url, errorListener);
        this.params = params;
        this.listener = listener;
        this.parserType = parserType;
    }

    private static String withQuery(String url, Map<String, String> params) {
        // A null or empty map leaves the URL exactly as passed.
        if (params == null || params.isEmpty())
            return url;
        Uri.Builder builder = Uri.parse(url).buildUpon();
        for (Map.Entry<String, String> entry : params.entrySet())
            if (entry.getValue() != null)
                builder.appendQueryParameter(entry.getKey(), entry.getValue());
        return builder.build().toString();
    }

    @Override
    protected Map<String, String> getParams() {
        return params;
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        String body;
        try {
            // The charset comes from the Content-Type header, and falls back to UTF-8 when the
            // header names none.
            body = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // If the named charset is unknown, the platform default charset decodes the bytes
            // instead.
            body = new String(response.data);
        }
        // The cache headers are parsed so that Volley's cache can keep the reply under the
        // server's rules.
        return Response.success(body, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(String response) {
        // With a null listener the reply is dropped. Failures never reach this method; Volley
        // routes them to the error listener.
        if (listener != null)
            listener.onResponse(response, parserType);
    }
}

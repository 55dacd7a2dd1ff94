/*
 * Sends a JSONObject body as UTF-8 JSON and parses every reply body into a JSONObject. The parsed
 * object goes into a Response with the default status 200, and the cache entry is built from the
 * reply headers.
 */
package com.elnotec.eduwaredriver.network;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import com.elnotec.eduwaredriver.R;
import com.elnotec.eduwaredriver.core.AppContext;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonRequest<K> extends ApiRequest<JSONObject, K> {

    JSONObject body;

    public JsonRequest(int method, String url, HashMap<String, String> headers, JSONObject body, ResponseListener<JSONObject, K> listener) {
        super(method, url, headers, null, listener);
        this.body = body;
    }

    @Override
    protected byte[] getBody() {
        // The body is serialized when Volley asks for it, so changes made to the same JSONObject
        // before sending are included.
        return body.toString().getBytes(Charset.forName("UTF-8"));
    }

    @Override
    protected String getBodyContentType() {
        return "application/json; charset=UTF-8";
    }

    @Override
    protected com.android.volley.Response<Response<JSONObject, K>> parseNetworkResponse(NetworkResponse response) {
        VolleyError volleyError;
        try {
            // The charset comes from the Content-Type header; HttpHeaderParser.parseCharset falls
            // back to ISO-8859-1 when the header names none.
            String json = new String(
                    response.data,
                    HttpHeaderParser.parseCharset(response.headers));

            return com.android.volley.Response.success(
                    new Response<>(new JSONObject(json)), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JSONException e) {
            // Bytes that cannot be decoded, or text that is not a JSON object, both become a
            // Volley error with the unexpectedError message, which ApiRequest passes to its error
            // listener.
            volleyError = new VolleyError(AppContext.instance.context.getString(R.string.unexpectedError));
        } catch (Exception e) {
            volleyError = new VolleyError(AppContext.instance.context.getString(R.string.unexpectedError));
        }
        return com.android.volley.Response.error(volleyError);
    }
}

/*
 * Turns a Volley HTTP response into an org.json JSONObject, but first reads the body's integer
 * "status" field with fastjson and lets that value pick the outcome. The body is decoded with the
 * charset named in the response headers, falling back to the request's protocol charset. It is
 * then parsed twice: by fastjson for the status and, on success paths, again by org.json for the
 * object handed to the listener. Statuses 40018 to 40021 become errors whose message is the code,
 * 44444 ends the process, and every other status, 200 and 40017 included, is delivered with cache
 * headers from the response.
 */
package com.melnovio.meow.netproxy.meowdatacfg;

import androidx.annotation.Nullable;

import com.alibaba.fastjson.JSON;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class MeowJsonObjectRequest extends JsonRequest<JSONObject> {

    /**
     * A null body is passed to JsonRequest as a null string; otherwise the object's toString text
     * is sent.
     */
    public MeowJsonObjectRequest(int method, String url, @Nullable JSONObject jsonRequest, Response.Listener<JSONObject> listener, @Nullable Response.ErrorListener errorListener) {
        super(method, url, (jsonRequest == null) ? null : jsonRequest.toString(), listener, errorListener);
    }

    /**
     * Picks the method from the body: null sends GET, any object sends POST.
     */
    public MeowJsonObjectRequest(String url, @Nullable JSONObject jsonRequest, Response.Listener<JSONObject> listener, @Nullable Response.ErrorListener errorListener) {
        this(jsonRequest == null ? Method.GET : Method.POST, url, jsonRequest, listener, errorListener);
    }

    @Override
    public Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            String jsonString = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers, PROTOCOL_CHARSET));
            int status;
            try {
                // A missing "status" key makes getInteger return null, and unboxing it into the
                // int throws inside this try, so that case, like malformed JSON, ends as a
                // VolleyError wrapping the exception.
                status = JSON.parseObject(jsonString).getInteger("status");
            } catch (Exception ex) {
                return Response.error(new VolleyError(ex));
            }
            if(status == 200){
                // A JSONException thrown here, when org.json rejects text that fastjson accepted,
                // is caught below and reported as a ParseError.
                return Response.success(new JSONObject(jsonString), HttpHeaderParser.parseCacheHeaders(response));
            }else if (status == 40017){
                return Response.success(new JSONObject(jsonString), HttpHeaderParser.parseCacheHeaders(response));
            }else if (status == 40018) {
                return Response.error(new VolleyError("40018"));
            }else if (status == 40019) {
                return Response.error(new VolleyError("40019"));
            }else if (status == 40020) {
                return Response.error(new VolleyError("40020"));
            }else if (status == 40021) {
                return Response.error(new VolleyError("40021"));
            }else if (status == 44444) {
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(0);
                return Response.error(new VolleyError("44444"));
            }
            return Response.success(new JSONObject(jsonString), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException je) {
            return Response.error(new ParseError(je));
        }
    }

}

package com.melnovio.meow.netproxy.meowdatacfg;

import androidx.annotation.GuardedBy;
import androidx.annotation.Nullable;

import com.alibaba.fastjson.JSON;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;

/**
 * String request that reads the status from a "meo_status" field, not "status" as the JSON object
 * request does.
 */
public class MeowStringRequest extends Request<String> {

    private final Object mLock = new Object();

    /**
     * The listener that will be notified of responses. Is null if the request has been canceled.
     * This must not be accessed without {@code mLock} held.
     */
    @GuardedBy("mLock")
    @Nullable private Response.Listener<String> mListener;

    /**
     * Creates a new request with the given method.
     *
     * @param method the request {@link Method} to use
     * @param url URL to fetch the string at
     * @param listener Listener to receive the String response
     * @param errorListener Error listener, or null to ignore errors
     */
    public MeowStringRequest(
            int method,
            String url,
            Response.Listener<String> listener,
            @Nullable Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mListener = listener;
    }

    /**
     * Creates a new GET request.
     *
     * @param url URL to fetch the string at
     * @param listener Listener to receive the String response
     * @param errorListener Error listener, or null to ignore errors
     */
    public MeowStringRequest(
            String url, Response.Listener<String> listener, @Nullable Response.ErrorListener errorListener) {
        this(Method.GET, url, listener, errorListener);
    }

    @Override
    public void cancel() {
        super.cancel();
        // The listener is cleared under the lock so a delivery racing with cancel sees either the
        // old listener or null, never a half-set state.
        synchronized (mLock) {
            mListener = null;
        }
    }

    @Override
    public Response<String> parseNetworkResponse(NetworkResponse response) {
        String parsed;
        try {
            parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        } catch (UnsupportedEncodingException e) {
            // An unknown charset falls back to the platform default rather than failing the
            // request.
            parsed = new String(response.data);
        }
        int status;
        try {
            // A body that is not a JSON object, or lacks "meo_status", becomes an error here,
            // since unboxing null throws.
            status = JSON.parseObject(parsed).getInteger("meo_status");
        } catch (Exception ex) {
            return Response.error(new VolleyError(ex));
        }
        if(status == 200){
            return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
        }else if (status == 40017){
            return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
        }else if (status == 40018) {
            return Response.error(new VolleyError("40018"));
        }else if (status == 40019) {
            return Response.error(new VolleyError("40019"));
        }else if (status == 40020) {
            return Response.error(new VolleyError("40020"));
        }else if (status == 40021) {
            return Response.error(new VolleyError("40021"));
        }else if (status == 44444) {
            // Ends the process with no callback; the return below is never reached.
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
            return Response.error(new VolleyError("44444"));
        }
        // Unlisted statuses are treated as success with the raw body.
        return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));

    }

    @Override
    public void deliverResponse(String response) {
        Response.Listener<String> listener;
        synchronized (mLock) {
            // The listener is copied under the lock and called outside it, so a slow callback
            // never blocks cancel.
            listener = mListener;
        }
        if (listener != null) {
            listener.onResponse(response);
        }
    }
}

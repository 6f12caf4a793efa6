/*
 * Keeps one process-wide Volley RequestQueue behind a lazily created singleton and offers ways to
 * put requests on it. addToRequestQueue waits for DeviceIdUtil.runOnFinish to call back before
 * adding, while addToRequestQueueForToken adds at once. Both go through getRequestQueue, which
 * builds the queue from the stored Context on first use. The Context given to the first
 * getInstance call is the one kept, since later calls return the existing instance.
 */
package com.melnovio.meow.netproxy.meowdatacfg;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import unnamed.DeviceIdUtil;
import unnamed.OnFinishCallback;

public class MeowVolleyRequestQueue {
    private RequestQueue requestQueue;
    private static MeowVolleyRequestQueue singleQueue;
    private static Context context;


    private MeowVolleyRequestQueue(Context context) {
        this.context = context;
        requestQueue = getRequestQueue();
    }

    // 获取该类的实例  如果没有则创建一个该类的实例
    public static synchronized MeowVolleyRequestQueue getInstance(Context context) {
        if (singleQueue == null) {
            singleQueue = new MeowVolleyRequestQueue(context);
        }
        return singleQueue;
    }

    public <T> void addToRequestQueue(final Request<T> req) {
        // The request reaches the queue only when the callback's onFinish runs, so it is not sent
        // before that point.
        DeviceIdUtil.runOnFinish(new OnFinishCallback() {
            @Override
            public void onFinish() {
                getRequestQueue().add(req);
            }
        });
    }

    public <T> void addToRequestQueueForToken(final Request<T> req) {
        // Skips the DeviceIdUtil wait, so this request can be sent ahead of requests still waiting
        // in addToRequestQueue.
        getRequestQueue().add(req);
    }

    /**
     * Adds listener to the shared queue until req has finished; it is dropped after the queue has
     * gone through its listeners for req, so listeners do not pile up from request to request.
     */
    public <T> void addRequestFinishedListener(final Request<T> req, final RequestQueue.RequestFinishedListener<T> listener) {
        final RequestQueue queue = getRequestQueue();
        queue.addRequestFinishedListener(new RequestQueue.RequestFinishedListener<T>() {
            @Override
            public void onRequestFinished(Request<T> request) {
                // Every request finishing on this queue is forwarded, not only req, so listener
                // also sees other requests until the removal below has run.
                listener.onRequestFinished(request);
                if (request == req) {
                    final RequestQueue.RequestFinishedListener<T> self = this;
                    // Removal is posted to the main looper rather than done here, because this
                    // call happens while the queue is still walking its listener list.
                    new Handler(Looper.getMainLooper()).post(() -> queue.removeRequestFinishedListener(self));
                }
            }
        });
    }

    public RequestQueue getRequestQueue() {
        // The first call builds the queue from the static context.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context);
        }
        return requestQueue;
    }
}

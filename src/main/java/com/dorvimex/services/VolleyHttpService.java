/*
 * Lazily creates one Volley RequestQueue on the first getInstance call and hands each request to
 * it. getInstance is synchronized, so concurrent first calls can't create two queues.
 */
package com.dorvimex.services;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * One Volley request queue shared by the whole process.
 */
public class VolleyHttpService {

    private static VolleyHttpService instance;
    private final RequestQueue requestQueue;

    private VolleyHttpService(Context context) {
        // Only the application context is kept, so the queue doesn't hold the calling activity
        // alive.
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    public static synchronized VolleyHttpService getInstance(Context context) {
        if (instance == null) {
            instance = new VolleyHttpService(context);
        }
        return instance;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        requestQueue.add(request);
    }
}

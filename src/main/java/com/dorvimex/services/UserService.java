/*
 * Sends user updates to a server as JSON over HTTP PUT through the shared Volley queue. A single
 * instance holds the context and a listener; successful responses go to that listener's
 * updateUserCallback, while failures are only printed.
 */
package com.dorvimex.services;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.JsonRequest;
import com.dorvimex.listener.HttpResponseListener;

import org.json.JSONObject;

public class UserService {

    private static UserService instance;
    private final String TAG = getClass().getName();
    HttpResponseListener listener;
    private Context context;

    private UserService(Context context, HttpResponseListener listener) {
        this.listener = listener;
        this.context = context;
    }

    /**
     * Only the first call's context and listener are kept; arguments passed to later calls are
     * ignored.
     */
    public static synchronized UserService getInstance(Context context, HttpResponseListener listener) {
        if (instance == null) {
            instance = new UserService(context, listener);
        }
        return instance;
    }

    /**
     * The user object is sent as the PUT body to the given url; the request runs asynchronously
     * and this method returns at once.
     */
    public void updateUser(final JSONObject user, String url) {

        JsonRequest<JSONObject> jsonObjectRequest = new JsonObjectRequest(Request.Method.PUT,
                url, user, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                // With no listener the response is only logged.
                if (listener != null) {
                    listener.updateUserCallback(response);
                }
                Log.i("[update user]", "user updated " + user.toString());

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // On error the listener is not called, so callers receive no signal.
                System.out.println("Something went wrong!");
                error.printStackTrace();

            }
        });
        VolleyHttpService.getInstance(context).addToRequestQueue(jsonObjectRequest);
    }

}

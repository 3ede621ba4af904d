/*
 * IntentService that fetches the tip of the day from the server and reports it through a
 * ResultReceiver taken from the intent. The request is sent through the shared Volley queue and
 * awaited on the worker thread. The result bundle always carries a SERVICE tag of 3 and the action
 * type under WORK_DONE.
 */
package com.dorvimex.services.home;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.StringRequest;
import com.dorvimex.model.TipItem;
import com.dorvimex.services.VolleyHttpService;
import com.dorvimex.util.Constants;

import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class TipService extends IntentService {

    private final String TAG = getClass().getName();

    public TipService() {
        super("TipService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        ActionType workToDo = (ActionType) intent.getSerializableExtra("ACTION_TYPE");
        ResultReceiver tipReceiver = intent.getParcelableExtra("tipReceiver");
        // Code 1 means failure; it becomes 0 whenever retrieveTip returns a non-null item.
        int workResultCode = 1;
        Bundle bundle = new Bundle();
        switch (workToDo) {
            case TIP_OF_TODAY:
                TipItem tip = retrieveTip();
                if (tip != null) {
                    workResultCode = 0;
                    bundle.putSerializable("tip", tip);
                }
                break;

        }
        bundle.putInt("SERVICE", 3);
        bundle.putSerializable("WORK_DONE", workToDo);
        tipReceiver.send(workResultCode, bundle);
    }

    private TipItem retrieveTip() {
        TipItem tip = null;
        String url = Constants.SERVER_URL + "/social/tip";

        RequestFuture<String> future = RequestFuture.newFuture();
        final StringRequest stringRequest = new StringRequest(Request.Method.GET, url, future, future);

        // Adding request to volley request queue
        VolleyHttpService.getInstance(this).addToRequestQueue(stringRequest);
        try {
            // Blocks the worker thread until Volley delivers the body or an error.
            String response = future.get();
            if (response != null && response.compareTo("null") != 0) {
                try {
                    JSONObject tipFromServer = new JSONObject(response);
                    // The item is created before any field is read, so a response whose "tip" is
                    // present but "author" is missing returns a TipItem holding only the tip, and
                    // onHandleIntent reports it with code 0.
                    tip = new TipItem();
                    tip.setTip(tipFromServer.getString("tip"));
                    tip.setAuthor(tipFromServer.getString("author"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (InterruptedException ie) {
            Log.e(TAG, "[TipService] Error getting tip of today due to an InterruptedException: " + ie.getMessage());
        } catch (ExecutionException ee) {
            Log.e(TAG, "[TipService] Error getting tip of today due to an ExecutionException: " + ee.getMessage());
        }


        // Null when the request fails, the body is "null", or "tip" is missing.
        return tip;

    }

    public enum ActionType {
        TIP_OF_TODAY
    }

}

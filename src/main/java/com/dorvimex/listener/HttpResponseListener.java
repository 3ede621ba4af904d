/*
 * Callbacks for HTTP results: a video JSON array, a user-update JSON object, a delete flag.
 */
package com.dorvimex.listener;

import org.json.JSONArray;
import org.json.JSONObject;

public interface HttpResponseListener {

    void videosCallback(JSONArray response);

    void updateUserCallback(JSONObject response);

    void videoDelete(Boolean response);
}

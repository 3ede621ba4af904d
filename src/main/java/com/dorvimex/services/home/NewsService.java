/*
 * IntentService that fetches news for a source and reports the list back through a ResultReceiver
 * taken from the intent. Each intent is handled on a worker thread, one at a time, which allows
 * retrieveNews to block on a Volley future. The result bundle always carries a SERVICE tag of 2
 * and the action type under WORK_DONE.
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
import com.dorvimex.model.NewsItem;
import com.dorvimex.services.VolleyHttpService;
import com.dorvimex.util.Constants;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsService extends IntentService {

    private final String TAG = getClass().getName();

    public NewsService() {
        super("NewsService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        ActionType workToDo = (ActionType) intent.getSerializableExtra("ACTION_TYPE");
        ResultReceiver newsReceiver = intent.getParcelableExtra("newsReceiver");
        // Result code 1 means failure; it becomes 0 only when at least one news item was parsed.
        int workResultCode = 1;
        Bundle bundle = new Bundle();
        // Only NEWS_ATP_WORLD_TOUR fetches anything; NEWS_RFET skips the switch and is reported
        // with code 1 and no news.
        switch (workToDo) {
            case NEWS_ATP_WORLD_TOUR:
                String company = intent.getStringExtra("company");
                ArrayList<NewsItem> news = retrieveNews(company);
                if (news.size() > 0) {
                    workResultCode = 0;
                    bundle.putSerializable("news", news);
                }
                break;

        }
        bundle.putInt("SERVICE", 2);
        bundle.putSerializable("WORK_DONE", workToDo);
        newsReceiver.send(workResultCode, bundle);
    }

    private ArrayList<NewsItem> retrieveNews(String company) {
        ArrayList<NewsItem> news = new ArrayList<NewsItem>();
        // For company "atp" the url becomes SERVER_URL + "/social/scrap/atp/20", requesting at
        // most 20 items.
        String url = Constants.SERVER_URL + "/social/scrap/:company/:limit";
        url = url.replace(":company", company);
        url = url.replace(":limit", "20");

        RequestFuture<String> future = RequestFuture.newFuture();
        final StringRequest stringRequest = new StringRequest(Request.Method.GET, url, future, future);

        // Adding request to volley request queue
        VolleyHttpService.getInstance(this).addToRequestQueue(stringRequest);
        try {
            // Blocks until Volley delivers the response or an error; a Volley error surfaces here
            // as an ExecutionException.
            String response = future.get();
            // A body of the literal text "null" is treated as having no news.
            if (response != null && response.compareTo("null") != 0) {
                try {
                    JSONArray newsFromCompany = new JSONArray(response);
                    for (int i = 0; i < newsFromCompany.length(); i++) {
                        // A JSONException partway through keeps the items already added, so a
                        // partial list can still be returned.
                        JSONObject newsResponse = (JSONObject) newsFromCompany.get(i);
                        NewsItem newsItem = new NewsItem(newsResponse.getString("title"), newsResponse.getString("description"), newsResponse.getString("source"));
                        news.add(newsItem);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (InterruptedException ie) {
            Log.e(TAG, "[NewsService] Error getting news from company " + company + " due to an InterruptedException: " + ie.getMessage());
        } catch (ExecutionException ee) {
            Log.e(TAG, "[NewsService] Error getting news from company " + company + " due to an ExecutionException: " + ee.getMessage());
        }


        // Returns an empty list, never null, on any failure.
        return news;

    }

    public enum ActionType {
        NEWS_ATP_WORLD_TOUR,
        NEWS_RFET
    }

}

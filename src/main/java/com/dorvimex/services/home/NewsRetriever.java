/*
 * Starts NewsService for a chosen news source, passing the source name, an action type and the
 * receiver that the service reports its results to. Results arrive asynchronously through that
 * receiver, not as a return value.
 */
package com.dorvimex.services.home;

import android.content.Context;
import android.content.Intent;

import com.dorvimex.util.Constants;

public class NewsRetriever {

    private final String TAG = getClass().getName();
    private Context context;
    private NewsReceiver newsReceiver;

    public NewsRetriever(Context context, NewsReceiver newsReceiver) {
        this.context = context;
        this.newsReceiver = newsReceiver;
    }

    public void getNews(Constants.NewsCompanies newsCompany) {
        Intent extras = new Intent(context, NewsService.class);
        String company = "";
        NewsService.ActionType actionType = null;
        // ATP_WORLD_TOUR maps to "atp" and REFT to "rfet"; any other value leaves company empty
        // and actionType null.
        switch (newsCompany) {
            case ATP_WORLD_TOUR:
                company = "atp";
                actionType = NewsService.ActionType.NEWS_ATP_WORLD_TOUR;
                break;
            case REFT:
                company = "rfet";
                actionType = NewsService.ActionType.NEWS_RFET;
                break;
        }
        extras.putExtra("company", company);
        startActionService(actionType, extras);
    }


    private void startActionService(NewsService.ActionType sendType, Intent extras) {
        extras.putExtra("ACTION_TYPE", sendType);
        // NewsService reads this extra back as a ResultReceiver and sends its result bundle
        // through it.
        extras.putExtra("newsReceiver", newsReceiver);
        context.startService(extras);
    }
}

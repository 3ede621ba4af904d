/*
 * Row holder for the news list: the constructor looks up the three text views once, and the
 * getters hand them out so binding code can fill them without searching the row again.
 */
package com.dorvimex.adapters.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dorvimex.R;

/**
 * Holds the title, text and source views of a news row.
 */
public class NewsViewHolder extends RecyclerView.ViewHolder {

    private TextView newsTitle;
    private TextView newsText;
    private TextView newsSource;

    public NewsViewHolder(View itemView) {
        super(itemView);
        // The ids must exist in the row layout; a missing one leaves its field null.
        newsTitle = (TextView) itemView.findViewById(R.id.newsTitle);
        newsText = (TextView) itemView.findViewById(R.id.newsText);
        newsSource = (TextView) itemView.findViewById(R.id.newsSource);
    }

    public TextView getNewsTitle() {
        return newsTitle;
    }

    public TextView getNewsText() {
        return newsText;
    }

    public TextView getNewsSource() {
        return newsSource;
    }
}

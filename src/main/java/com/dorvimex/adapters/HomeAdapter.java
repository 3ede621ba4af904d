/*
 * Binds a list of NewsItem objects to news_item rows in a RecyclerView, filling in the title, text
 * and source for each position. The adapter keeps the caller's list itself, and addNews appends to
 * that same list and tells the view about the new rows.
 */
package com.dorvimex.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorvimex.R;
import com.dorvimex.adapters.holders.NewsViewHolder;
import com.dorvimex.model.NewsItem;

import java.io.Serializable;
import java.util.List;

public class HomeAdapter extends RecyclerView.Adapter<NewsViewHolder> implements Serializable {

    private final String TAG = getClass().getName();
    private List<NewsItem> news;
    private Context context;

    public HomeAdapter(Context context, List<NewsItem> news) {
        this.context = context;
        this.news = news;
    }

    @Override
    public NewsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.news_item, parent, false);
        return new NewsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(NewsViewHolder holder, int position) {

        holder.getNewsTitle().setText(news.get(position).getTitle());
        holder.getNewsText().setText(news.get(position).getText());
        holder.getNewsSource().setText(news.get(position).getSource());

    }

    @Override
    public int getItemCount() {
        // A null list reads as empty here, but addNews needs a non-null list.
        return news != null ? news.size() : 0;
    }

    public void addNews(List<NewsItem> news) {

        // New rows start at the old end: with 3 items and 2 added, positions 3 and 4 are reported
        // as inserted, then all 5 rows are rebound.
        int start = this.news.size();
        this.news.addAll(news);
        for (int i = 0; i < news.size(); i++) {
            notifyItemInserted(start + i);
        }
        notifyItemRangeChanged(0, getItemCount());
    }
}

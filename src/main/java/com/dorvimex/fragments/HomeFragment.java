package com.dorvimex.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorvimex.R;
import com.dorvimex.adapters.HomeAdapter;
import com.dorvimex.model.NewsItem;
import com.dorvimex.model.TipItem;
import com.dorvimex.services.home.NewsReceiver;
import com.dorvimex.services.home.NewsRetriever;
import com.dorvimex.services.home.TipReceiver;
import com.dorvimex.services.home.TipRetriever;
import com.dorvimex.util.Constants;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the tip of the day and the news list, asked from the server when the fragment is created
 * and applied through processTipServiceReturn and processNewsServiceReturn.
 */
public class HomeFragment extends Fragment {
    private final String TAG = getClass().getName();

    private List<NewsItem> news;

    //views
    private TextView tipText;
    private TextView tipAuthor;
    private RecyclerView recyclerView;
    private HomeAdapter homeAdapter;

    //receivers of the tip and news services
    private TipReceiver tipReceiver;
    private NewsReceiver newsReceiver;

    /**
     * Static constructor.
     * @param tipReceiver receiver of the tip service
     * @param newsReceiver receiver of the news service
     * @return the fragment created
     */
    public static HomeFragment newInstance(TipReceiver tipReceiver, NewsReceiver newsReceiver) {
        HomeFragment fragment = new HomeFragment();
        // onCreate reads both back from the arguments, which a recreated fragment keeps.
        Bundle args = new Bundle();
        args.putParcelable("tipReceiver", tipReceiver);
        args.putParcelable("newsReceiver", newsReceiver);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tipReceiver = getArguments().getParcelable("tipReceiver");
        newsReceiver = getArguments().getParcelable("newsReceiver");
        this.news = new ArrayList<>();

        // Results come back later through the receivers, after onCreateView built the views.
        new TipRetriever(getActivity(), tipReceiver).getTip();
        new NewsRetriever(getActivity(), newsReceiver).getNews(Constants.NewsCompanies.ATP_WORLD_TOUR);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_home, container, false);

        tipText = (TextView) rootView.findViewById(R.id.tipText);
        tipAuthor = (TextView) rootView.findViewById(R.id.tipAuthor);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.newsRV);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        homeAdapter = new HomeAdapter(getActivity(), news);
        recyclerView.setAdapter(homeAdapter);

        return rootView;
    }

    /**
     * Shows the TipItem under "tip" of a TipService result.
     */
    public void processTipServiceReturn(Bundle resultData) {
        TipItem tip = (TipItem) resultData.getSerializable("tip");
        tipText.setText(tip.getTip());
        tipAuthor.setText(tip.getAuthor());
    }

    /**
     * Appends the NewsItem list under "news" of a NewsService result.
     */
    public void processNewsServiceReturn(Bundle resultData) {
        ArrayList<NewsItem> news = (ArrayList<NewsItem>) resultData.getSerializable("news");
        homeAdapter.addNews(news);
    }
}

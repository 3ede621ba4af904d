package com.dorvimex.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorvimex.MainActivity;
import com.dorvimex.R;
import com.dorvimex.adapters.ItemDrawerAdapter;
import com.dorvimex.database.DatabaseController;
import com.dorvimex.model.ItemDrawer;

import java.util.ArrayList;
import java.util.List;

/**
 * Drawer with the signed-in user's name and one row per tab; a row click shows that tab.
 */
public class NavigationDrawerFragment extends Fragment implements ItemDrawerAdapter.ClickListener {

    private static final int[] ICONS = {R.drawable.ic_tab_home, R.drawable.ic_tab_library, R.drawable.ic_tab_profile};

    // Static so that setName can reach it from other screens
    private static TextView userName;

    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);

        userName = (TextView) rootView.findViewById(R.id.drawerUserName);
        userName.setText(DatabaseController.getLoggedUser(getActivity()).getName());

        List<ItemDrawer> items = new ArrayList<>();
        String[] titles = getResources().getStringArray(R.array.tabs);
        for (int i = 0; i < titles.length; i++) {
            items.add(new ItemDrawer(titles[i], ICONS[i]));
        }
        ItemDrawerAdapter adapter = new ItemDrawerAdapter(getActivity(), items);
        adapter.setClickListener(this);
        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.drawerList);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);

        return rootView;
    }

    /**
     * Links the drawer to the toolbar's toggle.
     * @param fragmentId id of this fragment in the activity's layout
     * @param drawerLayout the activity's drawer layout
     * @param toolbar the activity's toolbar
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout, Toolbar toolbar) {
        this.drawerLayout = drawerLayout;
        drawerToggle = new ActionBarDrawerToggle(getActivity(), drawerLayout, toolbar,
                R.string.drawer_open, R.string.drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                drawerToggle.syncState();
            }
        });
    }

    /**
     * Changes the user's name shown in the drawer, if the drawer has been built.
     */
    public static void setName(String name) {
        if (userName != null) {
            userName.setText(name);
        }
    }

    @Override
    public void itemClicked(View view, int position) {
        ((MainActivity) getActivity()).setTab(position);
        drawerLayout.closeDrawers();
    }
}

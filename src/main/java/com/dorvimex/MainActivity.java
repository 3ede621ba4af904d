/*
 * Hosts the signed-in screen: a toolbar, a navigation drawer, and a three-tab pager of home, video
 * library and profile fragments. onCreate creates three result receivers whose callbacks fetch a
 * fragment from the pager adapter by position and pass it the service result. The order of the
 * addFragment calls must therefore match the positions used in those callbacks. onActivityResult
 * routes invitation and barcode-scan results. The back button clears the stored user and the
 * Intercom identity, then restarts at InitialActivity.
 */
package com.dorvimex;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;

import com.ToxicBakery.viewpager.transforms.CubeOutTransformer;
import com.google.android.gms.appinvite.AppInviteInvitation;
import com.google.zxing.integration.android.IntentIntegrator;
import com.dorvimex.adapters.TabsPagerAdapter;
import com.dorvimex.database.DatabaseController;
import com.dorvimex.fragments.HomeFragment;
import com.dorvimex.fragments.NavigationDrawerFragment;
import com.dorvimex.fragments.ProfileFragment;
import com.dorvimex.fragments.VideoLibraryFragment;
import com.dorvimex.model.User;
import com.dorvimex.services.home.NewsReceiver;
import com.dorvimex.services.home.TipReceiver;
import com.dorvimex.services.library.VideoReceiver;

import io.intercom.android.sdk.Intercom;

public class MainActivity extends AppCompatActivity {
    private final String TAG = getClass().getName();
    private Toolbar toolbar;
    private NavigationDrawerFragment drawerFragment;
    private ViewPager mPager;
    private TabLayout mTabs;
    private User user;

    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_main);
        Intent intent = getIntent();
        // The position extra is read, but the next line sets tabPosition to 0, so the pager always
        // opens on the first tab.
        tabPosition = intent.getIntExtra("position", 0);
        tabPosition = 0;
        this.toolbar = (Toolbar) findViewById(R.id.app_bar);
        this.setSupportActionBar(this.toolbar);
        this.getSupportActionBar().setDisplayShowHomeEnabled(true);
        // The stored user is passed to the video library fragment below.
        user = DatabaseController.getLoggedUser(this);

        this.drawerFragment = (NavigationDrawerFragment) this.getSupportFragmentManager().findFragmentById(R.id.fragment_navigation_drawer);
        // The drawer fragment is bound to the drawer layout and the toolbar set as the action bar
        // above.
        this.drawerFragment.setUp(R.id.fragment_navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout), this.toolbar);
        this.mPager = (ViewPager) this.findViewById(R.id.pager);

        this.mTabs = (TabLayout) this.findViewById(R.id.tabs);
        mTabs.setBackgroundColor(getResources().getColor(R.color.primaryColor));
        mTabs.setSelectedTabIndicatorColor(getResources().getColor(R.color.accentColor));

        // Each receiver gets a Handler made here on the main thread, so it is bound to the main
        // looper.
        TipReceiver mTipReceiver = setupServiceTipReceiver();
        NewsReceiver mNewsReceiver = setupServiceNewsReceiver();
        VideoReceiver mVideoReceiver = setupServiceVideoReceiver();

        TabsPagerAdapter adapter = new TabsPagerAdapter(getSupportFragmentManager(), 3);
        // Tab titles come from R.array.tabs, which needs at least three entries for indices 0 to
        // 2.
        String[] array = getResources().getStringArray(R.array.tabs);

        // Order matters: index 0 is the home fragment and index 1 the video library, as the
        // receiver callbacks expect.
        adapter.addFragment(HomeFragment.newInstance(mTipReceiver, mNewsReceiver), array[0]);
        adapter.addFragment(VideoLibraryFragment.newInstance(user, mVideoReceiver), array[1]);
        adapter.addFragment(ProfileFragment.newInstance("",""), array[2]);
        mPager.setAdapter(adapter);
        mPager.setCurrentItem(tabPosition);
        mPager.setPageTransformer(true, new CubeOutTransformer());
        // Called after the adapter is set, so the tabs take their titles from the pager's adapter.
        mTabs.setupWithViewPager(mPager);
    }


    public TipReceiver setupServiceTipReceiver(){
        TipReceiver mTipReceiver = new TipReceiver(new Handler());
        mTipReceiver.setReceiver(new TipReceiver.Receiver() {
            @Override
            public void onReceiveResult(int resultCode, Bundle resultData) {
                switch (resultCode) {
                    case 0: {
                        // Only resultCode 0 with SERVICE 3 reaches the home fragment's tip
                        // handler. getInt returns 0 for a missing key, so such a bundle is
                        // ignored.
                        if(resultData.getInt("SERVICE") == 3) {
                            TabsPagerAdapter adapter = (TabsPagerAdapter) mPager.getAdapter();
                            HomeFragment fragment = (HomeFragment) adapter.getItem(0);
                            fragment.processTipServiceReturn(resultData);
                        }
                    } break;
                    default:
                        break;
                }
            }
        });
        return mTipReceiver;
    }

    public NewsReceiver setupServiceNewsReceiver(){
        NewsReceiver mNewsReceiver = new NewsReceiver(new Handler());
        mNewsReceiver.setReceiver(new NewsReceiver.Receiver() {
            @Override
            public void onReceiveResult(int resultCode, Bundle resultData) {
                switch (resultCode) {
                    case 0: {
                        // Only resultCode 0 with SERVICE 2 reaches the home fragment's news
                        // handler at index 0.
                        if(resultData.getInt("SERVICE") == 2) {
                            TabsPagerAdapter adapter = (TabsPagerAdapter) mPager.getAdapter();
                            HomeFragment fragment = (HomeFragment) adapter.getItem(0);
                            fragment.processNewsServiceReturn(resultData);
                        }
                    }break;
                    default:
                        break;
                }
            }
        });
        return mNewsReceiver;
    }

    public VideoReceiver setupServiceVideoReceiver(){
        VideoReceiver mVideoReceiver = new VideoReceiver(new Handler());
        mVideoReceiver.setReceiver(new VideoReceiver.Receiver() {
            @Override
            public void onReceiveResult(int resultCode, Bundle resultData) {
                switch (resultCode) {
                    case 0: {
                        // Only resultCode 0 with SERVICE 1 reaches the video library fragment at
                        // index 1.
                        if(resultData.getInt("SERVICE") == 1) {
                            TabsPagerAdapter adapter = (TabsPagerAdapter) mPager.getAdapter();
                            VideoLibraryFragment fragment = (VideoLibraryFragment) adapter.getItem(1);
                            fragment.processServiceReturn(resultData);
                        }
                    }break;
                    default:
                        break;
                }
            }
        });
        return mVideoReceiver;
    }

    /**
     * Lets other components switch the visible tab by pager position.
     */
    public void setTab(int position){
        mPager.setCurrentItem(position);
    }

    private int tabPosition;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e(TAG, "On activityResult with requestCode: " + requestCode + " resultCode: " + resultCode);

        switch (requestCode) {
            case 7777:{
                // For request code 7777, the invitation ids are read only when the result is
                // RESULT_OK.
                if (resultCode == RESULT_OK) {
                    AppInviteInvitation.getInvitationIds(resultCode, data);
                }

            } break;
            // Barcode-scan results are forwarded to the fragment the adapter returns for that
            // position, if it is non-null.
            case IntentIntegrator.REQUEST_CODE:{
                TabsPagerAdapter adapter = (TabsPagerAdapter) mPager.getAdapter();
                Fragment fragment = adapter.getItem(3);
                if (fragment != null)
                    fragment.onActivityResult(requestCode, resultCode, data);
            }break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back acts as a sign-out: super is not called, the Intercom identity is reset, and the
        // user with id 1 is deleted so LoginActivity.checkUserDB no longer finds it.
        DatabaseController db = new DatabaseController(this);
        Intercom.client().reset();
        db.delete(1);
        Intent  intent = new Intent(this, InitialActivity.class);
        // NEW_TASK with CLEAR_TASK starts InitialActivity in a fresh task, removing this activity
        // and everything else in the old task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
    }
}

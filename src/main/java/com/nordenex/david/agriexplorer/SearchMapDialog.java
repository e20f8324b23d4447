package com.nordenex.david.agriexplorer;

import android.graphics.Color;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.nordenex.david.fragments.SercheableFarmsList;
import com.nordenex.david.fragments.SercheableMobilesList;
import com.nordenex.david.models.MeasureMobile;
import com.nordenex.david.models.Mobile;
import com.nordenex.david.utilities.Utils;

import java.util.ArrayList;

public class SearchMapDialog extends AppCompatActivity {

    /**
     * The pager adapter that will provide fragments for each of the
     * sections. We use a {@link FragmentPagerAdapter} derivative, which
     * will keep every loaded fragment in memory.
     */
    private SectionsPagerAdapter mSectionsPagerAdapter;

    /**
     * The {@link ViewPager} that will host the section contents.
     */
    private ViewPager mViewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_map_dialog);

        // Create the adapter that will return a fragment for each of the
        // sections of the activity.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(mViewPager);

        // Tabs use a green background, with gray text for unselected tabs and white for the
        // selected tab and indicator.
        tabLayout.setBackgroundColor(Color.parseColor("#009739"));
        tabLayout.setSelectedTabIndicatorColor(Color.WHITE);
        tabLayout.setTabTextColors(Color.parseColor("#686363"), Color.WHITE);
    }

    /**
     * Two tabs: position 0 lists mobiles and position 1 lists farms. getCount must match the cases
     * in getItem and getPageTitle.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {
        private ArrayList<MeasureMobile> measureMobiles;
        private Mobile mobile;
        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
            this.mobile = mobile;
            this.measureMobiles = measureMobiles;
        }

        @Override
        public Fragment getItem(int position) {
            switch (position){
                case 0:
                    // Each tab gets the shared lists as they are when its fragment is first
                    // created.
                    return SercheableMobilesList.newInstance(Utils.aMobiles);
                case 1:
                    return SercheableFarmsList.newInstance(Utils.aFarms);
                default:
                    return null;
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position){
                case 0:
                    return getString(R.string.page_title_mobiles);
                case 1:
                    return getString(R.string.page_title_farms);
                    default:
                        return null;
            }
        }

        @Override
        public int getCount() {
            // Must stay equal to the number of cases handled in getItem, which returns null for
            // any other position.
            return 2;
        }
    }
}

/*
 * Shows one Mobile's details on a two-page tabbed ViewPager: an information page and a route map
 * page. onCreate reads the Mobile from the arguments and loads its measures from the local
 * database, and the inner pager adapter builds both pages from them. Selecting the route page
 * sends two POST requests through GetInfoMobile, using the date range saved in the "Datos"
 * preferences or, if none is saved, the mobile's last date. The route request and the options-menu
 * date dialog both receive the route page reference kept in tab1. onResume may show an update
 * prompt and then calls checks on the hosting Main2Activity.
 */
package com.nordenex.david.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.nordenex.david.agriexplorer.DialogHandler;
import com.nordenex.david.agriexplorer.Main2Activity;
import com.nordenex.david.agriexplorer.R;
import com.nordenex.david.models.MeasureMobile;
import com.nordenex.david.models.Mobile;
import com.nordenex.david.tasks.GetInfoMobile;
import com.nordenex.david.utilities.PeticionPost;
import com.nordenex.david.utilities.Utils;

import java.net.MalformedURLException;
import java.util.ArrayList;

import org.json.JSONException;

public class MobileInfoRouteFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";

    private Mobile mParam1;

    private SectionsPagerAdapter mSectionsPagerAdapter;

    private ViewPager mViewPager;

    private TextView txtDateRoute;
    ArrayList<MeasureMobile> measureMobile;
    private SharedPreferences sp;

    /**
     * This is assigned in SectionsPagerAdapter.instantiateItem(1) and stays null until the route
     * page has been instantiated. Both the route request and the date dialog get this reference.
     */
    private MapFragmentRoute tab1;

    public MobileInfoRouteFragment() {
    }

    /**
     * The Mobile is stored as a Parcelable argument so that the framework can recreate the
     * fragment with the same Mobile; onCreate reads it back.
     */
    public static MobileInfoRouteFragment newInstance(Mobile param1) {
        MobileInfoRouteFragment fragment = new MobileInfoRouteFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_PARAM1, param1);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mParam1, measureMobile and sp are set, and the options menu is enabled, only when
        // arguments exist; onCreateView and chargeRouteData read these fields.
        if (getArguments() != null) {
            mParam1 = getArguments().getParcelable(ARG_PARAM1);

            // The measures are read once, before any view exists, and the same list goes to the
            // adapter for the information page.
            measureMobile = Utils.getDB(getActivity()).getMeasureByMobile(mParam1);
            sp = getActivity().getSharedPreferences("Datos", Context.MODE_PRIVATE);
            setHasOptionsMenu(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_mobile_info_route, container, false);
        // The child fragment manager makes this fragment the owner of the pages, so they are saved
        // and restored along with it.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getChildFragmentManager(), mParam1, measureMobile);

        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) v.findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        txtDateRoute = (TextView) v.findViewById(R.id.lbl_route_date);

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Position 1 is the route page, as defined in getItem. The route is requested
                // again on every selection, unless Utils.isUpdating is set, in which case only a
                // toast is shown.
                if (position == 1) {
                    if (!Utils.isUpdating)
                        chargeRouteData();
                    else
                        Toast.makeText(getActivity(), getString(R.string.updating_proccess), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        TextView title = (TextView) v.findViewById(R.id.title_info_mobile);
        title.setText(mParam1.getMobile_name());

        TabLayout tabLayout = (TabLayout) v.findViewById(R.id.tabs);

        // The tab labels come from the adapter's getPageTitle.
        tabLayout.setupWithViewPager(mViewPager);

        tabLayout.setBackgroundColor(Color.parseColor("#009739"));
        tabLayout.setSelectedTabIndicatorColor(Color.WHITE);
        // Unselected tabs use the grey text and the selected tab uses white.
        tabLayout.setTabTextColors(Color.parseColor("#686363"), Color.WHITE);

        return v;

    }

    @Override
    public void onResume() {
        super.onResume();
        final SharedPreferences settings = getActivity().getSharedPreferences("Datos", Context.MODE_PRIVATE);
        // getBoolean defaults to false, so the dialog appears only when the key exists and holds
        // true.
        if (settings.contains("need_app_update")) {
            if (settings.getBoolean("need_app_update", false)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.title_alert_warning);
                builder.setMessage(R.string.update_app); // Alert message

                builder.setPositiveButton(R.string.continue_button,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {




                                // Continue opens the app rating page.
                                Utils.openAppRating(getActivity());

                                // The flag is cleared so that the prompt does not return on the
                                // next resume; apply writes to storage asynchronously.
                                SharedPreferences.Editor editor = settings.edit();
                                editor.putBoolean("need_app_update", false);
                                editor.apply();


                            }
                        }
                );
                builder.create().show();
            }
        }


        ((Main2Activity) getActivity()).checkLastUpdate();
        ((Main2Activity) getActivity()).checkFCMToken();


    }

    private void chargeRouteData() {
        try {

            String lang = Utils.getLanguage();
            String app_version = Utils.getVersionApp(getActivity());

            // The first request carries only the session, language and app version. The second
            // request adds mobile_id and a date range, and both go to GetInfoMobile together.
            PeticionPost pp = new PeticionPost(Utils.URL_DOMAIN + Utils.PAYCHECK_CONTROLLER);
            // The session id is the value saved under "usr", or an empty string if there is none.
            pp.add("session_id", sp.getString("usr", ""));
            pp.add("lang", lang);
            pp.add("version_app", app_version);

            PeticionPost pp1 = new PeticionPost(Utils.URL_DOMAIN + Utils.MOBILE_INFO);
            pp1.add("session_id", sp.getString("usr", ""));
            pp1.add("mobile_id", mParam1.getMobile_id());
            pp1.add("lang", lang);
            pp1.add("version_app", app_version);


            // An empty or missing dateFrom means no range has been chosen. Both ends then get the
            // mobile's last date, so a single day is requested; for example, a last date of D
            // sends date_from=D and date_to=D. Otherwise both bounds come from the preferences,
            // and the label shows dateTo.
            if (sp.getString("dateFrom", "").equals("")) {
                pp1.add("date_to", mParam1.getLastDate());
                pp1.add("date_from", mParam1.getLastDate());

                txtDateRoute.setText(getString(R.string.lbl_route_date) + " " + mParam1.getLastDate());
            } else {
                pp1.add("date_to", sp.getString("dateTo", ""));
                pp1.add("date_from", sp.getString("dateFrom", ""));

                txtDateRoute.setText(getString(R.string.lbl_route_date) + " " + sp.getString("dateTo", ""));
            }
            // tab1 is whatever instantiateItem last assigned; the date dialog in
            // onOptionsItemSelected uses the same reference.
            new GetInfoMobile(getActivity(), null, tab1).execute(pp, pp1);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_info_mobile, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The date picker receives the same route page reference, tab1, that chargeRouteData
        // passes to its task.
        if (id == R.id.mnuDates) {
            DialogHandler dialogo = new DialogHandler();
            dialogo.mapFragmentRoute = tab1;
            // The dialog is shown through the activity's framework FragmentManager, not through
            // the child or support manager.
            dialogo.show(getActivity().getFragmentManager(), "date_picker");


            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The class is non-static so that it can assign the enclosing fragment's tab1 and read
     * txtDateRoute.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {
        private Mobile mobile;
        private ArrayList<MeasureMobile> measureMobiles;
        public SectionsPagerAdapter(FragmentManager fm, Mobile mobile, ArrayList<MeasureMobile> measureMobiles) {
            super(fm);
            this.mobile = mobile;
            this.measureMobiles = measureMobiles;

        }

        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            Fragment fragment = null;

            switch (position) {
                case 0:

                    fragment = InformationFragment.newInstance(mobile, measureMobiles);
                    break;
                case 1:

                    // FragmentPagerAdapter calls getItem only when the child FragmentManager has
                    // no fragment for the page yet; instantiateItem wires a restored page.
                    MobileInfoRouteFragment.this.tab1 = MapFragmentRoute.newInstance(mobile);

                    // The route page gets this fragment's date TextView.
                    MobileInfoRouteFragment.this.tab1.lblRouteDate = txtDateRoute;
                    fragment = MobileInfoRouteFragment.this.tab1;
                    break;
            }
            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object fragment = super.instantiateItem(container, position);
            // This also runs for pages that the fragment manager restores, where getItem is
            // skipped, so tab1 and its label are wired again here.
            if (position == 1) {
                MobileInfoRouteFragment.this.tab1 = (MapFragmentRoute) fragment;
                MobileInfoRouteFragment.this.tab1.lblRouteDate = txtDateRoute;
            }
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getString(R.string.title_tab_info);
                case 1:
                    return getString(R.string.title_tab_route);
            }
            // getCount limits positions to 0 and 1, so the null title is not reached through the
            // pager.
            return null;
        }

        @Override
        public int getCount() {
            // Show 2 total pages.
            return 2;
        }

    }
}

/*
 * Lists the mobiles held in the static Utils.aMobiles and, when one is tapped, replaces the
 * content with a MobileInfoRouteFragment for it. onResume and the local-broadcast receiver run the
 * same refresh: load icons, choose mobiles and placemarks from the database according to
 * Utils.placemark_type, index the placemarks by mobile id in Utils.mPlacemarks, rebuild the list
 * adapter, and scroll once to Utils.mobile_to_center. The receiver is registered in onResume and
 * unregistered in onPause, so broadcasts are handled only while the fragment is resumed.
 */
package com.nordenex.david.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.nordenex.david.adapters.MobilesListAdapter;
import com.nordenex.david.agriexplorer.Main2Activity;
import com.nordenex.david.agriexplorer.R;
import com.nordenex.david.agriexplorer.SearchDialog;
import com.nordenex.david.agriexplorer.SplashScreenActivity;
import com.nordenex.david.database.DataBase;
import com.nordenex.david.models.Mobile;
import com.nordenex.david.models.Placemark;
import com.nordenex.david.tasks.GetPlacemarksTask2;
import com.nordenex.david.utilities.Utils;

public class MobilesFragment extends Fragment implements GetPlacemarksTask2.LoadingTaskFinishedListener, AdapterView.OnItemClickListener {

	private ListView mobile_list;

	private IntentFilter filter;
	private MyRequestReceiverMobiles receiver;

	private LocalBroadcastManager localBroadcastManager;

	private TextView empty;

	private SharedPreferences sp;



	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.mobiles_fragment, container, false);
		empty = (TextView) view.findViewById(R.id.empty_data);

		sp = getActivity().getSharedPreferences("Datos", Context.MODE_PRIVATE);

		setHasOptionsMenu(true);
		
		return view;
	}

	/**
	 * Called when GetPlacemarksTask2 finishes; it redraws the existing adapter, so onResume must
	 * already have set mobile_list and its adapter.
	 */
	@Override
	public void onTaskFinished(MenuItem refresh) {

		((MobilesListAdapter) mobile_list.getAdapter()).notifyDataSetChanged();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, final View view, int position,

							final long id) {


		// position indexes Utils.aMobiles directly. This matches the list rows because the adapter
		// is built from that same list.
		Mobile mobile = Utils.aMobiles.get(position);
		MobileInfoRouteFragment frag = new MobileInfoRouteFragment();
		frag = MobileInfoRouteFragment.newInstance(mobile);
		
		FragmentTransaction transaction;
		transaction = getFragmentManager().beginTransaction();
		// No addToBackStack is called, so the replaced list is not kept on the back stack.
		transaction.replace(R.id.content_frame, frag);
		transaction.commit();



	}
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Inflate the menu; this adds items to the action bar if it is present.
		inflater.inflate(R.menu.menu_map, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		
		// Search runs as a separate SearchDialog activity.
		if (id == R.id.action_search) {
			startActivity(new Intent(getActivity(), SearchDialog.class));
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();

		final SharedPreferences settings = getActivity().getSharedPreferences("Datos", Context.MODE_PRIVATE);
		// The same update prompt as in MobileInfoRouteFragment: it appears only when the flag is
		// present and true, and Continue clears it.
		if (settings.contains("need_app_update")) {
			if (settings.getBoolean("need_app_update", false)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(R.string.title_alert_warning);
				builder.setMessage(R.string.update_app); // Alert message

				builder.setPositiveButton(R.string.continue_button,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {


								Utils.openAppRating(getActivity());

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



		//registrando el filtro para el broadcast
		localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
		// A new receiver is registered on each resume; onPause unregisters it, so no more than one
		// is registered at a time.
		filter = new IntentFilter(MyRequestReceiverMobiles.PROCESS_RESPONSE);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		receiver = new MyRequestReceiverMobiles();
		localBroadcastManager.registerReceiver(receiver, filter);
		
		
		// The list is looked up in the activity's view hierarchy rather than in this fragment's
		// own view.
		mobile_list = (ListView) getActivity().findViewById(R.id.list_mobiles);
		mobile_list.setOnItemClickListener(this);
		
		// last_status is taken from placemark_type only the first time, while it is still null.
		if (Utils.last_status == null)
			Utils.last_status = Utils.placemark_type;
		
		Utils.mIcons = Utils.getDB(getActivity()).getAllIcons();
		
		// When the flag is set, it is cleared, the activity is finished and the splash screen is
		// started; the rest of this method still runs.
		if (Utils.isUpdatingDb) {
			Utils.isUpdatingDb = false;
			getActivity().finish();
			Intent i = new Intent(getActivity(), SplashScreenActivity.class);
			getActivity().startActivity(i);
		}
			
		
		// These two modes load every placemark and mobile. A type that starts with a digit is
		// parsed as a number and filters both lists; for example, "3" calls getMobilesByMeasure(3)
		// and getPlacemarksByStatus(3). Any other value leaves the lists as they were.
		if (Utils.placemark_type.equals("color_status")
				|| Utils.placemark_type.equals("color_pseudostatus")) {

			Utils.aPlacemarks = Utils.getDB(getActivity()).getAllPlacemarks();
			Utils.aMobiles = Utils.getDB(getActivity()).getAllMobiles();
		}
		
		if (Character.isDigit(Utils.placemark_type.charAt(0))) {
			Utils.aMobiles = Utils.getDB(getActivity()).getMobilesByMeasure(Integer.parseInt(Utils.placemark_type));
			Utils.aPlacemarks = Utils.getDB(getActivity()).getPlacemarksByStatus(Integer.parseInt(Utils.placemark_type));
		}

		
		// A later placemark with the same mobile id overwrites the earlier one. The map is not
		// cleared, so entries from earlier loads remain.
		for (Placemark p : Utils.aPlacemarks) 
			Utils.mPlacemarks.put(p.getMobile_id(), p);
		
		// The list is shown only when there are more than one mobile; with exactly one mobile or
		// none, the empty text is shown instead.
		if (Utils.aMobiles.size() > 1) {
			mobile_list.setVisibility(View.VISIBLE);
			mobile_list.setAdapter(new MobilesListAdapter(getActivity(), Utils.aMobiles, false, false));
			empty.setVisibility(View.INVISIBLE);
		}
		else {
			empty.setVisibility(View.VISIBLE);
			mobile_list.setVisibility(View.INVISIBLE);
		}

		// The first mobile whose name equals that of mobile_to_center is selected.
		// mobile_to_center is cleared on both branches, so the centering happens only once.
		if (Utils.mobile_to_center != null && Utils.aMobiles.size() > 0) {
			for (int i = 0; i < Utils.aMobiles.size(); i++)
				if (Utils.aMobiles.get(i).getMobile_name().equals(Utils.mobile_to_center.getMobile_name())) {
					mobile_list.setSelection(i);
					break;
				}
			Utils.mobile_to_center = null;
		}
		else {
			Utils.mobile_to_center = null;
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// This pairs with the registration in onResume.
		localBroadcastManager.unregisterReceiver(receiver);
	}

	/**
	 * The class is non-static so that it can update the fragment's mobile_list and empty views.
	 */
	public class MyRequestReceiverMobiles extends BroadcastReceiver {

		public static final String PROCESS_RESPONSE = "com.nordenex.david.intent.action.PROCESS_RESPONSE";
	    Activity activity;
	    DataBase helper;

	    /**
	     * The activity and the database helper are captured when the receiver is constructed,
	     * which is in onResume.
	     */
	    public MyRequestReceiverMobiles() {
	        activity = getActivity();
	        helper = Utils.getDB(activity);
	    }

	    @Override
	    public void onReceive(Context context, Intent intent) {


			mobile_list = (ListView) activity.findViewById(R.id.list_mobiles);

			// The broadcast is ignored when the activity's current layout has no list_mobiles
			// view.
			if (mobile_list == null)
				return;

			mobile_list.setOnItemClickListener(MobilesFragment.this);

			if (Utils.last_status == null)
				Utils.last_status = Utils.placemark_type;

			Utils.mIcons = helper.getAllIcons();

			if (Utils.isUpdatingDb) {
				Utils.isUpdatingDb = false;
				getActivity().finish();
				Intent i = new Intent(getActivity(), SplashScreenActivity.class);
				getActivity().startActivity(i);
			}

			if (Utils.placemark_type.equals("color_status")
					|| Utils.placemark_type.equals("color_pseudostatus")) {

				Utils.aPlacemarks = Utils.getDB(getActivity()).getAllPlacemarks();
				Utils.aMobiles = helper.getAllMobiles();
			}

			if (Character.isDigit(Utils.placemark_type.charAt(0))) {
				Utils.aMobiles = helper.getMobilesByMeasure(Integer.parseInt(Utils.placemark_type));
				Utils.aPlacemarks = Utils.getDB(getActivity()).getPlacemarksByStatus(Integer.parseInt(Utils.placemark_type));
			}


			for (Placemark p : Utils.aPlacemarks)
				Utils.mPlacemarks.put(p.getMobile_id(), p);

			if (Utils.aMobiles.size() > 1) {
				mobile_list.setVisibility(View.VISIBLE);
				mobile_list.setAdapter(new MobilesListAdapter(getActivity(), Utils.aMobiles, false, false));
				((MobilesListAdapter) mobile_list.getAdapter()).notifyDataSetChanged();
				empty.setVisibility(View.INVISIBLE);
			} else {
				empty.setVisibility(View.VISIBLE);
				mobile_list.setVisibility(View.INVISIBLE);
			}

			// Unlike in onResume, the size is not checked here; with an empty list the loop does
			// nothing and the target is still cleared.
			if (Utils.mobile_to_center != null) {
				for (int i = 0; i < Utils.aMobiles.size(); i++)
					if (Utils.aMobiles.get(i).getMobile_name().equals(Utils.mobile_to_center.getMobile_name())) {
						mobile_list.setSelection(i);
						break;
					}

				Utils.mobile_to_center = null;
			}

		}
	}
}

/*
 * Presents a searchable list of Mobile objects and passes the one the user taps through shared
 * static fields before closing the host activity. newInstance packs the list into the fragment
 * arguments as parcelables, onCreate unpacks it into mParam1, and onCreateView builds a working
 * copy for the adapter to display. Each edit of the search field rebuilds that copy from mParam1,
 * keeping names that match the typed text as a case-insensitive prefix. A tap stores the chosen
 * Mobile in Utils.mobile_to_center, clears Utils.farm_to_center and finishes the activity, which
 * leaves the selection in Utils for other code to read.
 */
package com.nordenex.david.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.nordenex.david.adapters.MobilesListAdapter;
import com.nordenex.david.agriexplorer.R;
import com.nordenex.david.models.Mobile;
import com.nordenex.david.utilities.Utils;

import java.util.ArrayList;
import java.util.Locale;

public class SercheableMobilesList extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private ArrayList<Mobile> mParam1;
    private OnFragmentInteractionListener mListener;
    public SercheableMobilesList() {
        // Required empty public constructor
    }
    /**
     * onCreateView passes mParam1 to the ArrayList copy constructor, so this argument must be
     * present and non-null before the view is created.
     */
    public static SercheableMobilesList newInstance(ArrayList<Mobile> param1) {
        SercheableMobilesList fragment = new SercheableMobilesList();
        Bundle args = new Bundle();
        args.putParcelableArrayList(ARG_PARAM1, param1);
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getParcelableArrayList(ARG_PARAM1);
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_sercheable_mobile_list, container,false);
        // Working list handed to the adapter. It is cleared and refilled in place on each search,
        // while mParam1 stays the full source for every search.
        final ArrayList<Mobile> filteredItems = new ArrayList<>(mParam1);
        final EditText editText = (EditText)view.findViewById(R.id.search_field);
        final ListView filteredList = (ListView)view.findViewById(R.id.selection_list);
        final MobilesListAdapter itemsAdapter = new MobilesListAdapter(getActivity(),filteredItems,true,true);
        filteredList.setAdapter(itemsAdapter);
        editText.addTextChangedListener(new TextWatcher() {
            String value;
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }
            @Override
            public void afterTextChanged(Editable editable) {
                // The emptiness test below uses the untrimmed text. Input of only spaces therefore
                // takes the filter branch with filterText "", and because every name starts with
                // "", all items are kept.
                value =  editable.toString().trim();
                String filterText = value.toLowerCase(Locale.getDefault());
                filteredItems.clear();
                if (editable.length() > 0) {
                    for(Mobile mobil : mParam1) {
                        if (mobil.getMobile_name().toLowerCase(Locale.getDefault()).startsWith(filterText)) {
                            filteredItems.add(mobil);
                        }
                    }
                } else {
                    filteredItems.addAll(mParam1);
                }
                itemsAdapter.notifyDataSetChanged();
            }
        });
        filteredList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
                Mobile mobil = (Mobile)itemsAdapter.getItem(i);
                if(Utils.mobile_to_center!=null) {
                    Utils.mobile_to_center = null;
                }
                Utils.mobile_to_center = mobil;
                Utils.farm_to_center = null;
                // resetea el valor de camera position
                if(mobil.getMobile_id()==null) {
                    // A Mobile without an id clears the saved map camera position; a Mobile with
                    // an id leaves it unchanged.
                    MapMainFragment.cameraPosition = null;
                }
                // setText fires the text watcher above, which refilters the list to names that
                // start with this Mobile's toString text.
                editText.setText(mobil.toString());
                getActivity().finish();
            }
        });
        return view;
    }
    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}

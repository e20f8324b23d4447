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

import com.nordenex.david.adapters.FarmsListAdapter;
import com.nordenex.david.agriexplorer.R;
import com.nordenex.david.models.Farm;
import com.nordenex.david.utilities.Utils;

import java.util.ArrayList;
import java.util.Locale;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link SercheableFarmsList.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link SercheableFarmsList#newInstance} factory method to
 * create an instance of this fragment.
 */
public class SercheableFarmsList extends Fragment {
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";

    /**
     * Full farm list from the arguments. It is never modified; filtering works on a separate copy.
     */
    private ArrayList<Farm> mParam1;


    private OnFragmentInteractionListener mListener;

    public SercheableFarmsList() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @return A new instance of fragment SercheableFarmsList.
     */
    public static SercheableFarmsList newInstance(ArrayList<Farm> param1) {
        SercheableFarmsList fragment = new SercheableFarmsList();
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_sercheable_mobile_list, container, false);

        // A copy, so clearing it while filtering leaves mParam1 intact. The adapter holds this
        // same list, so changes must go to it and be followed by notifyDataSetChanged. mParam1
        // must be non-null here, which only newInstance guarantees.
        final ArrayList<Farm> viewItems = new ArrayList<>(mParam1);


        final EditText editText = (EditText) v.findViewById(R.id.search_field);
        ListView selectionList = (ListView) v.findViewById(R.id.selection_list);

        // setup search functionnality
        final FarmsListAdapter itemsAdapter = new FarmsListAdapter(getActivity(), viewItems);
        selectionList.setAdapter(itemsAdapter);

        editText.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {

                // Case-insensitive prefix match on the trimmed text: "  sa" matches "Santa Rosa"
                // but not "Casa". Input of spaces only becomes "" and matches every farm.
                String text = s.toString().trim().toLowerCase(Locale.getDefault());
                viewItems.clear();

                if (s.length() > 0) {
                    for (Farm m : mParam1) {
                        if (m.getName().toLowerCase(Locale.getDefault()).startsWith(text)) {
                            viewItems.add(m);
                        }
                    }

                } else
                    viewItems.addAll(mParam1);


                itemsAdapter.notifyDataSetChanged();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });

        selectionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                // The item is read from the adapter, so the position refers to the filtered list
                // actually shown.
                Farm p = (Farm) itemsAdapter.getItem(position);

                // Clears any mobile target so only the farm is centred.
                if (Utils.mobile_to_center != null)
                    Utils.mobile_to_center = null;

                Utils.farm_to_center = p;
                // setText fires the watcher above, which refilters the list before the activity
                // closes.
                editText.setText(p.toString()); // put text into autocomplete

                // The caller is expected to read Utils.farm_to_center once this activity has
                // finished.
                getActivity().finish(); // close the Search Dialog
            }
        });


        return v;
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }



    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

}

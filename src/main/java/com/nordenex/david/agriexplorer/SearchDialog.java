/*
 * Lets the user pick a mobile from Utils.aMobiles: the list narrows as the search text changes,
 * and tapping an entry stores it in Utils.mobile_to_center and closes the screen.
 */
package com.nordenex.david.agriexplorer;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;

import com.nordenex.david.adapters.MobilesListAdapter;
import com.nordenex.david.models.Mobile;
import com.nordenex.david.utilities.Utils;

import java.util.ArrayList;
import java.util.Locale;

public class SearchDialog  extends Activity {

    private AutoCompleteTextView txtSearch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_sercheable_mobile_list);

        // A copy, so clearing and refilling it for the adapter never changes Utils.aMobiles.
        final ArrayList<Mobile> itemsList = new ArrayList<>(Utils.aMobiles);
        final EditText editText = (EditText) findViewById(R.id.search_field);
        final ListView list = (ListView) findViewById(R.id.selection_list);

        final MobilesListAdapter itemsAdapter = new MobilesListAdapter(this, itemsList, true, false);

        list.setAdapter(itemsAdapter);

        editText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {

                // Matching is a case-insensitive prefix test on the mobile name in the default
                // locale.
                String filterText = s.toString().trim().toLowerCase(Locale.getDefault());

                itemsList.clear();
                // The length check uses the untrimmed text, so input of only spaces gives an empty
                // trimmed filter that every name starts with, and all mobiles stay listed.
                if (s.length() > 0) {
                    for (Mobile item : Utils.aMobiles)
                    {
                        if (item.getMobile_name().toLowerCase(Locale.getDefault()).startsWith(filterText)) {
                            itemsList.add(item);
                        }

                    }
                } else {
                    itemsList.addAll(Utils.aMobiles);
                }

                itemsAdapter.notifyDataSetChanged();

            }
        });

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                // The position indexes the filtered list, so the mobile is read from the adapter
                // rather than from Utils.aMobiles.
                final Mobile item = (Mobile) itemsAdapter.getItem(position);
                if(Utils.mobile_to_center != null){
                    Utils.mobile_to_center = null;
                }
                // The choice is passed on through the static field rather than an activity result.
                Utils.mobile_to_center = item;
                editText.setText(item.toString());
                finish();
            }

        });
    }
}

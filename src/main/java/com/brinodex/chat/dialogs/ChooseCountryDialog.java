/*
 * Shows the country list in an untitled dialog and, on a tap, returns the chosen country's code to
 * the fragment set as its target. The result goes straight to that fragment's onActivityResult
 * under EXTRA_CHOSEN_COUNTRY, with RESULT_OK and the caller's request code, so setTargetFragment
 * must be called before the dialog is shown.
 */
package com.brinodex.chat.dialogs;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.brinodex.chat.BitTorrentChatApplication;
import com.brinodex.chat.R;
import com.brinodex.chat.adapters.CountryChooserAdapter;
import com.brinodex.chat.util.CountriesUtil;

public class ChooseCountryDialog extends DialogFragment implements AdapterView.OnItemClickListener {
    public static final String EXTRA_CHOSEN_COUNTRY = "chosenCountry";

    public ChooseCountryDialog() { }

    public static ChooseCountryDialog newInstance() {
        return new ChooseCountryDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_country_chooser, container, false);
        ListView list = (ListView) view.findViewById(R.id.list);
        list.setAdapter(new CountryChooserAdapter());
        list.setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The dialog is dismissed first, so it closes even when no target is set and no result can
        // be delivered.
        dismiss();
        Fragment targetFragment = getTargetFragment();
        if (targetFragment == null) {
            BitTorrentChatApplication.err(getClass().getSimpleName(), "Target fragment not set, cannot return result");
        }
        else {
            Intent intent = new Intent();
            // Position i is looked up in CountriesUtil with the same index the adapter used to
            // draw the row, so the returned code matches the tapped country as long as both read
            // the same order.
            intent.putExtra(EXTRA_CHOSEN_COUNTRY,
                    CountriesUtil.getCountryInfo(i).getCountryCode());
            targetFragment.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
        }
    }
}

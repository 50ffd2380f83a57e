// Stand-in for com.countrypicker.CountryPicker (AndroidCountryPicker): a dialog listing the platform's countries.
package com.countrypicker;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class CountryPicker extends DialogFragment {

    private CountryPickerListener listener;

    /**
     * Creates a picker whose dialog shows the given title.
     */
    public static CountryPicker newInstance(String dialogTitle) {
        CountryPicker picker = new CountryPicker();
        Bundle bundle = new Bundle();
        bundle.putString("dialogTitle", dialogTitle);
        picker.setArguments(bundle);
        return picker;
    }

    public void setListener(CountryPickerListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getDialog() != null && getArguments() != null) {
            getDialog().setTitle(getArguments().getString("dialogTitle"));
        }
        // Every ISO 3166 country the platform knows, by display name in the current locale.
        final List<String[]> countries = new ArrayList<String[]>();
        for (String code : Locale.getISOCountries()) {
            countries.add(new String[]{new Locale("", code).getDisplayCountry(), code});
        }
        final Collator collator = Collator.getInstance();
        Collections.sort(countries, (first, second) -> collator.compare(first[0], second[0]));
        List<String> names = new ArrayList<String>();
        for (String[] country : countries) {
            names.add(country[0]);
        }

        // Only a plain list is shown here, while the library's picker also has a search field that
        // filters the countries as the user types.
        ListView listView = new ListView(getActivity());
        listView.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null) {
                    String[] country = countries.get(position);
                    listener.onSelectCountry(country[0], country[1]);
                }
            }
        });
        return listView;
    }
}

/*
 * Builds a plain list from the station title resources plus one e-mail entry, and opens whichever
 * entry is tapped. List positions tie the arrays together by index: position i shows TITLES[i] and
 * opens STATIONS[i], and the single extra position after them starts the e-mail intent.
 */
package com.mivorio.dev130378.app326599;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The start: lists the stations and the e-mail item, and opens the one tapped.
 * Stations are opened by class name.
 */
public class HomeActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    /**
     * STATIONS and TITLES must stay the same length and in the same order. With 18 of each,
     * positions 0 to 17 are stations and position 18 is the e-mail entry.
     */
    private static final String[] STATIONS = { "Radio52880", "Radio52882", "Radio52883", "Radio52884",
            "Radio52885", "Radio52886", "Radio52887", "Radio52888", "Radio52889", "Radio52890", "Radio52891",
            "Radio52893", "Radio52894", "Radio52895", "Radio52896", "Radio52897", "Radio52898", "Radio52899" };

    private static final int[] TITLES = { R.string.Radio52880_activity_title, R.string.Radio52882_activity_title,
            R.string.Radio52883_activity_title, R.string.Radio52884_activity_title,
            R.string.Radio52885_activity_title, R.string.Radio52886_activity_title,
            R.string.Radio52887_activity_title, R.string.Radio52888_activity_title,
            R.string.Radio52889_activity_title, R.string.Radio52890_activity_title,
            R.string.Radio52891_activity_title, R.string.Radio52893_activity_title,
            R.string.Radio52894_activity_title, R.string.Radio52895_activity_title,
            R.string.Radio52896_activity_title, R.string.Radio52897_activity_title,
            R.string.Radio52898_activity_title, R.string.Radio52899_activity_title };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One slot past the titles holds the e-mail item, so 18 titles give 19 entries and the
        // e-mail item sits at index 18.
        String[] entries = new String[TITLES.length + 1];
        for (int i = 0; i < TITLES.length; i++) {
            entries[i] = getString(TITLES[i]);
        }
        entries[TITLES.length] = getString(R.string.Email11165_title);
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, entries));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Comparing against STATIONS.length finds the e-mail entry only because it equals
        // TITLES.length.
        if (position == STATIONS.length) {
            new Email11165().runIntent(this);
        } else {
            // Joins the application package name and the station name, such as ".Radio52880", into
            // the class name; a name with no declared activity makes startActivity throw.
            startActivity(new Intent().setClassName(this, getPackageName() + "." + STATIONS[position]));
        }
    }
}

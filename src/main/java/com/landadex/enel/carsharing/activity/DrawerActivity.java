/*
 * Hosts the map fragment inside a drawer layout and fills the drawer with two fixed entries, new
 * booking and rental detail. The map is added only on first creation, tagged "map", and takes the
 * launch intent's extras as its arguments. Back first closes an open drawer. Otherwise it goes to
 * the map when that fragment is BackNavigable, and only then falls back to the default.
 */
package com.landadex.enel.carsharing.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.landadex.enel.carsharing.R;
import com.landadex.enel.carsharing.fragments.CarMapFragment;

/**
 * The main screen: the map (CarMapFragment), which also gets Back, and a drawer that opens a new
 * booking or the current rental's detail.
 */
public class DrawerActivity extends BaseActivity {
    private DrawerLayout drawerLayout;

    @Override
    protected String getScreenName() {
        return "drawer";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drawer);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Skipped on recreation, because the fragment manager restores the existing map and a
        // second one would be stacked over it.
        if (savedInstanceState == null) {
            // The map's options menu is the app's menu.
            CarMapFragment map = new CarMapFragment();
            map.setHasOptionsMenu(true);
            map.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().replace(R.id.drawer_content, map, "map").commit();
        }

        ListView entries = (ListView) findViewById(R.id.drawer_list);
        // Entry order matters: the click listener sends position 0 to the booking screen and any
        // other position to the rental detail.
        entries.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new String[] {
                getString(R.string.core_drawer_new_booking), getString(R.string.core_drawer_rental_detail)}));
        entries.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                drawerLayout.closeDrawer(GravityCompat.START);
                if (position == 0) {
                    startActivity(new Intent(DrawerActivity.this, CreateBookingActivity.class));
                } else {
                    // The detail screen needs extras; it opens on the vehicle tab.
                    Intent detail = new Intent(DrawerActivity.this, DettaglioNoleggioActivity.class);
                    detail.putExtra("SCHEDA", 0);
                    // With no vehicle in the app state, the extra is left out and only the tab
                    // index is sent.
                    if (appState.getVehicle() != null)
                        detail.putExtra("VEICOLO", appState.getVehicle());
                    startActivity(detail);
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Looked up by the tag given when the map was added, so it is found after a recreation
        // too.
        Fragment map = getSupportFragmentManager().findFragmentByTag("map");
        if (drawerLayout.isDrawerOpen(GravityCompat.START))
            drawerLayout.closeDrawer(GravityCompat.START);
        else if (map instanceof BackNavigable)
            ((BackNavigable) map).onBackPressed();
        else
            super.onBackPressed();
    }
}

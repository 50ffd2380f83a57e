/*
 * Shows the current rental in two tabs, vehicle info and price, and keeps them updated by polling
 * the rental detail while the screen is in the foreground. Session state at creation decides each
 * tab's fragment type and whether the bottom button is drop-off or pick-up. onResume builds a
 * Poller that runs RentalDetailTask at once; VehicleDetailReceiver passes each response to
 * onVehicleUpdated, which feeds both fragments, and when a request finishes it schedules the next
 * run, until onPause stops the poller.
 */
package com.landadex.enel.carsharing.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;

import com.astuetz.PagerSlidingTabStrip;
import com.landadex.enel.carsharing.AlertHelper;
import com.landadex.enel.carsharing.AppState;
import com.landadex.enel.carsharing.Poller;
import com.landadex.enel.carsharing.R;
import com.landadex.enel.carsharing.RentalDetailResponse;
import com.landadex.enel.carsharing.fragments.DropOffFragment;
import com.landadex.enel.carsharing.fragments.PickUpFragment;
import com.landadex.enel.carsharing.fragments.PickupPriceFragment;
import com.landadex.enel.carsharing.fragments.PrePickupInfoFragment;
import com.landadex.enel.carsharing.fragments.PriceFragment;
import com.landadex.enel.carsharing.fragments.RentalInfoFragment;
import com.landadex.enel.carsharing.fragments.StandardPriceFragment;
import com.landadex.enel.carsharing.fragments.VehicleInfoFragment;
import com.landadex.enel.carsharing.model.Veicolo;
import com.landadex.enel.carsharing.service.ActionReceiver;
import com.landadex.enel.carsharing.task.RentalDetailTask;
import com.landadex.enel.carsharing.util.Logger;

public class DettaglioNoleggioActivity extends BaseDetailActivity {

    /**
     * Created fresh in each onResume and stopped in onPause; VehicleDetailReceiver.onFinished
     * schedules its next run.
     */
    private Poller pollScheduler;

    private PriceFragment priceFragment;
    private VehicleInfoFragment infoFragment;
    private TabsPagerAdapter pagerAdapter;
    private ViewPager pager;
    private PagerSlidingTabStrip tabStrip;
    private DropOffFragment dropOffButtonFragment;
    private PickUpFragment pickUpButtonFragment;
    private Veicolo vehicle;
    private AlertHelper progressHelper;
    private AppState.RentalStatus rentalStatus;
    private AppState session;

    /**
     * One receiver for the activity's whole lifetime: every poll uses its pending intent, and only
     * onDestroy unregisters it.
     */
    VehicleDetailReceiver detailReceiver = new VehicleDetailReceiver();
    /**
     * Set true in onCreate and cleared only in onError, so only the first error shows a dialog and
     * later ones are silent.
     */
    private boolean firstLoad;

    @Override
    protected String getScreenName() {
        return "carCard";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_dettaglio_noleggio);
        Bundle bundle = getIntent().getExtras();

        // The extras bundle itself must be present; the vehicle is optional and is replaced by
        // each poll response.
        if (bundle.containsKey("VEICOLO")) {
            vehicle = (Veicolo) bundle.getSerializable("VEICOLO");
        } else {
            vehicle = null;
        }

        session = AppState.getInstance(getApplicationContext());
        rentalStatus = session.getRentalStatus();
        // Fragment types are chosen once from the session state at creation and are not swapped if
        // that state changes later.
        infoFragment = createInfoFragment();
        priceFragment = createPriceFragment();

        tabStrip = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        pager = (ViewPager) findViewById(R.id.pager);
        pagerAdapter = new TabsPagerAdapter(getSupportFragmentManager());

        pager.setAdapter(pagerAdapter);
        tabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // SCHEDA picks the starting tab, 0 for info and 1 for price, set before the strip is
        // attached so it opens on that tab.
        if (bundle.containsKey("SCHEDA")) {
            pager.setCurrentItem(bundle.getInt("SCHEDA"));
        }

        tabStrip.setViewPager(pager);

        dropOffButtonFragment = DropOffFragment.newInstance("carCard");
        pickUpButtonFragment = PickUpFragment.newInstance("carCard");

        showActionButton();

        firstLoad = true;
    }

    private PriceFragment createPriceFragment() {
        return (session.isPickup()) ? new PickupPriceFragment() : new StandardPriceFragment() ;
    }

    private VehicleInfoFragment createInfoFragment() {

        return (session.isPrePickup()) ? new PrePickupInfoFragment() : new RentalInfoFragment() ;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A stopped poller runs nothing again, so each resume polls with a new one.
        pollScheduler = new Poller(() -> new RentalDetailTask(detailReceiver.getPendingIntent(this), this, session.getRentalId()).doExecute());
        // A delay of 0 runs the first poll at once; later runs are scheduled from the receiver.
        pollScheduler.schedule(0);
    }


    @Override
    public void onDestroy() {
        if (detailReceiver != null) {
            detailReceiver.unregister(this);
        }

        super.onDestroy();
    }

    /**
     * onResume restarts polling.
     */
    @Override
    public void onPause() {
        super.onPause();
        stopPolling();
    }

    private void stopPolling() {
        Logger.debug("CarSharing", "stopPoll");
        // pollScheduler is set in onResume, which always runs before onPause.
        pollScheduler.stop();
    }

    private void showActionButton() {

        // Drop-off appears only for an active rental that is past pre-pickup; every other case,
        // including no active rental, gets the pick-up button.
        if (!session.isPrePickup() && session.hasActiveRental()) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.dropOffButtonFragment_ll, dropOffButtonFragment, "dropOffButtonFragment");
            fragmentTransaction.commit();
        } else {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.dropOffButtonFragment_ll, pickUpButtonFragment, "pickUpButtonFragment");
            fragmentTransaction.commit();
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent returnedIntent) {

        super.onActivityResult(requestCode, resultCode, returnedIntent);
    }

    /**
     * Called with each poll result; both fragments are updated whether or not their tab is
     * showing.
     */
    private void onVehicleUpdated(RentalDetailResponse response) {
        vehicle = response.getVehicle();
        infoFragment.setVehicle(vehicle);
        priceFragment.setRentalDetail(response);
    }

    public class TabsPagerAdapter extends android.support.v4.app.FragmentPagerAdapter implements PagerSlidingTabStrip.IconTabProvider {


        /**
         * These two arrays are parallel, and getCount() counts titles, so both must grow together.
         * getPageIconResId unboxes its entry, so it must only be asked for positions where hasIcon is true.
         */
        private final Integer[] icons = new Integer[]{R.drawable.logo_screen_500l, null};
        private final String[] titles = new String[]{"", getResources().getString(R.string.dettaglio_noleggio_tab_noleggio_title)};

        public TabsPagerAdapter(android.support.v4.app.FragmentManager fm) {

            super(fm);


        }

        @Override
        public CharSequence getPageTitle(int position) {

            return titles[position];

        }

        @Override
        public int getCount() {
            return titles.length;
        }

        @Override
        public Fragment getItem(int position) {
            // Positions beyond 1 give null, but getCount keeps the pager within 0 and 1.
            Fragment result=null;
            switch (position){
                case 0:
                    result=infoFragment;
                    break;
                case 1:
                    result=priceFragment;
                    break;
            }
            return result;
        }

        @Override
        public int getPageIconResId(int position) {
            return icons[position];
        }

        @Override
        public boolean hasIcon(int position) {
            return icons[position] != null;
        }
    }

    private class VehicleDetailReceiver extends ActionReceiver {

        DettaglioNoleggioActivity activity = DettaglioNoleggioActivity.this;

        @Override
        public void onSuccess(Context context, Intent intent) {
            Logger.debug("OK Dettaglio Noleggio", intent.getExtras()
                    .getSerializable("data").toString());
            activity.onVehicleUpdated((RentalDetailResponse) intent
                    .getExtras().getSerializable("data"));
        }

        @Override
        public void onFinished() {

            if (activity.progressHelper != null) {
                Logger.debug("CarSharing", "dismiss del progress");
                activity.progressHelper.dismissProgress();
            }

            Logger.debug("CarSharing", "Schedulo il prossimo poll di dettaglio noleggio");
            // The next poll is scheduled after every finished request, success or error, so
            // polling goes on after failures.
            activity.pollScheduler.schedule(60000);
        }

        @Override
        public void onError(Context context, Intent intent) {

            if (activity.firstLoad) {

                super.onError(context, intent);

            }
            activity.firstLoad = false;

        }

    }
}

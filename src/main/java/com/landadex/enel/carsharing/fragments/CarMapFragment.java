/*
 * Runs the main car-sharing map screen. A Google map shows available vehicles as clustered items,
 * chargers as plain markers and parking areas as polygons, and a bottom panel is used to book,
 * cancel or end a rental. On each onResume() a presenter is chosen, then restoreRentalState() sets
 * up the map, asks for parking lots, and either queries the current rental or lists available
 * vehicles. Each request carries a PendingIntent from one of the inner ActionResultReceiver
 * subclasses. Their onSuccess and onError callbacks redraw the map and write the rental status,
 * id, plate and vehicle into the shared AppState session. Location updates, the pre-pickup
 * countdown Timer and the bill-notification chain run alongside, and most location-dependent steps
 * re-check both location permissions first.
 */
package com.landadex.enel.carsharing.fragments;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Paint;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.maps.android.MarkerManager;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.landadex.enel.carsharing.AlertBuilder;
import com.landadex.enel.carsharing.AlertHelper;
import com.landadex.enel.carsharing.AppState;
import com.landadex.enel.carsharing.MapSettings;
import com.landadex.enel.carsharing.MapUtils;
import com.landadex.enel.carsharing.R;
import com.landadex.enel.carsharing.RouteDrawer;
import com.landadex.enel.carsharing.Tracker;
import com.landadex.enel.carsharing.activity.AccountActivity;
import com.landadex.enel.carsharing.activity.BackNavigable;
import com.landadex.enel.carsharing.activity.FaqActivity;
import com.landadex.enel.carsharing.activity.QuickTourActivity;
import com.landadex.enel.carsharing.activity.RoadAssistanceActivity;
import com.landadex.enel.carsharing.activity.SplashActivity;
import com.landadex.enel.carsharing.activity.VehicleClusterRenderer;
import com.landadex.enel.carsharing.activity.dropoff.DropoffInfoActivity;
import com.landadex.enel.carsharing.activity.pickup.PickupQrCodeActivity;
import com.landadex.enel.carsharing.location.LocationListener;
import com.landadex.enel.carsharing.location.LocationTracker;
import com.landadex.enel.carsharing.model.BookingDetails;
import com.landadex.enel.carsharing.model.Colonnina;
import com.landadex.enel.carsharing.model.CurrentParkingLot;
import com.landadex.enel.carsharing.model.Depositi;
import com.landadex.enel.carsharing.model.NotificationItem;
import com.landadex.enel.carsharing.model.NotificationParams;
import com.landadex.enel.carsharing.model.RentalDetail;
import com.landadex.enel.carsharing.model.Vehicle;
import com.landadex.enel.carsharing.model.Veicolo;
import com.landadex.enel.carsharing.permission.PermissionChecker;
import com.landadex.enel.carsharing.presenter.BookingMapPresenter;
import com.landadex.enel.carsharing.presenter.DefaultMapPresenter;
import com.landadex.enel.carsharing.presenter.MapPresenter;
import com.landadex.enel.carsharing.presenter.RouteNavigator;
import com.landadex.enel.carsharing.presenter.RouteProvider;
import com.landadex.enel.carsharing.service.ActionReceiver;
import com.landadex.enel.carsharing.service.ActionResultReceiver;
import com.landadex.enel.carsharing.service.AuthService;
import com.landadex.enel.carsharing.service.NotificationService;
import com.landadex.enel.carsharing.service.ProximityAlarm;
import com.landadex.enel.carsharing.service.SettingsService;
import com.landadex.enel.carsharing.service.VehicleService;
import com.landadex.enel.carsharing.task.DeleteBookingTask;
import com.landadex.enel.carsharing.task.RentalTask;
import com.landadex.enel.carsharing.util.AlertDialogUtils;
import com.landadex.enel.carsharing.util.DateUtils;
import com.landadex.enel.carsharing.util.Logger;
import com.landadex.enel.carsharing.util.VersionChecker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class CarMapFragment extends Fragment implements AdapterView.OnItemSelectedListener,
        GoogleMap.OnCameraChangeListener, ClusterManager.OnClusterItemClickListener<Veicolo>,
        ClusterManager.OnClusterClickListener<Veicolo>, BackNavigable, LocationListener {

    /**
     * Set lazily by initMap() from mapFragment and null until the map fragment can supply a map.
     * Drawing, camera and cluster code reads it directly, so it runs only after a successful
     * initMap().
     */
    private GoogleMap googleMap;
    private SupportMapFragment mapFragment;
    /**
     * Created once in setupClusterManager(), on the first initMap() that obtains a map. Vehicles
     * are added to it rather than to the map, so clearItems() removes every vehicle pin at once.
     */
    private ClusterManager<Veicolo> clusterManager;
    /**
     * Holds either the search-result marker from showMarkerFromUri() or the deposit marker from
     * addDepositMarker(). fitMapBounds() adds its position to the camera box when it is set.
     */
    private Marker selectedMarker;
    private AppState session;
    private LinearLayout layoutPanel;
    private ImageView btnCloseDragger;
    private TextView textViewNomeVeicolo;
    private TextView textViewIndirizzoVeicolo;
    private TextView textViewBatteria;
    private ImageView imgViewBatteria;
    private TextView textViewAutonomia;
    private TextView textViewTarga;
    private TextView textViewNumeroPosti;
    private Button btnOkPrenotazione;
    private Button btnPrenota;
    /**
     * Replaced by a new RouteNavigator each time a route link is tapped and each time a presenter
     * is switched.
     */
    private RouteProvider routeNavigator;
    /**
     * A RouteDrawer bound to googleMap. initMap() replaces it when both location permissions are
     * granted, rental changes clear it, and onDestroyView() stops it.
     */
    private RouteDrawer overlayManager;
    public boolean locationEnabled = false;
    /**
     * Guards the one-time charger lookup in onLocationChanged(). It stays false while the fragment
     * was opened from an active booking.
     */
    public boolean firstLocationHandled = false;
    /**
     * Read from the fragment arguments. It selects BookingMapPresenter in onResume(), suppresses
     * the first-fix charger lookup, and lets a PICKUP reply draw the rented vehicle.
     */
    private boolean fromBookingActive = false;
    private boolean fromColonninaActive = false;
    private boolean panelOpen = false;
    private LinearLayout layoutPrenotazione;
    private LinearLayout layoutTermina;
    private TextView routePrenotazione;
    private LinearLayout colonninaLayout;
    private Button btnSpostaQui;
    private TextView routeColonnina;
    private Spinner spinner;
    private Button btnAnnullaBianco;
    /**
     * The y position of the last ACTION_DOWN on the panel. Any later move with a larger y counts
     * as a downward swipe.
     */
    private float touchStartY;
    private LinearLayout searchLayout;
    private Button btnPosizionaQui;
    private ImageButton btnSettings;
    private ImageButton btnRefresh;
    private ImageButton btnMyLocation;
    /**
     * One progress dialog shared by all requests. Each receiver hides it on reply, so a request
     * shows it and a reply closes it.
     */
    private AlertHelper progressIndicator;
    private VehicleService service;
    private ProximityAlarm proximityAlarm;
    /**
     * The last vehicle list from VehicleListReceiver. The filter dialog counts it and redraws from
     * it, and BookingResultReceiver replaces it with an empty list.
     */
    private ArrayList<Veicolo> veicoli;
    private ArrayList<Colonnina> colonnine;
    private ArrayList<Marker> markerCar;
    /**
     * The charger markers currently on the map. They are removed before each redraw, and the
     * marker click handler uses this list to recognise a charger tap.
     */
    private ArrayList<Marker> markerColo;
    /**
     * The parking-lot polygons currently drawn. The list is replaced as a whole whenever the lots
     * are redrawn.
     */
    private ArrayList<Polygon> poligoni;
    private MapSettings mapSettings;
    private MapPresenter mapPresenter;
    private ArrayAdapter<Colonnina> colonninaAdapter;
    private LocationTracker locationTracker;
    /**
     * Recreated in every onResume(). The booking button takes its PendingIntent and error map from
     * this instance.
     */
    private BookingResultReceiver bookingResultReceiver;
    private EditText editText;
    private ImageButton searchCancelClearText;
    /**
     * Recreated in every onResume(). Before each new rental query it is unregistered if still
     * registered.
     */
    private RentalStateReceiver rentalStateReceiver;
    private RentalTask rentalTask;
    /**
     * Fragment-local rental state, separate from the session. onStop() resets it to null, and only
     * switchToPickup() assigns it, always to PICKUP.
     */
    private AppState.RentalStatus rentalState;
    private BroadcastReceiver updateReceiver;
    private boolean viewCreated;
    private boolean stopped;
    private View rootView;
    /**
     * When true, BookedVehicleReceiver skips its own centerOnLocation() call. It is set before
     * rental re-checks, kept by RentalStateReceiver only for PRE_PICKUP, and cleared by the
     * booked-vehicle reply.
     */
    private boolean skipNextUpdate;
    private TextView txtPrenotazioneTempoRimanente;
    private SettingsService settings;
    private PrePickupTimerReceiver prePickupTimerReceiver;
    private VersionCheckReceiver versionCheckReceiver;
    /**
     * Saved by startPrePickupCountdown() so that PrePickupTimerReceiver can measure how long ago
     * the booking started.
     */
    private String bookingStartDate;
    /**
     * The countdown Timer. startCountdown() cancels any previous one, so at most one runs. It is
     * cancelled when the rental leaves PRE_PICKUP and in onDestroy().
     */
    private Timer timer;
    /**
     * Remaining booking time in milliseconds. PrePickupTimerReceiver sets it only when no timer is
     * running, and every tick lowers it by 1000.
     */
    private long millisUntilFinished;
    private TextView labelPrenotazioneTempoRimanente;
    private Location lastLocation;
    private Depositi selectedDeposit;
    private Colonnina selectedColonnina;
    private Vehicle selectedVehicle;
    private PendingIntent pendingIntent;
    private Menu menu;
    /**
     * Read from an integer resource. onCameraChange() animates the camera back to this level
     * whenever the user zooms out further.
     */
    private int minZoom;
    /**
     * Notifications fetched by NotificationListReceiver and shown one dialog at a time.
     */
    private ArrayList<NotificationItem> bills;
    /**
     * Id of the notification whose dialog is open. The OK button marks it as read, and it is reset
     * to 0 when the chain ends.
     */
    private long billId;
    /**
     * Index of the notification being shown. StepNotificationReceiver advances it after every
     * markAsRead reply.
     */
    private int billIndex;
    private NotificationService notificationService;
    /**
     * When true, the next spinner selection only updates selectedColonnina and does not move the
     * camera. onItemSelected() resets it after a single selection.
     */
    private boolean suppressNextSelection = false;

    /**
     * Filled only by ParkingLotReceiver, so it stays empty until the first parking-lot response
     * arrives.
     */
    ArrayList<CurrentParkingLot> parkingLots = new ArrayList<>();

    /**
     * Tapping a single vehicle goes to selectVehicle(), which always returns true, so the cluster
     * manager treats the tap as consumed.
     */
    @Override
    public boolean onClusterItemClick(Veicolo item) {
        return selectVehicle(item);
    }


    /**
     * Builds the view and all controls on each call, and registers the update receiver. onStop()
     * unregisters that receiver.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // If a view from an earlier call exists, it is detached from its old parent before the new
        // inflation replaces the reference.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null)
                parent.removeView(rootView);
        }
        try {
            rootView = inflater
                    .inflate(R.layout.fragment_gmap, container, false);
        } catch (InflateException e) {
            Logger.debug("InflateError", "Inflate error in GMapFragment");
        }
        // Read before any listener is installed, because onCameraChange() compares every camera
        // move against it.
        minZoom = getResources().getInteger(R.integer.mapMinZoom);
        session = AppState.getInstance(getActivity().getApplicationContext());
        service = VehicleService.getInstance(getActivity());
        proximityAlarm = ProximityAlarm.getInstance(getActivity());
        markerCar = new ArrayList<>();
        markerColo = new ArrayList<>();
        poligoni = new ArrayList<>();
        // The tracker reports fixes back through onLocationChanged(). It is not started here but
        // in onResume(), and only when both location permissions are granted.
        locationTracker = new LocationTracker(getActivity());
        locationTracker.setLocationListener(this);
        locationTracker.setOwner(this);
        progressIndicator = new AlertHelper(getActivity());
        // An existing map fragment is first looked up in the parent FragmentManager. If none is
        // found, a new SupportMapFragment is added to the child manager inside map_ll. The commit
        // is asynchronous, so the GoogleMap itself is fetched later in initMap().
        mapFragment = (SupportMapFragment) getFragmentManager()
                .findFragmentById(R.id.mapfragment);
        if (mapFragment == null) {
            mapFragment = SupportMapFragment.newInstance();

            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            ft.add(R.id.map_ll, mapFragment,
                    "MAPS_CORPORATE");
            ft.commit();
        }

        // Both lists start empty so that the filter dialog and the marker loops can run before the
        // first server reply.
        colonnine = new ArrayList<>();
        veicoli = new ArrayList<>();

        viewCreated = true;

        layoutPanel = (LinearLayout) rootView
                .findViewById(R.id.car_pop_fragment);

        // Swiping the panel downwards closes it
        layoutPanel.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Only ACTION_DOWN and ACTION_MOVE are looked at. Returning true consumes every
                // touch on the panel, so none of them reach the map behind it.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    touchStartY = event.getY();
                }
                if (event.getAction() == MotionEvent.ACTION_MOVE) {

                    // Each downward MOVE posts its own hide after 200 ms, so one swipe can queue
                    // several hides. Each one sets the same visibilities again.
                    if (event.getY() > touchStartY) {
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                hideCarPanel(null);
                            }
                        }, 200);
                    }
                }
                return true;
            }
        });

        layoutPrenotazione = (LinearLayout) rootView
                .findViewById(R.id.map_car_prenotazione);

        layoutTermina = (LinearLayout) rootView
                .findViewById(R.id.map_car_terminanoleggio);

        colonninaLayout = (LinearLayout) rootView
                .findViewById(R.id.map_car_colonnina);

        btnCloseDragger = (ImageView) rootView
                .findViewById(R.id.dragger_close_car_pop);

        ImageView imageViewTerminaNoleggio = (ImageView) rootView
                .findViewById(R.id.termina_noleggio_info);
        // Opens the information page on ending a rental through an ACTION_VIEW intent, which is
        // handled by whatever app handles web links.
        imageViewTerminaNoleggio.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://rental-info.example/media/info/closeRental"));
                startActivity(i);

            }
        });

        btnCloseDragger.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                hideCarPanel(null);
            }
        });
        searchLayout = (LinearLayout) rootView
                .findViewById(R.id.search_layout_map);

        btnSettings = (ImageButton) rootView.findViewById(R.id.map_button_settings);
        editText = (EditText) rootView.findViewById(R.id.search_text);

        btnRefresh = (ImageButton) rootView.findViewById(R.id.map_button_refresh);
        // Refresh first re-reads the user state through SettingsService. VersionCheckReceiver then
        // checks the app version and only after that re-queries the rental through
        // checkRentalStatus(). The button is disabled for the whole cycle, so repeated taps cannot
        // overlap.
        btnRefresh.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                btnRefresh.setEnabled(false);
                settings = SettingsService.getInstance(getActivity());
                versionCheckReceiver = new VersionCheckReceiver();
                PendingIntent pi = versionCheckReceiver.getPendingIntent(getActivity());
                settings.fetchUserState(pi);
                progressIndicator.show();
            }
        });
        // Starts disabled. The vehicle, parking-lot, rental-state and version replies enable it
        // again once a response arrives.
        btnRefresh.setEnabled(false);

        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                // All listed IME action ids run the same geocoder search and consume the event.
                // Any other id returns false, so the default editor handling applies.
                if (actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_ACTION_GO
                        || actionId == EditorInfo.IME_ACTION_SEARCH
                        || actionId == EditorInfo.IME_ACTION_SEND
                        || actionId == EditorInfo.IME_ACTION_NEXT
                        || actionId == EditorInfo.IME_ACTION_PREVIOUS
                        || actionId == EditorInfo.IME_ACTION_UNSPECIFIED) {
                    searchAddress(null);

                    return true;
                }

                return false;
            }
        });
        editText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // The clear button appears as soon as the text is non-empty, and
                // afterTextChanged() hides it again when the field becomes empty.
                if (s.toString().length() > 0) {
                    searchCancelClearText.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().length() == 0) {
                    searchCancelClearText.setVisibility(View.INVISIBLE);
                }
            }
        });

        btnMyLocation = (ImageButton) rootView
                .findViewById(R.id.map_button_mylocation);

        btnMyLocation.setEnabled(true);

        btnMyLocation.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Both coarse and fine location must be granted. Otherwise the dialog
                // offering the app settings is shown.
                if ((PermissionChecker.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                        && (PermissionChecker.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                    // Centres on the tracker's last fix and passes 200 as the third presenter
                    // argument, as setupMapUi() does. Vehicle and charger centring passes 10.
                    mapPresenter.centerOnLocation(googleMap, locationTracker.getLocation(), 200);
                } else {
                    showPermissionDialog(getActivity());
                }

            }
        });

        ImageButton btnSearch = (ImageButton) rootView
                .findViewById(R.id.search_edit);

        btnSearch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                searchAddress(v);
            }
        });

        searchCancelClearText = (ImageButton) rootView
                .findViewById(R.id.search_cancel);
        searchCancelClearText.setVisibility(View.INVISIBLE);

        searchCancelClearText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                editText.setText("");
                searchCancelClearText.setVisibility(View.INVISIBLE);
            }
        });

        btnSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSettingsDialog();
            }
        });
        btnSettings.setEnabled(true);

        initBookingViews();
        initColonninaViews();
        initDropoffViews();

        // With a known fix, direct pickup opens the QR-code pickup screen, first recording in the
        // session that location is granted when both permissions hold. Without a fix, a location
        // dialog is shown instead of opening the pickup screen.
        directPickupButton = (Button) rootView.findViewById(R.id.direct_pickup_map_button);
        directPickupButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if ((locationTracker != null) && (locationTracker.getLocation() != null)) {
                    if ((PermissionChecker.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                            && (PermissionChecker.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                        session.setLocationGranted(Boolean.valueOf(true));
                    }
                    Intent i = new Intent(getActivity(), PickupQrCodeActivity.class);
                    startActivity(i);
                } else if (locationTracker != null
                        && (locationTracker == null || locationTracker.getLocation() != null)) {
                    showPermissionDialog(getActivity());
                } else {
                    showLocationDisabledDialog();
                }
            }
        });

        // Each of the three optional arguments is read only if its key is present. The two flags
        // choose the presenter in onResume(), and a vehicle passed from an active booking is put
        // in the session before any receiver runs.
        if (getArguments() != null) {
            if (getArguments().containsKey("FROM_PRENOTAZIONE_ACTIVE_BOOKING")) {
                fromBookingActive = getArguments().getBoolean("FROM_PRENOTAZIONE_ACTIVE_BOOKING");
            }

            if (getArguments().containsKey("FROM_PRENOTAZIONE_ACTIVE_BOOKING_COLONNINA")) {
                fromColonninaActive = getArguments().getBoolean("FROM_PRENOTAZIONE_ACTIVE_BOOKING_COLONNINA");
            }

            if (getArguments().containsKey("VEICOLO_FROM_ACTIVE_BOOKING")) {
                Veicolo v = (Veicolo) getArguments().getSerializable("VEICOLO_FROM_ACTIVE_BOOKING");
                session.setVehicle(v);
            }
        }

        // Registered on every view creation. onStop() unregisters it, so the two calls pair up
        // across the fragment's visible lifetime.
        registerUpdateReceiver();

        return rootView;
    }

    private Button directPickupButton;

    /**
     * Shown when an action needs location but one of the two permissions is missing. The
     * permission is not requested directly; the user is sent to the app's settings page instead.
     */
    private void showPermissionDialog(final Activity context) {
        AlertBuilder builder = new AlertBuilder(getActivity());

        Resources res = getResources();

        String alert_message = res
                .getString(R.string.gps_message_permission);

        String alert_title = res
                .getString(R.string.gps_title_permission);

        builder.setTitle(alert_title);
        builder.setMessage(alert_message);

        // The negative button only dismisses, and nothing is retried afterwards.
        builder.setNegativeButton(
                res.getString(R.string.segnalazione_label_no),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        dialog.dismiss();
                    }
                });

        // Opens the app details settings so the user can grant the location permission
        builder.setPositiveButton(
                res.getString(R.string.segnalazione_label_yes),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        Intent i = new Intent();
                        i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", context.getPackageName(), null);
                        i.setData(uri);
                        startActivity(i);

                    }
                }).show();
    }

    /**
     * The receiver object is created once and kept. Later calls register the same instance again
     * after onStop() has unregistered it.
     */
    private void registerUpdateReceiver() {
        if (updateReceiver == null) {
            updateReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    // A PAST_DUE_BILL code loads past-due notifications, and any other code, such
                    // as INSOLVENT, loads the other list.
                    if (intent.getExtras().getString("code")
                            .equalsIgnoreCase("PAST_DUE_BILL")) {
                        loadNotifications(true);

                    } else {
                        loadNotifications(false);
                    }
                    // Clearing both flags keeps the next call to onStart() from loading the same
                    // notifications again.
                    session.setDropoffDone(false);
                    session.setPickupDone(false);
                }
            };
        }

        // Listens only for the two account-state actions. Their broadcasts trigger a notification
        // reload while the fragment is between view creation and onStop().
        IntentFilter filter = new IntentFilter();
        filter.addAction("INSOLVENT");
        filter.addAction("PAST_DUE_BILL");
        getActivity().registerReceiver(updateReceiver, filter);
    }

    /**
     * Binds the booking section of the panel and its buttons. It ends by warning the user when
     * device location is switched off.
     */
    private void initBookingViews() {
        textViewNomeVeicolo = (TextView) rootView.findViewById(R.id.nome_veicolo);
        textViewIndirizzoVeicolo = (TextView) rootView
                .findViewById(R.id.indirizzo_veicolo);
        textViewBatteria = (TextView) rootView
                .findViewById(R.id.stato_ricarica_text_valore);
        imgViewBatteria = (ImageView) rootView
                .findViewById(R.id.stato_ricarica_image_view);
        textViewAutonomia = (TextView) rootView
                .findViewById(R.id.autonomia_residua_text_valore);
        textViewNumeroPosti = (TextView) rootView
                .findViewById(R.id.numero_posti_text_valore);

        textViewTarga = (TextView) rootView.findViewById(R.id.numero_targa_text_valore);

        btnOkPrenotazione = (Button) rootView.findViewById(R.id.btnOkPrenotazione);
        labelPrenotazioneTempoRimanente = ((TextView) rootView
                .findViewById(R.id.tempo_rimanente_label));
        txtPrenotazioneTempoRimanente = ((TextView) rootView
                .findViewById(R.id.tempo_rimanente_valore));
        // The countdown label and value start hidden. Only setBookingButtons(true) shows them,
        // once a booking exists.
        labelPrenotazioneTempoRimanente.setVisibility(View.INVISIBLE);
        txtPrenotazioneTempoRimanente.setVisibility(View.INVISIBLE);
        btnOkPrenotazione.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Pickup needs a current fix because the pickup screen works from the user's
                // position. Without a fix, the user is asked to enable location.
                if ((locationTracker != null) && (locationTracker.getLocation() != null)) {
                    Intent i = new Intent(getActivity(), PickupQrCodeActivity.class);
                    startActivity(i);
                } else {
                    showLocationDisabledDialog();
                }
            }
        });

        // Sends the booking request: a RentalTask in state PRE_PICKUP for the session vehicle's
        // location and plate. BookingResultReceiver handles the reply.
        btnPrenota = (Button) rootView.findViewById(R.id.btnAnnulla);
        btnPrenota.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The progress dialog is shown first. It is hidden by the receiver's reply, or
                // straight away if building the task throws.
                progressIndicator.show();

                PendingIntent pi = bookingResultReceiver.getPendingIntent(getActivity());
                // Maps server error codes to message resources and is handed to the receiver
                // before the task runs.
                Map<String, Integer> m = new HashMap<>();
                m.put("NOT_PLUGGED_IN", R.string.dropoff_vehicle_plug);
                m.put("USER_FAR_AWAY_FROM_VEHICLE", R.string.pickup_error_vehicle_too_far);
                m.put("VEHICLE_NOT_CORRESPONDING", R.string.pickup_error_message_targa);
                m.put("VEHICLE_NOT_AVAILABLE", R.string.pickup_error_message);
                m.put("MISSING_PAYMENT_DATA", R.string.pickup_error_payment);
                m.put("USER_NOT_AUTHORIZED", R.string.pickup_error_authorization);
                m.put("INSOLVENT_USER", R.string.alert_text_notification_insolvent_message);
                bookingResultReceiver.setErrorMessages(m);
                // Building the task reads the session vehicle's location and plate. Any exception
                // is logged and the progress dialog is closed, so the screen does not stay
                // blocked.
                try {
                    rentalTask = new RentalTask(pi, getActivity(),
                            "PRE_PICKUP", vehicleLocation(session
                            .getVehicle()), session.getVehicle().getPlate(), Boolean.valueOf(false));

                    rentalTask.execute(pi);
                } catch (Exception e) {
                    Logger.error("***", e.getMessage());
                    hideProgress();
                }

            }
        });

        btnAnnullaBianco = (Button) rootView.findViewById(R.id.btnAnnullaBianco);
        btnAnnullaBianco.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                confirmCancelBooking();
            }
        });

        routePrenotazione = (TextView) rootView
                .findViewById(R.id.percorso_auto_prenotazione);
        routePrenotazione
                .setPaintFlags(routePrenotazione.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        // Draws a route from the current position to the session vehicle. It needs both location
        // permissions; otherwise the permission dialog is shown.
        routePrenotazione.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // A new navigator is made for each tap, so no route state carries over between
                // taps.
                routeNavigator = new RouteNavigator();

                if ((PermissionChecker.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                        && (PermissionChecker.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                    routeNavigator.drawRouteToVehicle(overlayManager, session.getVehicle(), locationTracker.getLatLng());
                } else {
                    showPermissionDialog(getActivity());
                }

            }
        });

        // If system location is off when the views are bound, the user is offered the location
        // settings straight away.
        if (!isLocationEnabled(getActivity())) {
            btnSettings.setEnabled(true);
            showLocationDisabledDialog();
        }
    }

    /**
     * The positive button opens the system location-source settings. The screen does not re-check
     * on return; the next onResume() repeats the location-dependent setup.
     */
    public void showLocationDisabledDialog() {

        AlertBuilder builder = new AlertBuilder(getActivity());

        Resources res = getResources();

        String alert_message = res.getString(R.string.gps_message);

        String alert_title = res.getString(R.string.gps_title);

        builder.setTitle(alert_title);
        builder.setMessage(alert_message);

        builder.setNegativeButton(
                res.getString(R.string.segnalazione_label_no),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        builder.setPositiveButton(
                res.getString(R.string.segnalazione_label_yes),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent myIntent = new Intent(
                                Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(myIntent);

                    }

                }).show();
    }

    /**
     * Android 19 and later read LOCATION_MODE. If that setting is missing, the mode stays
     * LOCATION_MODE_OFF and so reports disabled.
     */
    public static boolean isLocationEnabled(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int locationMode = Settings.Secure.LOCATION_MODE_OFF;
            try {
                locationMode = Settings.Secure.getInt(context.getContentResolver(),
                        Settings.Secure.LOCATION_MODE);

            } catch (Settings.SettingNotFoundException e) {
                Logger.error("***", e.getMessage());
            }

            return locationMode != Settings.Secure.LOCATION_MODE_OFF;

        } else {
            // Before KitKat, the allowed-providers string is used. TextUtils.isEmpty() treats both
            // null and an empty list as location disabled.
            String locationProviders = Settings.Secure.getString(
                    context.getContentResolver(),
                    Settings.Secure.LOCATION_PROVIDERS_ALLOWED);

            return !TextUtils.isEmpty(locationProviders);
        }
    }

    /**
     * The end-rental button closes the panel, then starts DropoffInfoActivity with lat, lon and
     * accuracy taken from the current fix. Without a fix, it asks the user to enable location.
     */
    private void initDropoffViews() {
        btnSpostaQui = (Button) rootView.findViewById(R.id.btnOkTermina);
        btnSpostaQui.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hideCarPanel(null);
                if ((locationTracker != null) && (locationTracker.getLocation() != null)) {
                    Intent i = new Intent(getActivity(), DropoffInfoActivity.class);
                    i.putExtra("lat", locationTracker.getLocation().getLatitude());
                    i.putExtra("lon", locationTracker.getLocation().getLongitude());
                    i.putExtra("accuracy", locationTracker.getLocation().getAccuracy());
                    startActivity(i);

                } else {
                    showLocationDisabledDialog();
                }
            }
        });
    }

    /**
     * Binds the charger section: a route link to selectedColonnina, the state spinner, and a
     * drop-off button that passes the same location extras as the end-rental button.
     */
    private void initColonninaViews() {
        routeColonnina = (TextView) rootView
                .findViewById(R.id.percorso_auto_colonnina);
        routeColonnina
                .setPaintFlags(routeColonnina.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        routeColonnina.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                routeNavigator = new RouteNavigator();
                routeNavigator.drawRouteToCharger(overlayManager, selectedColonnina,
                        locationTracker.getLatLng());

            }
        });
        spinner = (Spinner) rootView.findViewById(R.id.stato_ricarica_spinner);

        btnPosizionaQui = (Button) rootView.findViewById(R.id.btnOkColonnina);

        // Reads the tracker's current location directly for the three extras given to
        // DropoffInfoActivity.
        btnPosizionaQui.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), DropoffInfoActivity.class);
                i.putExtra("lat", locationTracker.getLocation().getLatitude());
                i.putExtra("lon", locationTracker.getLocation().getLongitude());
                i.putExtra("accuracy", locationTracker.getLocation().getAccuracy());
                startActivity(i);
            }
        });
    }

    /**
     * The View parameter lets this serve as a click target; every call here passes null. It hides
     * all three sections and the panel, then brings back the search bar, keeping panelOpen in
     * step.
     */
    public void hideCarPanel(View v) {
        colonninaLayout.setVisibility(View.GONE);
        layoutPrenotazione.setVisibility(View.GONE);
        layoutTermina.setVisibility(View.GONE);
        layoutPanel.setVisibility(View.GONE);
        panelOpen = false;
        showSearchLayout();
    }

    /**
     * The panel and the search bar are never visible together. Showing either section of the panel
     * hides the search bar.
     */
    public void showPrenotazionePanel() {
        panelOpen = true;
        colonninaLayout.setVisibility(View.GONE);
        layoutPrenotazione.setVisibility(View.VISIBLE);
        layoutTermina.setVisibility(View.GONE);
        layoutPanel.setVisibility(View.VISIBLE);
        hideSearchLayout();
    }

    public void showTerminaPanel() {
        panelOpen = true;
        colonninaLayout.setVisibility(View.GONE);
        layoutPrenotazione.setVisibility(View.GONE);
        layoutTermina.setVisibility(View.VISIBLE);
        layoutPanel.setVisibility(View.VISIBLE);
        hideSearchLayout();
    }

    /**
     * Counts items for the filter dialog. A vehicle whose model name contains twizy counts as
     * Twizy, and every other model counts as Zoe.
     */
    private void showSettingsDialog() {
        int totalZoe = 0;
        int totalTwizy = 0;
        int plugN = 0;
        int estimatedFullPlugs = 0;
        int totalParkingLots = 0;
        if (veicoli.size() > 0) {
            for (Veicolo v : veicoli) {
                if (v.getVehicleModel().getName().toLowerCase()
                        .contains("twizy")) {
                    totalTwizy++;
                } else {
                    totalZoe++;
                }
            }
        }

        // A charger whose plug type contains both 01 and 02 adds to both totals, one with only 02
        // adds to plugN, and any other adds to estimatedFullPlugs. Example: plug types 01/02, 02
        // and 01 give plugN 2 and estimatedFullPlugs 2.
        if (colonnine.size() > 0) {
            for (Colonnina c : colonnine) {
                if (c.getPlugType().contains("01") && c.getPlugType().contains("02")) {
                    plugN++;
                    estimatedFullPlugs++;
                } else if (c.getPlugType().contains("02")) {
                    plugN++;
                } else {
                    estimatedFullPlugs++;
                }
            }
        }
        // The loop counts every lot, so totalParkingLots equals parkingLots.size(), which is 0
        // until ParkingLotReceiver has answered.
        if (parkingLots.size() > 0) {
            for (CurrentParkingLot pl : parkingLots) {
                totalParkingLots++;
            }
        }
        // The callback redraws from the lists already held and sends no new server request.
        MapFilterDialog filterDialog = new MapFilterDialog(totalZoe, totalTwizy, estimatedFullPlugs,
                plugN, totalParkingLots, new MapFilterDialog.OnFilterChangedListener() {

            @Override
            public void onFilterChanged(boolean showZoe, boolean showTwizy,
                          boolean showComboColonnine, boolean showSemiFastColonnine,
                          boolean showParking) {
                // Redraw the map according to the chosen filters

                if (session.getRentalId() <= 0) {
                    // Vehicle pins are rebuilt only when there is no rental id above 0. The
                    // session vehicle is cleared, and each vehicle is re-added when its model
                    // matches an enabled dialog filter; addVehicleMarker() also checks the
                    // session's show settings.
                    clearVehicleClusters(veicoli);
                    markerCar = new ArrayList<>();
                    session.setVehicle(null);
                    for (Veicolo v : veicoli) {
                        if (v.getVehicleModel().getName().toLowerCase()
                                .contains("zoe") && showZoe) {
                            addVehicleMarker(v);
                        } else if (v.getVehicleModel().getName().toLowerCase()
                                .contains("twizy") && showTwizy) {
                            addVehicleMarker(v);
                        }
                    }
                    clusterManager.cluster();
                }
                // Chargers are removed and drawn again, and addColonninaMarker() applies the
                // session charger settings to each one.
                if (markerColo.size() != 0) {
                    removeMarkers(markerColo);
                }
                if (colonnine.size() > 0) {
                    for (Colonnina c : colonnine) {
                        addColonninaMarker(c);
                    }
                }

                // With parking shown, every lot in parkingLots is drawn into a fresh list. With
                // parking hidden, the drawn polygons are removed from the map.
                if (showParking) {
                    if (poligoni.size() != 0) {
                        removePolygons(poligoni);
                    }
                    poligoni = new ArrayList<>();
                    for (CurrentParkingLot pl : parkingLots) {
                        drawParkingPolygon(pl);
                    }
                } else {
                    removePolygons(poligoni);
                }

            }

        });
        // Shown through the platform FragmentManager. The car panel is closed as soon as the
        // dialog is up.
        filterDialog.show(getActivity().getFragmentManager(), "DIALOG_SETTINGS");
        hideCarPanel(null);
    }

    /**
     * Hides the keyboard, then geocodes the field's text and uses only the first of up to five
     * results. The camera jumps there at zoom 15 and then animates to 17 over 1000 ms.
     */
    public void searchAddress(View v) {

        try {

            // Check if no view has focus:
            View view = getActivity().getCurrentFocus();
            // Only the currently focused view can give the window token needed to hide the
            // keyboard. A failure here is logged and the search still runs.
            if (view != null) {
                InputMethodManager inputManager = (InputMethodManager) getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(view.getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
        } catch (Exception e) {
            Logger.error("***", e.getMessage());
        }
        String location = "";
        if (editText.getText().length() > 0)
            location = "" + editText.getText();
        List<Address> addressList = null;

        // An empty field does nothing at all. No results, or an IOException from the geocoder,
        // show a no-result toast with the query appended.
        if (location.length() > 0) {
            Geocoder geocoder = new Geocoder(getActivity(), Locale.getDefault());
            try {
                addressList = geocoder.getFromLocationName(location, 5);

                if (addressList.size() > 0) {
                    Double lat = addressList.get(0).getLatitude();
                    Double lng = addressList.get(0).getLongitude();
                    Logger.debug("lat-long", lat + "......." + lng);
                    LatLng latLng = new LatLng(lat, lng);
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15.0F));
                    googleMap.animateCamera(CameraUpdateFactory.zoomTo(17.0F), 1000, null);
                } else {
                    Toast.makeText(
                            getActivity(),
                            getResources().getString(R.string.search_no_result)
                                    + " " + location, Toast.LENGTH_SHORT).show();
                }
            } catch (IOException e) {
                Logger.error("***", e.getMessage());
                Toast.makeText(
                        getActivity(),
                        getResources().getString(R.string.search_no_result)
                                + " " + location, Toast.LENGTH_SHORT).show();
            }

        }
    }

    /**
     * Receivers and the presenter are created before restoreRentalState(), which needs
     * rentalStateReceiver, and before any reply arrives, since the replies use mapPresenter.
     * Arriving from an active booking or charger selects BookingMapPresenter bound to the session;
     * otherwise DefaultMapPresenter is used.
     */
    @Override
    public void onResume() {
        stopped = false;
        showSearchLayout();
        // The child map fragment is started explicitly each time this fragment resumes.
        mapFragment.onStart();
        rentalStateReceiver = new RentalStateReceiver();
        bookingResultReceiver = new BookingResultReceiver();
        if (!fromColonninaActive && !fromBookingActive) {
            mapPresenter = new DefaultMapPresenter(getActivity(), getMapSettings());
        } else {
            mapPresenter = new BookingMapPresenter(getActivity(), session,
                    getMapSettings());
        }

        // Runs after the presenter exists, because the first initMap() goes through setupMapUi(),
        // which centres through mapPresenter.
        restoreRentalState();

        // Location updates start only when both the coarse and the fine permission are granted. onPause() stops
        // them under the same condition, so starts and stops stay paired.
        if ((PermissionChecker.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                && (PermissionChecker.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            locationTracker.startUpdates();
        }

        super.onResume();
    }

    /**
     * Closes the panel so the screen resumes with the search bar. Location updates stop under the
     * same permission check that started them.
     */
    @Override
    public void onPause() {
        stopped = true;
        hideCarPanel(null);
        if ((PermissionChecker.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                && (PermissionChecker.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {

            locationTracker.stopUpdates();
        }
        super.onPause();
    }

    /**
     * Cancels the countdown so no timer thread outlives the fragment. Any exception is only
     * logged.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        } catch (Exception e) {
            Logger.error("***", e.getMessage());
        }
    }

    private void hideSearchLayout() {
        searchLayout.setVisibility(View.GONE);
    }

    private void showSearchLayout() {
        searchLayout.setVisibility(View.VISIBLE);
    }

    /**
     * A completed drop-off loads past-due bills and takes precedence over a pickup, which loads
     * the other list. Both flags are then reset, so each event triggers one load.
     */
    @Override
    public void onStart() {
        super.onStart();
        Tracker.getInstance().trackScreen("P");

        if (session.isDropoffDone()) {
            loadNotifications(true);
        } else if (session.isPickupDone()) {
            loadNotifications(false);
        }
        session.setDropoffDone(false);
        session.setPickupDone(false);
    }

    /**
     * Makes sure the map and route drawer exist, refreshes the parking areas, clears any route and
     * shows progress. With a rental id above 0 the pickup shortcut is hidden and the rental is
     * fetched; otherwise the session is set to LIBERO and available vehicles are requested.
     */
    public void restoreRentalState() {
        initMap();
        requestParkingLots();
        // The route drawer is cleared only when location is permitted, the same condition under
        // which initMap() makes a fresh one.
        if ((PermissionChecker.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                && (PermissionChecker.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                && overlayManager != null) {
            overlayManager.clear();
        }

        if (progressIndicator != null) {
            progressIndicator.show();
        }
        if (session.getRentalId() > 0) {
            directPickupButton.setVisibility(View.GONE);

            // Unregisters a receiver left from an earlier query before a new PendingIntent is
            // taken from it, so each query starts from an unregistered receiver.
            if (rentalStateReceiver.isRegistered()) {
                rentalStateReceiver.unregister(getActivity());
            }
            pendingIntent = rentalStateReceiver
                    .getPendingIntent(getActivity());

            // This constructor queries an existing rental by id. The booking button uses the
            // PRE_PICKUP constructor instead.
            rentalTask = new RentalTask(pendingIntent,
                    getActivity(), session.getRentalId().longValue());

            rentalTask.execute(pendingIntent);
        } else {
            directPickupButton.setVisibility(View.VISIBLE);
            session.setRentalStatus(AppState.RentalStatus.LIBERO);
            requestVehicles("AVAILABLE");
        }
    }

    /**
     * Runs the same rental query as restoreRentalState() but without map setup or the progress
     * dialog. Exceptions are only logged.
     */
    public void checkRentalStatus() {

        try {

            if (session.getRentalId() > 0) {
                if (rentalStateReceiver.isRegistered()) {
                    rentalStateReceiver.unregister(getActivity());
                }

                // Set before the query so that a PRE_PICKUP reply does not make
                // BookedVehicleReceiver centre the camera again.
                skipNextUpdate = true;

                pendingIntent = rentalStateReceiver
                        .getPendingIntent(getActivity());

                rentalTask = new RentalTask(pendingIntent,
                        getActivity(), session.getRentalId().longValue());

                rentalTask.execute(pendingIntent);

            } else {
                // With no rental, the countdown stops, the session goes back to LIBERO, available
                // vehicles are requested and the route is cleared.
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }
                skipNextUpdate = false;
                session.setRentalStatus(AppState.RentalStatus.LIBERO);
                requestVehicles("AVAILABLE");
                if (overlayManager != null) {
                    overlayManager.clear();
                }
                // The panel is treated as showing a booking only when the route link is visible,
                // which setBookingButtons(true) arranges. Only that case is closed.
                if ((layoutPanel.getVisibility() == View.VISIBLE) && (routePrenotazione.getVisibility() == View.VISIBLE)) {
                    hideCarPanel(null);
                }
            }
        } catch (Exception ex) {

            Logger.error("***", ex.getMessage());

        }

    }

    /**
     * Uses the session vehicle's last reported coordinates. Without a session vehicle nothing is
     * sent.
     */
    public void requestChargersNearVehicle() {
        PendingIntent pi = new ChargerListReceiver().getPendingIntent(getActivity());
        if (session.getVehicle() != null) {
            proximityAlarm.getChargers(session.getVehicle().getCurrentVehicleStatus()
                    .getLatitude(), session.getVehicle()
                    .getCurrentVehicleStatus().getLongitude(), pi);
        }
    }

    /**
     * Uses the tracker's current LatLng, so it needs a fix first; onLocationChanged() calls it
     * only after one arrives.
     */
    public void requestChargersNearLocation() {
        PendingIntent pi = new ChargerListReceiver().getPendingIntent(getActivity());
        proximityAlarm.getChargers(locationTracker.getLatLng().latitude, locationTracker.getLatLng().longitude, pi);
    }

    private void hideProgress() {
        if (progressIndicator != null) {
            progressIndicator.hide();
        }
    }

    /**
     * Replaces the charger list with the data extra and redraws it. colonnine keeps every charger,
     * while markerColo holds only those whose plug group the session allows.
     */
    public void loadColonnine(Intent intent) {

        colonnine = (ArrayList<Colonnina>) intent.getExtras().getSerializable(
                "data");
        if (markerColo.size() != 0) {
            removeMarkers(markerColo);
        }

        // A new list is made instead of clearing the old one, because removeMarkers() has already
        // taken the old markers off the map.
        markerColo = new ArrayList<>();
        for (Colonnina c : colonnine) {
            addColonninaMarker(c);
        }
    }

    /**
     * The status string is passed to the service unchanged. Every call here asks for AVAILABLE.
     */
    public void requestVehicles(String status) {
        PendingIntent pi = new VehicleListReceiver().getPendingIntent(getActivity());
        service.fetchAvailableVehicles(pi, status);
    }

    public void requestParkingLots() {
        PendingIntent pi = new ParkingLotReceiver().getPendingIntent(getActivity());
        service.fetchParkingLots(pi);
    }

    /**
     * Skips the clear when no vehicles were loaded.
     */
    private void clearVehicleMarkers() {
        if (veicoli.size() != 0) {
            clearVehicleClusters(veicoli);
        }
    }

    private void clearColonninaMarkers() {
        if (markerColo.size() != 0) {
            removeMarkers(markerColo);
        }
    }

    /**
     * Clears the clusters before veicoli and the session vehicle are replaced. The route is
     * cleared too, since vehicle positions may have changed.
     */
    private void loadVehicles(Intent intent) {
        clearVehicleClusters(veicoli);
        veicoli = (ArrayList<Veicolo>) intent.getExtras().getSerializable(
                "data");
        if (overlayManager != null) {
            overlayManager.clear();
        }
        markerCar = new ArrayList<>();
        session.setVehicle(null);
        // Needs both a rental id above 0 and PRE_PICKUP. In that case only the booked vehicle,
        // whose plate matches the session plate ignoring case, is drawn and centred.
        if ((session.getRentalId() > 0) && (session.getRentalStatus().equals(AppState.RentalStatus.PRE_PICKUP))) {
            for (Veicolo v : veicoli) {
                if (session.getRentalStatus().equals(AppState.RentalStatus.PRE_PICKUP)
                        && v.getPlate().equalsIgnoreCase(session.getPlate())) {
                    v.setPrenotata(true);
                    session.setVehicle(v);
                    addVehicleMarker(v);
                    mapPresenter.centerOnLocation(googleMap, vehicleLocation(v), 10);
                }
            }
        } else {
            // Without an active booking every vehicle is considered. A plate match still marks it
            // booked, and a model name without zoe is checked against the Twizy setting.
            for (Veicolo v : veicoli) {
                if (session.getRentalStatus().equals(AppState.RentalStatus.PRE_PICKUP)
                        && v.getPlate().equalsIgnoreCase(
                                session.getPlate())) {
                    v.setPrenotata(true);
                    session.setVehicle(v);
                }

                if (v.getVehicleModel().getName().toLowerCase()
                        .contains("zoe")) {
                    if (session.isShowZoeInMap()) {
                        addVehicleMarker(v);
                    }
                } else {
                    if (session.isShowTwizyInMap()) {
                        addVehicleMarker(v);
                    }
                }
            }
        }
    }

    /**
     * Clears every cluster item whatever list is passed; callers pass veicoli or null.
     */
    private void clearVehicleClusters(ArrayList<Veicolo> markerList) {
        clusterManager.clearItems();
    }

    private void removeMarkers(ArrayList<Marker> markers) {
        for (Marker m : markers) {
            m.remove();
        }
    }

    private void removePolygons(ArrayList<Polygon> poligoni) {

        for (Polygon m : poligoni) {

            m.remove();
        }

    }

    /**
     * Stores the booking start, then asks for the user state. Its reply in PrePickupTimerReceiver
     * carries the server time, so the countdown starts only after that reply.
     */
    private void startPrePickupCountdown(String dateStart) {
        settings = SettingsService.getInstance(getActivity());
        prePickupTimerReceiver = new PrePickupTimerReceiver();
        PendingIntent pi = prePickupTimerReceiver.getPendingIntent(getActivity());
        this.bookingStartDate = dateStart;
        settings.fetchUserState(pi);

    }

    /**
     * Replaces any running Timer. The task formats the remaining minutes and posts the text to the
     * main thread once a second. Example: 90 000 ms gives 1m because toMinutes truncates, and 59
     * 000 ms gives 0m.
     */
    private void startCountdown() {

        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        timer = new Timer();

        Handler mainHandler = new Handler(getActivity().getMainLooper());

        final TimerTask mainTask = new TimerTask() {

            @Override
            public synchronized void run() {

                String timeLeft = "";

                // Zero or a negative remainder shows 0m instead of a negative minute count.
                if (millisUntilFinished > 0) {

                    timeLeft = "" + String.format(
                            "%dm",
                            TimeUnit.MILLISECONDS
                                    .toMinutes(millisUntilFinished) % 60);
                } else {
                    timeLeft = "0m";
                }

                final String tl = timeLeft;
                // The Timer thread cannot touch views, so the text update is posted to the main
                // looper.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        setRemainingTimeText(tl);
                    }
                });

                // Every run subtracts one second, including the first run on the main thread,
                // matching the one-second schedule.
                millisUntilFinished = millisUntilFinished - 1000;

            }

        };

        // this will schedule a new repeating task, from the second run on
        timer.scheduleAtFixedRate(mainTask, 1000, 1000);

        // the first run goes through the main thread's handler queue
        mainHandler.post(mainTask);
    }

    private void setRemainingTimeText(String timeLeft) {
        txtPrenotazioneTempoRimanente.setText(timeLeft);
    }

    /**
     * Shows a booking error with a close button. Closing it hides the panel, re-checks the rental
     * and moves the camera to the fixed default position at zoom 16.
     */
    private void showBookingError(String message) {

        AlertBuilder builder = new AlertBuilder(getActivity());

        Resources res = getResources();
        // A null or empty message falls back to the generic booking-error text, for example when
        // no error code matched.
        if (message == null || message.length() <= 0) {
            message = res.getString(R.string.errore_ricerca_prenotazione);
        }
        hideProgress();

        String alert_title = res.getString(R.string.alert_error_title);

        String alert_message = message;

        builder.setTitle(alert_title);
        builder.setMessage(alert_message);

        builder.setIconResource(R.drawable.check, -1, -1);

        builder.setIconVisible(Boolean.valueOf(true));

        String s = res.getString(R.string.button_close);

        builder.setPositiveButton(s,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        hideCarPanel(null);
                        checkRentalStatus();

                        if (googleMap != null) {
                            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(41.852422, 12.475149), 16.0F));
                        }

                    }
                }).show();
    }

    /**
     * Fetches one vehicle by id. BookedVehicleReceiver marks it booked and draws it.
     */
    public void requestBookedVehicle(String vehicleId) {

        PendingIntent pi = new BookedVehicleReceiver().getPendingIntent(getActivity());

        service.fetchVehicle(pi, vehicleId);

    }

    /**
     * Fills the booking panel from the vehicle's model, parking address, fuel level, range, seats
     * and plate, then picks the buttons from its booked flag.
     */
    private void showVehicleDetails(Veicolo vehicle) {
        showPrenotazionePanel();
        textViewNomeVeicolo.setText(vehicle.getVehicleModel().getName());
        textViewIndirizzoVeicolo.setText(vehicle.getCurrentParkingLot()
                .getAddress());

        textViewBatteria.setText(vehicle.getCurrentVehicleStatus()
                .getFuelLevel() + "%");

        int fuelLevel = vehicle.getCurrentVehicleStatus()
                .getFuelLevel();
        // The battery thresholds are strict. A level of 76 shows four bars, 50 shows two, and 25
        // or lower shows one.
        if (fuelLevel > 75) {
            imgViewBatteria.setImageResource(R.drawable.battery_gray_4);
        } else if (fuelLevel > 50) {
            imgViewBatteria.setImageResource(R.drawable.battery_gray_3);
        } else if (fuelLevel > 25) {
            imgViewBatteria.setImageResource(R.drawable.battery_gray_2);
        } else {
            imgViewBatteria.setImageResource(R.drawable.battery_gray_1);
        }

        textViewAutonomia.setText(vehicle.getCurrentVehicleStatus()
                .getRangeKm() + " Km");
        textViewNumeroPosti.setText("" + vehicle.getNumeroPosti());
        textViewTarga.setText(vehicle.getPlate());

        // The plate is recorded in the session as the selected plate when the panel opens.
        session.setSelectedPlate(vehicle.getPlate());

        setBookingButtons(vehicle.isPrenotata());

    }

    /**
     * true switches to the booked layout: route link, cancel button and countdown shown, booking
     * button gone. false reverses that, using INVISIBLE for the route link and countdown so their
     * space stays reserved.
     */
    private void setBookingButtons(boolean isPre) {
        if (isPre) {
            routePrenotazione.setVisibility(View.VISIBLE);
            btnPrenota.setVisibility(View.GONE);
            btnAnnullaBianco.setVisibility(View.VISIBLE);
            txtPrenotazioneTempoRimanente.setVisibility(View.VISIBLE);
            labelPrenotazioneTempoRimanente.setVisibility(View.VISIBLE);
        } else {
            routePrenotazione.setVisibility(View.INVISIBLE);
            btnPrenota.setVisibility(View.VISIBLE);
            btnAnnullaBianco.setVisibility(View.GONE);
            txtPrenotazioneTempoRimanente.setVisibility(View.INVISIBLE);
            labelPrenotazioneTempoRimanente.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Shows the end-rental panel and centres on the session vehicle, so the session vehicle must
     * be set first.
     */
    private void showRentalVehicle() {
        showTerminaPanel();
        mapPresenter.centerOnLocation(googleMap, vehicleLocation(session.getVehicle()), 10);
    }

    /**
     * Asks for confirmation. Confirming sends DeleteBookingTask with the session rental id and
     * plate, and cancelling only dismisses.
     */
    private void confirmCancelBooking() {
        AlertBuilder builder = new AlertBuilder(getActivity());

        builder.setTitle(R.string.cancel_booking_alert_title);
        builder.setMessage(R.string.cancel_booking_alert_message);

        builder.setPositiveButton(R.string.cancel_booking_alert_confirm,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        hideCarPanel(null);
                        RentalEndReceiver receiver = new RentalEndReceiver();

                        // RentalEndReceiver resets the session on success. Its follow-up vehicle
                        // request hides the progress dialog shown here.
                        DeleteBookingTask task = new DeleteBookingTask(receiver.getPendingIntent(getActivity()),
                                getActivity(), session.getRentalId(),
                                session.getPlate());

                        progressIndicator.show();

                        Tracker.getInstance().trackScreen("PR2");

                        task.doExecute();

                    }

                });

        builder.setNegativeButton(R.string.cancel_booking_alert_cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }

                }).show();

    }

    /**
     * Builds a Location from the vehicle's LatLng and reported accuracy for presenter calls that
     * take a Location.
     */
    public Location vehicleLocation(Veicolo v) {
        Location l = new Location("");
        l.setLatitude(v.getLatLng().latitude);
        l.setLongitude(v.getLatLng().longitude);
        l.setAccuracy((float) (v.getCurrentVehicleStatus().getAccuracy()));
        return l;
    }

    /**
     * Chargers report no accuracy, so it is set to 0.
     */
    public Location colonninaLocation(Colonnina c) {
        Location l = new Location("");
        l.setLatitude(c.getLat());
        l.setLongitude(c.getLon());
        l.setAccuracy(0);
        return l;
    }

    /**
     * Returns true only in LIBERO, after finish() has been called on getActivity(). The other states return
     * false.
     */
    public boolean handleBookingDetails(BookingDetails details) {

        // Both selections are stored before branching, so every branch can read them.
        boolean finished = false;
        selectedVehicle = details.getVehicle();

        selectedDeposit = details.getDeposit();

        if (session.isPickup()) {
            Logger.error("*******", "incorso " + selectedVehicle + " " + selectedDeposit);
            switchToPickup();

        } else if ((session.isPrePickup())
                && (details.getVehicle() != null)) {

            prepareBookingPresenter();

            btnSettings.setVisibility(View.VISIBLE);

            Logger.error("*******", "refresBooking " + selectedVehicle + " "
                    + selectedDeposit);
            // addDepositMarker() overwrites selectedMarker, so a later fitMapBounds() includes the
            // deposit.
            addDepositMarker(details.getDeposit());

        } else if (session.isLibero()) {
            getActivity().finish();

            finished = true;
        }
        return finished;
    }

    /**
     * Clearing rentalState makes the next prepareBookingPresenter() or switchToPickup() treat the
     * state as unknown. It also unregisters the receiver registered in onCreateView().
     */
    @Override
    public void onStop() {
        super.onStop();
        rentalState = null;
        unregisterUpdateReceiver();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            default:
                break;
        }

    }

    /**
     * Writes nothing into outState.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    /**
     * Stops the route drawer before the view hierarchy goes away.
     */
    @Override
    public void onDestroyView() {
        if (overlayManager != null) {
            overlayManager.stop();
        }
        super.onDestroyView();
    }

    /**
     * Every item, including unknown ids, is reported as handled by returning true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        switch (item.getItemId()) {
            case R.id.action_sos:

                Intent emergency = new Intent(getActivity(), RoadAssistanceActivity.class);
                startActivity(emergency);
                break;

            case R.id.action_account:
                Intent accountDetails = new Intent(getActivity(), AccountActivity.class);
                startActivity(accountDetails);
                Tracker.getInstance().trackEvent("M", "A1");
                break;

            case R.id.action_faq:
                Intent faq = new Intent(getActivity(), FaqActivity.class);
                startActivity(faq);
                Tracker.getInstance().trackEvent("M", "F1");
                break;

            case R.id.action_tour:
                Intent tutorial = new Intent(getActivity(), QuickTourActivity.class);
                startActivity(tutorial);
                Tracker.getInstance().trackEvent("M", "T1");
                break;

            case R.id.action_logout:

                AuthService authService = AuthService.getInstance(getActivity());

                authService.logout();

                Intent logout = new Intent(getActivity(), SplashActivity.class);
                // NEW_TASK with CLEAR_TASK empties the back stack, so Back after logout cannot
                // return to the map.
                logout.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK
                );

                startActivity(logout);
                Tracker.getInstance().trackEvent("M", "L1");
                break;

            default:
                break;
        }

        return true;
    }

    /**
     * Keeps the inflated menu in a field. onPrepareOptionsMenu() lets the presenter adjust it.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.activity_map_menu, menu);
        this.menu = menu;
        setupMenu(menu);
    }

    /**
     * Skipped until a presenter exists, which happens in onResume().
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (mapPresenter != null) {
            mapPresenter.prepareMenu(menu);
        }
    }

    private void setupMenu(final Menu menu) {

    }

    /**
     * The first call that gets a non-null GoogleMap sets up the UI and clustering, attaches the
     * tracker when permitted, creates a RouteDrawer and moves to the fixed default position at
     * zoom 16. While the fragment cannot give a map yet, later calls try again.
     */
    private void initMap() {
        if (googleMap == null) {
            // Returns null until the map is ready, which is why googleMap stays null and the block
            // is skipped.
            googleMap = mapFragment.getMap();
            if (googleMap != null) {
                setupMapUi();
                if ((PermissionChecker.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                        && (PermissionChecker.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                    locationTracker.attachMap(googleMap);
                }
                overlayManager = new RouteDrawer(googleMap, getActivity()
                        .getApplicationContext(), getResources().getColor(
                        R.color.green_text));

                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(41.852422, 12.475149), 16.0F));

            }
        }

        // Runs on every call so that a location permission granted later attaches the tracker and
        // a new RouteDrawer on the next restore; the old one is cleared and stopped first.
        if ((googleMap != null)) {

            if ((PermissionChecker.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                    && (PermissionChecker.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                locationTracker.attachMap(googleMap);
                if (overlayManager != null) {
                    overlayManager.clear();
                    overlayManager.stop();
                }

                overlayManager = new RouteDrawer(googleMap, getActivity()
                        .getApplicationContext(), getResources().getColor(
                        R.color.green_text));
            }
        }
    }

    /**
     * Compass on and zoom buttons off. Info windows use the custom adapter. Centring goes through
     * mapPresenter, so a presenter must already exist.
     */
    private void setupMapUi() {
        googleMap.getUiSettings().setCompassEnabled(true);
        googleMap.getUiSettings().setZoomControlsEnabled(false);
        googleMap.setInfoWindowAdapter(new MarkerInfoWindowAdapter());
        setupClusterManager();
        if ((PermissionChecker.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                && (PermissionChecker.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            mapPresenter.centerOnLocation(googleMap,
                    locationTracker.getLocation(), 200);
        }
    }

    /**
     * Reuses one inflated view for every marker's info contents.
     */
    class MarkerInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
        private final View contents;

        MarkerInfoWindowAdapter() {
            contents = getActivity().getLayoutInflater().inflate(
                    R.layout.custom_info_contents, null);
        }

        /**
         * Returning null keeps the default window frame, so only getInfoContents() supplies the
         * content.
         */
        @Override
        public View getInfoWindow(Marker marker) {
            return null;
        }

        /**
         * The title is mapped to a state label and colour: AVAILABLE, MAINTENANCE, and any other
         * non-null title shown as charging. The snippet is copied as given.
         */
        @Override
        public View getInfoContents(Marker marker) {
            TextView title = ((TextView) contents
                    .findViewById(R.id.title_custom_info));
            title.setText(marker.getTitle());
            if (marker.getTitle() != null) {
                if (marker.getTitle().equalsIgnoreCase("AVAILABLE")) {
                    title.setTextColor(getResources().getColor(R.color.colonnine_available));
                    title.setText(R.string.colonnine_available_title);
                } else if (marker.getTitle().equalsIgnoreCase("MAINTENANCE")) {
                    title.setTextColor(getResources().getColor(R.color.colonnine_manteinance));
                    title.setText(R.string.colonnine_manteinance_title);
                } else {
                    title.setTextColor(getResources().getColor(R.color.colonnine_charging));
                    title.setText(R.string.colonnine_charging_title);
                }

            }
            TextView snippet = ((TextView) contents
                    .findViewById(R.id.snippet_custom_info));
            snippet.setText(marker.getSnippet());

            return contents;
        }

    }

    /**
     * The custom MarkerManager intercepts clicks before clustering sees them. The MapSettings
     * marker is swallowed, charger markers open their info window, and every other marker goes to
     * the default dispatch that reaches the cluster callbacks.
     */
    private void setupClusterManager() {
        clusterManager = new ClusterManager<>(
                getActivity(), googleMap,
                new MarkerManager(googleMap) {
                    @Override
                    public boolean onMarkerClick(Marker marker) {
                        // A marker counts as a charger when it is in markerColo and not in
                        // markerCar.
                        if (marker.equals(getMapSettings().getMarker())) {
                            return true;
                        } else if (!markerCar.contains(marker)
                                && markerColo.contains(marker)) {

                            // Charger markers carry the charger id as title; show its state and address instead
                            String chargerId = marker.getTitle();

                            for (Colonnina c : colonnine) {
                                if (c.getId().equalsIgnoreCase(chargerId)) {
                                    marker.setTitle(c.getStato());
                                    marker.setSnippet(c.getAddress());
                                }
                            }
                            marker.showInfoWindow();

                            return true;
                        } else {
                            return super.onMarkerClick(marker);
                        }
                    }
                });

        // Point the map's listeners at the listeners implemented by
        // the cluster manager.
        googleMap.setOnCameraChangeListener(clusterManager);
        // Both the camera and marker-click listeners go to the cluster manager, which passes item
        // and cluster taps to this fragment's callbacks.
        googleMap.setOnMarkerClickListener(clusterManager);
        clusterManager.setOnClusterItemClickListener(this);
        clusterManager.setOnClusterClickListener(this);

        // The custom renderer draws each vehicle item and each cluster.
        VehicleClusterRenderer customRenderer = new VehicleClusterRenderer(
                getActivity(), googleMap, clusterManager);

        clusterManager.setRenderer(customRenderer);

    }

    /**
     * Builds one box from the presenter's bounds and selectedMarker. Valid bounds animate with
     * 60sp padding converted to pixels; otherwise, during PRE_PICKUP or PICKUP, the camera only
     * re-centres.
     */
    private void fitMapBounds() {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        LatLngBounds b = mapPresenter.getBounds();
        if (b != null) {
            builder.include(b.northeast);
            builder.include(b.southwest);
        }
        if (selectedMarker != null)
            builder.include(selectedMarker.getPosition());
        LatLngBounds bounds = null;
        try {
            // build() throws IllegalStateException when nothing was included. The catch turns that
            // into centring on the current fix, if there is one.
            bounds = builder.build();
            Logger.debug("CarSharing", bounds.northeast.toString() + " "
                    + bounds.southwest.toString());
            if (MapUtils.isValidBounds(bounds)) {
                // The padding is given in scaled pixels and converted with the display metrics, so
                // it keeps the same visual size across densities.
                final int mapPadding = (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_SP, 60, getActivity().getResources()
                                .getDisplayMetrics());
                googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, mapPadding));
            } else {
                if ((session.isPrePickup()) || (session.isPickup())) {
                    googleMap.animateCamera(CameraUpdateFactory.newLatLng((builder.build().getCenter())));
                }
            }

        } catch (Exception ex) {
            if (locationTracker.getLocation() != null) {
                googleMap.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(locationTracker
                        .getLocation().getLatitude(), locationTracker.getLocation()
                        .getLongitude())));
            }

        }
    }

    /**
     * Centres on the vehicle and stores it as the session vehicle before the panel is chosen. A
     * rented vehicle shows the end-rental panel and any other shows booking details.
     */
    public boolean selectVehicle(Veicolo v) {
        mapPresenter.centerOnLocation(googleMap, vehicleLocation(v), 10);
        session.setVehicle(v);

        if (v.isNoleggiata()) {
            showRentalVehicle();

        } else {
            showVehicleDetails(v);

        }
        return true;
    }

    /**
     * Consumes the tap so the cluster is never handled as a single item.
     */
    @Override
    public boolean onClusterClick(Cluster<Veicolo> cluster) {

        zoomOnCluster(cluster);

        return true;
    }

    /**
     * Example: at zoom 13, tapping a cluster animates to zoom 14 centred on the cluster's
     * position.
     */
    private void zoomOnCluster(Cluster<Veicolo> cluster) {

        MapUtils.getClusterBounds(cluster);

        // Zoom in by one level on the tapped cluster
        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                cluster.getPosition(),
                googleMap.getCameraPosition().zoom + 1.0F));
    }

    /**
     * Reads a location row from a content provider through its local instance, which
     * getLocalContentProvider() gives only for a provider in the same process. On a first row, the
     * old selection is replaced and the camera fits the bounds.
     */
    public void showMarkerFromUri(Uri uri) {

        ContentProviderClient client = getActivity().getContentResolver().acquireContentProviderClient(uri);
        Cursor cursor = client
                .getLocalContentProvider().query(uri, null, null, null, null);
        // An empty cursor leaves the current selection in place. The cursor is closed and the
        // client released in either case.
        if ((cursor != null) && cursor.moveToFirst()) {
            clearSelectedMarker();
            addMarkerFromCursor(cursor);
        }
        if (cursor != null) {
            cursor.close();
        }
        client.release();
    }

    private void clearSelectedMarker() {
        if (selectedMarker != null) {
            selectedMarker.remove();
        }
        selectedMarker = null;
    }

    /**
     * Expects LAT, LNG and TEXT columns and draws the row as a blue default marker, which becomes
     * the selection.
     */
    private void addMarkerFromCursor(Cursor cursor) {

        MarkerOptions options = new MarkerOptions()
                .position(new LatLng(cursor.getDouble(cursor.getColumnIndex("LAT")), cursor
                        .getDouble(cursor.getColumnIndex("LNG"))))
                .title(cursor.getString(cursor.getColumnIndex("TEXT")))
                .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE));

        selectedMarker = googleMap.addMarker(options);
        fitMapBounds();

    }

    /**
     * Replaces selectedMarker with the deposit pin without removing the previous marker from the
     * map.
     */
    private void addDepositMarker(Depositi depositi) {
        MarkerOptions options = new MarkerOptions()
                .position(new LatLng(depositi.getLat(), depositi.getLng())).title(depositi.getName())
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.deposit_test));

        selectedMarker = googleMap.addMarker(options);
    }

    /**
     * The icon suffix is 3 for plug types with both 01 and 02, 2 for 01 only, and 1 otherwise. The
     * colour is green for Libera or AVAILABLE, orange for CHARGING or Ricarica, and blue for
     * Occupata, MAINTENANCE or an unknown state. Example: plug 02 in state CHARGING gets orange_1.
     */
    private void addColonninaMarker(Colonnina c) {
        int res = R.drawable.pin_car_charge_blu_3;
        if (c.getPlugType().contains("01") && c.getPlugType().contains("02")) {
            if (c.getStato().equalsIgnoreCase("Libera") || c.getStato().equalsIgnoreCase("AVAILABLE")) {
                res = R.drawable.pin_car_charge_green_3;

            } else if (c.getStato().equalsIgnoreCase("Occupata") || c.getStato().equalsIgnoreCase("MAINTENANCE")) {
                res = R.drawable.pin_car_charge_blu_3;
            } else if (c.getStato().equalsIgnoreCase("CHARGING") || c.getStato().equalsIgnoreCase("Ricarica")) {
                res = R.drawable.pin_car_charge_orange_3;
            }
        } else if (c.getPlugType().contains("01")) {
            if (c.getStato().equalsIgnoreCase("Libera") || c.getStato().equalsIgnoreCase("AVAILABLE")) {
                res = R.drawable.pin_car_charge_green_2;

            } else if (c.getStato().equalsIgnoreCase("Occupata") || c.getStato().equalsIgnoreCase("MAINTENANCE")) {
                res = R.drawable.pin_car_charge_blu_2;
            } else if (c.getStato().equalsIgnoreCase("CHARGING") || c.getStato().equalsIgnoreCase("Ricarica")) {
                res = R.drawable.pin_car_charge_orange_2;
            } else {
                res = R.drawable.pin_car_charge_blu_2;
            }
        } else {
            if (c.getStato().equalsIgnoreCase("Libera") || c.getStato().equalsIgnoreCase("AVAILABLE")) {
                res = R.drawable.pin_car_charge_green_1;

            } else if (c.getStato().equalsIgnoreCase("Occupata") || c.getStato().equalsIgnoreCase("MAINTENANCE")) {
                res = R.drawable.pin_car_charge_blu_1;
            } else if (c.getStato().equalsIgnoreCase("CHARGING") || c.getStato().equalsIgnoreCase("Ricarica")) {
                res = R.drawable.pin_car_charge_orange_1;
            } else {
                res = R.drawable.pin_car_charge_blu_1;
            }
        }

        MarkerOptions options = new MarkerOptions()
                .position(new LatLng(c.getLat(), c.getLon()))
                .title(c.getId()).icon(BitmapDescriptorFactory.fromResource(res));

        // Plug types containing 01 follow the Zoe charger setting and all others the Twizy one.
        // The marker title holds the charger id, which the click handler looks up.
        if (c.getPlugType().contains("01")) {
            if (session.isShowZoeColonnineInMap()) {
                markerColo.add(googleMap.addMarker(options));
            }
        } else {
            if (session.isShowTwizyColonnineInMap()) {
                markerColo.add(googleMap.addMarker(options));
            }
        }

    }

    /**
     * Only zoe and twizy models get an icon chosen. Seat counts are copied from the model so the
     * details panel can show them. A booked vehicle also re-centres the camera.
     */
    private void addVehicleMarker(Veicolo v) {

        Location vehicleLocation = vehicleLocation(v);

        int res = 0;

        double lat = v.getLatLng().latitude;

        double lng = v.getLatLng().longitude;

        // The booked icon takes precedence over the fuel-level icons.
        if (v.getVehicleModel().getName().toLowerCase().contains("zoe")) {
            v.setNumeroPosti(v.getVehicleModel()
                    .getNumberOfSeats());

            int fuelLevel = v.getCurrentVehicleStatus()
                    .getFuelLevel();
            // The thresholds are strict. For example, a fuel level of 75 takes the third icon, not
            // the fourth.
            if (v.isPrenotata()) {
                res = R.drawable.pin_car_2_prenotata;
                mapPresenter.centerOnLocation(googleMap,
                        vehicleLocation, 10);
            } else if (fuelLevel > 75) {
                res = R.drawable.pin_car_2_4;
            } else if (fuelLevel > 50) {
                res = R.drawable.pin_car_2_3;
            } else if (fuelLevel > 25) {
                res = R.drawable.pin_car_2_2;
            } else {
                res = R.drawable.pin_car_2_1;
            }

        } else if (v.getVehicleModel().getName().toLowerCase()
                .contains("twizy")) {
            v.setNumeroPosti(v.getVehicleModel()
                    .getNumberOfSeats());

            int fuelLevel = v.getCurrentVehicleStatus()
                    .getFuelLevel();

            if (v.isPrenotata()) {
                res = R.drawable.pin_car_1_prenotata;
                mapPresenter.centerOnLocation(googleMap,
                        vehicleLocation, 10);
            } else if (fuelLevel > 75) {
                res = R.drawable.pin_car_1_4;
            } else if (fuelLevel > 50) {
                res = R.drawable.pin_car_1_3;
            } else if (fuelLevel > 25) {
                res = R.drawable.pin_car_1_2;
            } else {
                res = R.drawable.pin_car_1_1;
            }

        }

        MarkerOptions options = new MarkerOptions()
                .position(new LatLng(lat, lng))
                .title(v.getPlate()).icon(BitmapDescriptorFactory.fromResource(res));

        // The vehicle is added only when the session shows its model group. cluster() runs after
        // every add, so drawing many vehicles re-clusters once per vehicle.
        if (session.isShowZoeInMap() && v.getVehicleModel().getName().toLowerCase()
                .contains("zoe")) {
            clusterManager.addItem(v);
            clusterManager.cluster();
        } else if (session.isShowTwizyInMap() && v.getVehicleModel().getName().toLowerCase()
                .contains("twizy")) {
            clusterManager.addItem(v);
            clusterManager.cluster();
        }

    }

    /**
     * Reads the lot's GeoJSON shape, draws it as one blue-filled polygon with a 1px stroke, and
     * tracks it for removal. A malformed shape is logged and skipped.
     */
    private void drawParkingPolygon(CurrentParkingLot parkingLot) {
        String shape = parkingLot.getShape();

        try {
            // The shape is GeoJSON: coordinates are [lng, lat] pairs nested in an extra array
            JSONObject jsonObj = new JSONObject(shape);
            // Dropping the first and last characters removes the outer wrapper. Example:
            // [[[1,2],[3,4]]] becomes [[1,2],[3,4]], and each pair becomes LatLng(2,1) and
            // LatLng(4,3).
            String s = jsonObj.getJSONArray("coordinates").toString()
                    .substring(1);
            s = s.substring(0, s.length() - 1);

            PolygonOptions p = new PolygonOptions();

            JSONArray json = new JSONArray(s);
            for (int i = 0; i < json.length(); i++) {

                JSONArray point = (JSONArray) json.get(i);

                Double lat = point.getDouble(1);
                Double lng = point.getDouble(0);
                p.add(new LatLng(lat, lng));

            }

            p.strokeColor(getActivity().getResources()
                    .getColor(R.color.fca_blue));
            p.strokeWidth(1.0F);
            p.fillColor(getActivity()
                    .getResources()
                    .getColor(
                            R.color.fca_blue_pressed_alpha));

            Polygon pol = googleMap
                    .addPolygon(p);

            // Kept so that the next redraw or the filter dialog can remove it.
            poligoni.add(pol);

        } catch (Exception e) {
            Logger.error("CarSharing", e.getMessage());
        }
    }

    /**
     * Unless the state is already PRE_PICKUP, it falls back to DefaultMapPresenter when no vehicle
     * is selected and always makes a new RouteNavigator. rentalState itself is not changed here.
     */
    public void prepareBookingPresenter() {
        if ((rentalState == null)
                || (!rentalState.equals(AppState.RentalStatus.PRE_PICKUP))) {
            if (selectedVehicle == null) {
                mapPresenter = new DefaultMapPresenter(getActivity(),
                        getMapSettings());
            }
            routeNavigator = new RouteNavigator();
        }

    }

    /**
     * A known state other than PICKUP gets DefaultMapPresenter; null or PICKUP gets
     * BookingMapPresenter. Because rentalState is then set to PICKUP, a second call always picks
     * BookingMapPresenter.
     */
    public void switchToPickup() {
        if ((rentalState != null)
                && (!rentalState.equals(AppState.RentalStatus.PICKUP))) {
            mapPresenter = new DefaultMapPresenter(getActivity(),
                    getMapSettings());
            Logger.error("*******", "else");

            routeNavigator = new RouteNavigator();
        } else {
            mapPresenter = new BookingMapPresenter(getActivity(), session,
                    getMapSettings());
            routeNavigator = new RouteNavigator();
        }
        rentalState = AppState.RentalStatus.PICKUP;
    }

    /**
     * Each fix goes to the presenter only while both permissions are granted. Presenter exceptions
     * are logged, so a bad fix cannot end the callback.
     */
    @Override
    public void onLocationChanged(Location location) {
        if ((PermissionChecker.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                && (PermissionChecker.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            try {
                mapPresenter.updateLocation(googleMap, location);
            } catch (Exception e) {
                Logger.error("***", e.getMessage());
            }
            // Load the nearby chargers once, on the first location fix
            if (!firstLocationHandled) {
                // Outside the active-booking flow, the first fix triggers one charger lookup
                // around the user. From an active booking the flag stays false and chargers come
                // from the vehicle's position instead.
                if (!fromBookingActive) {
                    firstLocationHandled = true;
                }

                if (!fromBookingActive) {
                    requestChargersNearLocation();
                }
            }
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    /**
     * Created lazily and shared by every presenter and by the marker click check.
     */
    private MapSettings getMapSettings() {
        if (mapSettings == null)
            mapSettings = new MapSettings();
        return mapSettings;
    }

    /**
     * An exception, for example when the receiver is not registered, is only logged.
     */
    private void unregisterUpdateReceiver() {
        try {
            getActivity().unregisterReceiver(updateReceiver);
        } catch (Exception e) {
            Logger.error("***", e.getMessage());
        }
    }

    @Override
    public void onCameraChange(CameraPosition position) {
        // A camera target of exactly 0,0 is ignored. Zooming below minZoom animates back to it,
        // which fires another change; otherwise the change goes to the cluster manager.
        if (googleMap.getCameraPosition().target.latitude != 0.0 || googleMap.getCameraPosition().target.longitude != 0.0) {
            // Keep the camera from zooming out past the minimum zoom
            if (position.zoom < minZoom) {
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(googleMap.getCameraPosition().target, minZoom));
            } else if (clusterManager != null) {
                clusterManager.onCameraChange(position);
            }
        }
    }

    /**
     * Back only closes the panel, and only while both location permissions are granted.
     */
    @Override
    public void onBackPressed() {
        if ((PermissionChecker.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                && (PermissionChecker.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            hideCarPanel(null);
        }
    }

    /**
     * Stores the given fix in lastLocation and logs it.
     */
    public void setLastLocation(Location lastLocation) {
        this.lastLocation = lastLocation;
        Logger.error("UPDATED 2", "Location = " + lastLocation);
    }

    /**
     * Stores the selected charger and centres on it unless suppressNextSelection was set.
     * colonninaAdapter must be set before a selection arrives.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        selectedColonnina = colonninaAdapter.getItem(position);
        if (!suppressNextSelection) {
            mapPresenter.centerOnLocation(googleMap, colonninaLocation(selectedColonnina), 10);
        }
        suppressNextSelection = false;
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Handles the cancel-booking reply. onReset clears the route, and onError shows a short toast
     * and hides the progress dialog.
     */
    private class RentalEndReceiver extends ActionReceiver {
        public RentalEndReceiver() {
        }

        @Override
        public void onReset() {

            if (overlayManager != null) {
                overlayManager.clear();
            }
        }

        /**
         * Resets every rental field in the session to the free state, stops the countdown, clears
         * the panel, pins and route, and requests available vehicles. That request's reply hides
         * the progress dialog.
         */
        @Override
        public void onSuccess(Context context, Intent intent) {
            RentalDetail rental = (RentalDetail) intent.getExtras()
                    .getSerializable("data");

            session.setRentalStarted(false);
            session.setRentalInProgress(false);
            session.setRentalId(Long.valueOf(-1L));
            session.setPlate("");
            session.setRentalPlate("");
            session.setRentalStatus(AppState.RentalStatus.LIBERO);
            session.setVehicle(null);
            session.setRentalDetail(null);
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            hideCarPanel(null);
            clearVehicleClusters(veicoli);
            if (overlayManager != null) {
                overlayManager.clear();
            }
            requestVehicles("AVAILABLE");
            directPickupButton.setVisibility(View.VISIBLE);

        }

        @Override
        public void onError(Context context, Intent intent) {
            Toast.makeText(context, "Error", Toast.LENGTH_SHORT).show();
            hideProgress();
        }
    }

    /**
     * Reply to the PRE_PICKUP request sent by btnPrenota. Rental states other than PRE_PICKUP and
     * PICKUP leave the session status unchanged.
     */
    private class BookingResultReceiver extends ActionResultReceiver {

        @Override
        public void onSuccess(Context context,
                                        Intent intent) {
            Logger.error("PRENOTAZIONE", "StatoNoleggio:");
            RentalDetail r = (RentalDetail) intent.getExtras()
                    .getSerializable("data");
            Logger.error("CarSharing", "StatoNoleggio: "
                    + r);
            hideProgress();
            String stato = r.getState();
            // The reply's rental id is stored before branching, so a later checkRentalStatus()
            // queries this rental.
            session.setRentalId(Long.valueOf(r.getRentalId()));
            Logger.error("CarSharing", "StatoNoleggio: " + stato);
            if (stato.equalsIgnoreCase(
                    AppState.RentalStatus.PRE_PICKUP.toString())) {
                session.setRentalStatus(AppState.RentalStatus.PRE_PICKUP);

            } else if (stato.equalsIgnoreCase(
                    AppState.RentalStatus.PICKUP.toString())) {
                session.setRentalStatus(AppState.RentalStatus.PICKUP);
            }

            // The local vehicle list is emptied, and only the session vehicle is added back with
            // the booked flag, which also centres on it.
            clearVehicleClusters(veicoli);
            veicoli = new ArrayList<Veicolo>();
            if (session.getVehicle() != null) {
                session.getVehicle().setPrenotata(true);
                addVehicleMarker(session.getVehicle());

                session.setVehicle(session.getVehicle());

            }
            session.setPlate(r.getPlate());
            // The countdown uses the server's start date rather than the local clock.
            startPrePickupCountdown(r.getDateStart());
            clusterManager.cluster();
            setBookingButtons(true);
            directPickupButton.setVisibility(View.GONE);

        }

        @Override
        public void onError(Context context,
                                        Intent intent) {

            // INSOLVENT_USER opens the payment dialog. Any other message is matched by substring
            // in the listed order, and the first match wins.
            String msg = intent.getExtras().getString("message");

            if (msg.contains("INSOLVENT_USER")) {

                Resources res = getResources();

                AlertDialogUtils.setTitleAndMessage(
                        res.getString(R.string.alert_paymentMethod_title),
                        res.getString(R.string.alert_paymentMethod_message));
                AlertDialogUtils.showPaymentDialog(getActivity());

                hideProgress();

            } else {
                // An unmatched message leaves this empty, and showBookingError() then uses the
                // generic error text.
                String error = "";

                if (msg.contains("NOT_PLUGGED_IN")) {
                    error = context.getString(R.string.dropoff_vehicle_plug);
                } else if (msg.contains("USER_FAR_AWAY_FROM_VEHICLE")) {
                    error = context
                            .getString(R.string.pickup_error_vehicle_too_far);
                } else if (msg
                        .contains("VEHICLE_NOT_CORRESPONDING")) {
                    error = context
                            .getString(R.string.pickup_error_message_targa);
                } else if (msg
                        .contains("VEHICLE_NOT_AVAILABLE")) {
                    error = context.getString(R.string.pickup_error_message);
                } else if (msg
                        .contains("MISSING_PAYMENT_DATA")) {
                    error = context.getString(R.string.pickup_error_payment);
                } else if (msg
                        .contains("USER_NOT_AUTHORIZED")) {
                    error = context
                            .getString(R.string.pickup_error_authorization);
                } else if (msg
                        .contains("INSOLVENT_USER")) {
                    error = context.getString(R.string.alert_text_notification_insolvent_message);
                }

                showBookingError(error);
                hideProgress();
            }
        }
    }

    /**
     * Both replies re-enable the settings button and hide progress. On success the charger markers
     * are replaced by the new list.
     */
    private class ChargerListReceiver extends ActionResultReceiver {

        @Override
        public void onSuccess(Context context, Intent intent) {

            clearColonninaMarkers();
            hideProgress();
            btnSettings.setEnabled(true);

            loadColonnine(intent);

        }

        @Override
        public void onError(Context context, Intent intent) {

            btnSettings.setEnabled(true);
            hideProgress();

        }
    }

    /**
     * Both replies re-enable refresh and hide progress. On success the pins are rebuilt from the
     * new list.
     */
    private class VehicleListReceiver extends ActionResultReceiver {

        @Override
        public void onSuccess(Context context, Intent intent) {
            clearVehicleMarkers();
            hideProgress();
            btnRefresh.setEnabled(true);

            loadVehicles(intent);

        }

        @Override
        public void onError(Context context,
                                        Intent intent) {
            // A failed request clears all vehicle pins, so outdated vehicles are not left on the
            // map.
            clearVehicleClusters(null);
            btnRefresh.setEnabled(true);
            hideProgress();
        }
    }

    /**
     * Replaces parkingLots, which the filter dialog reads, marks the lots as loaded in the
     * session, and draws a polygon for every lot into a fresh list.
     */
    private class ParkingLotReceiver extends ActionResultReceiver {

        @Override
        public void onSuccess(Context context, Intent intent) {
            hideProgress();
            btnRefresh.setEnabled(true);
            parkingLots = (ArrayList<CurrentParkingLot>) intent.getExtras()
                    .getSerializable("data");
            session.setParkingLotsLoaded(true);
            if (poligoni.size() != 0) {
                removePolygons(poligoni);
            }
            poligoni = new ArrayList<Polygon>();
            for (CurrentParkingLot pl : parkingLots) {
                drawParkingPolygon(pl);
            }

        }

        @Override
        public void onError(Context context,
                                        Intent intent) {
            btnRefresh.setEnabled(true);
            hideProgress();
        }
    }

    /**
     * Computes the remaining booking time from the server time in the user-state reply and starts
     * the countdown.
     */
    private class PrePickupTimerReceiver extends ActionResultReceiver {
        public PrePickupTimerReceiver() {
        }

        @Override
        public void onSuccess(Context context, Intent intent) {
            Map r = (Map) intent.getExtras()
                    .getSerializable("data");

            session.updateFromMap(r);

            // Both timestamps go through the same formatter before the difference is taken, so
            // their order does not matter.
            long diff = DateUtils.millisBetween(
                    DateUtils.formatDateTime(session.getServerTime()),
                    DateUtils.formatDateTime(bookingStartDate));

            // Example: with a 15-minute pre-pickup duration and 4 minutes elapsed, remaining is
            // 900 000 − 240 000 = 660 000 ms, shown as 11m.
            long elapsed = diff <= 0 ? diff * -1 : diff;

            // Remaining booking time = pre-pickup duration minus the time elapsed since the booking started
            long remaining = session.loadContextApp().getPrePickupDuration() * 60L * 1000L - elapsed;

            // Only when no timer is running, so further replies do not reset a countdown already
            // in progress.
            if (timer == null) {
                millisUntilFinished = remaining;
                startCountdown();
            }
        }
    }

    /**
     * Handles the refresh chain's user-state reply. It updates the session, then acts on the
     * version check, re-checking the rental when the user may continue.
     */
    private class VersionCheckReceiver extends ActionResultReceiver {
        public VersionCheckReceiver() {
        }

        @Override
        public void onSuccess(final Context context, Intent intent) {
            Map r = (Map) intent.getExtras()
                    .getSerializable("data");

            session.updateFromMap(r);

            hideProgress();
            // The check result takes three branches: 1 ends in logout, 2 offers an update, and any
            // other value continues straight to the rental re-check.
            int checkResult = (VersionChecker.checkVersion(context,
                    session.getUsername(), session.isAuthenticated()));
            if (checkResult == 1) {
                // Mandatory update: log out
                AlertBuilder builder = new AlertBuilder(context);
                builder.setMessage(
                        Html.fromHtml(context.getString(R.string.update_version_alert_message_mandatory)))
                        .setTitle(context.getString(R.string.update_version_alert_title));
                builder.setPositiveButton(
                        R.string.button_close,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {

                                Logger.debug("egoCarsharing", "App non aggiornata, logout");

                                // The app is marked locked before logout, and the task stack is
                                // cleared so the user lands on the splash screen.
                                AppState.getInstance(context).setLocked(true);

                                AuthService authService = AuthService.getInstance(context);

                                authService.logout();

                                Intent logout = new Intent(context, SplashActivity.class);
                                logout.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                        | Intent.FLAG_ACTIVITY_CLEAR_TASK
                                );

                                context.startActivity(logout);
                                Tracker.getInstance().trackEvent("M", "L1");

                            }
                        });
                builder.create().show();
            } else if (checkResult == 2) {
                // Optional update: warn once, then go on
                AlertBuilder builder = new AlertBuilder(context);
                builder.setMessage(
                        Html.fromHtml(context.getString(R.string.update_version_alert_message)))
                        .setTitle(context.getString(R.string.update_version_alert_title));
                builder.setPositiveButton(
                        R.string.button_close,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {

                                Logger.debug("egoCarsharing", "App non aggiornata, continuo");

                                AppState.getInstance(context).setLocked(true);

                                // Continuing sets skipNextUpdate so the rental re-check does not
                                // re-centre on a booked vehicle.
                                skipNextUpdate = true;
                                checkRentalStatus();
                                btnRefresh.setEnabled(true);
                            }
                        });
                // The optional-update dialog appears only while the app is not locked. Accepting
                // it locks the app, so it is shown once; later checks answer 0 and go on.
                if (!AppState.getInstance(context).isLocked()) {
                    builder.create().show();
                }
            } else {
                skipNextUpdate = true;
                checkRentalStatus();
                btnRefresh.setEnabled(true);
            }
        }

        @Override
        public void onError(Context context,
                                        Intent intent) {
            super.onError(context, intent);

            skipNextUpdate = true;
            checkRentalStatus();

            hideProgress();
            btnRefresh.setEnabled(true);

        }
    }

    /**
     * Dispatches on the rental state. PRE_PICKUP fetches the booked vehicle and starts the
     * countdown, PICKUP marks the rental as running, and any other state resets the session to
     * LIBERO and lists available vehicles.
     */
    private class RentalStateReceiver extends ActionResultReceiver {

        @Override
        public void onSuccess(Context context,
                                        Intent intent) {
            RentalDetail r = (RentalDetail) intent.getExtras()
                    .getSerializable("data");
            Long id = r
                    .getRentalId();

            String stato = r.getState();
            String plate = r.getPlate();
            // The id is stored before branching. The fallback branch then sets it to null.
            session.setRentalId(id);
            String vehicleId = r.getVehicleId();

            // Pins are cleared before every branch, since each branch draws its own set or
            // requests a new list.
            clearVehicleMarkers();

            // Kept only for PRE_PICKUP, whose BookedVehicleReceiver reply reads and clears it.
            skipNextUpdate = skipNextUpdate && stato.equalsIgnoreCase(AppState.RentalStatus.PRE_PICKUP.toString());
            btnRefresh.setEnabled(true);

            // PRE_PICKUP stores the plate, empties the clusters, starts the countdown from the
            // reply's start date, and asks for the booked vehicle by id.
            if (stato.equalsIgnoreCase(AppState.RentalStatus.PRE_PICKUP
                    .toString())) {
                session.setRentalStatus(AppState.RentalStatus.PRE_PICKUP);
                session.setPlate(plate);
                clusterManager.clearItems();
                startPrePickupCountdown(r.getDateStart());

                requestBookedVehicle(vehicleId);

                hideProgress();
            } else if (stato.equalsIgnoreCase(AppState.RentalStatus.PICKUP
                    .toString())) {
                // PICKUP ends the booking countdown, stores the rental plate, flags the rental as
                // started and in progress, and hides refresh.
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }
                session.setRentalStatus(AppState.RentalStatus.PICKUP);
                session.setRentalPlate(plate);
                session.setRentalStarted(true);
                session.setRentalInProgress(true);

                if (session.getVehicle() != null) {
                    session.getVehicle().setNoleggiata(true);
                }

                btnRefresh.setVisibility(View.GONE);
                // Only the active-booking flow draws the rented vehicle and its nearby chargers
                // here. Otherwise the reply just hides progress.
                if (fromBookingActive) {

                    mapPresenter.setRentalVehicle(session.getVehicle());
                    requestChargersNearVehicle();
                    clusterManager.clearItems();

                    if (session.getVehicle() != null) {
                        addVehicleMarker(session.getVehicle());
                    }
                    showRentalVehicle();

                } else {
                    hideProgress();
                }

            } else {
                // Any other state stops the countdown, closes a panel that is showing a booking,
                // clears the rental fields and requests available vehicles.
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }
                hideProgress();
                if ((layoutPanel.getVisibility() == View.VISIBLE) && (routePrenotazione.getVisibility() == View.VISIBLE)) {
                    hideCarPanel(null);
                }
                session.setRentalStatus(AppState.RentalStatus.LIBERO);
                session.setPlate(null);
                session.setRentalPlate(null);
                session.setRentalDetail(null);
                session.setRentalId(null);
                requestVehicles("AVAILABLE");

            }

        }

        @Override
        public void onError(Context context,
                                        Intent intent) {
            hideProgress();
        }
    }

    /**
     * Reply to requestBookedVehicle. The fetched vehicle is marked as booked, becomes the
     * session vehicle and starts the charger lookup around its position.
     */
    private class BookedVehicleReceiver extends ActionResultReceiver {

        /**
         * Replaces every cluster item with the fetched vehicle, which becomes the session vehicle,
         * and starts the charger lookup around it.
         */
        @Override
        public void onSuccess(Context context, Intent intent) {
            hideProgress();
            clusterManager.clearItems();
            Veicolo vehicle = (Veicolo) intent.getExtras().getSerializable("data");
            vehicle.setPrenotata(true);
            session.setVehicle(vehicle);
            requestChargersNearVehicle();
            addVehicleMarker(vehicle);
            // Centres only when no rental re-check asked to skip it. The flag is cleared
            // afterwards, so it affects a single reply.
            if (!skipNextUpdate) {
                mapPresenter.centerOnLocation(googleMap, vehicleLocation(vehicle), 10);
            }
            skipNextUpdate = false;
        }

        @Override
        public void onError(Context context, Intent intent) {
            hideProgress();
        }
    }

    /**
     * Success and failure of markAsRead both advance to the next bill after 700 ms, so a failed
     * mark does not stall the chain.
     */
    private class StepNotificationReceiver extends ActionResultReceiver {

        @Override
        public void onSuccess(Context context, Intent intent) {
            billIndex++;

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showNotification(billIndex);
                }
            }, 700);
        }

        @Override
        public void onError(Context context, Intent intent) {
            billIndex++;

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showNotification(billIndex);
                }
            }, 700);
        }
    }

    /**
     * Stores the fetched bills and starts the chain at index 0. An empty list shows nothing, and
     * errors are ignored.
     */
    private class NotificationListReceiver extends ActionResultReceiver {

        @Override
        public void onSuccess(Context context, Intent intent) {

            bills = (ArrayList<NotificationItem>) intent
                    .getExtras().getSerializable("data");
            billIndex = 0;
            billId = 0;
            if (bills.size() > 0) {
                showNotification(billIndex);
            }
        }

        @Override
        public void onError(Context context, Intent intent) {
        }
    }

    /**
     * A new NotificationService is made on each call. It is kept in a field because
     * showNotification() later uses it for markAsRead.
     */
    public void loadNotifications(boolean isPastDue) {

        PendingIntent pi = new NotificationListReceiver()
                .getPendingIntent(getActivity());
        notificationService = new NotificationService(
                getActivity());
        notificationService.fetchNotifications(pi, isPastDue);

    }

    /**
     * Shows the bill at billIndex as an alert. Confirming marks it as read, and
     * StepNotificationReceiver then shows the next one.
     */
    private void showNotification(int billIndex) {
        String invoiceNumber = "";
        String invoiceAmount = "";
        String invoiceDueDate = "";

        Resources res;
        // An index past the end resets billId and ends the chain without a dialog.
        if (billIndex < bills.size()) {
            NotificationItem bill = bills.get(billIndex);
            List<NotificationParams> params = bill.getParams();
            for (NotificationParams p : params) {
                if (p.getName()
                        .equalsIgnoreCase("INVOICE_NUMBER")) {
                    invoiceNumber = p.getValue();
                } else if (p.getName()
                        .equalsIgnoreCase("INVOICE_AMOUNT")) {
                    invoiceAmount = p.getValue();
                } else if (p.getName()
                        .equalsIgnoreCase("INVOICE_DUE_DATE")) {
                    invoiceDueDate = p.getValue();
                }
            }

            // The id is kept for the OK button's markAsRead call.
            billId = bill.getIdNotification();
            boolean isPastDue = bill.getType().equalsIgnoreCase(
                    "PAST_DUE_BILL");

            // invoiceDueDate must be a full ISO date-time for this parser. The day, month and year
            // are joined with slashes and no zero padding.
            org.joda.time.DateTime dueDateTime = org.joda.time.format.ISODateTimeFormat.dateTime().parseDateTime(
                    invoiceDueDate);
            String dueDate = dueDateTime.getDayOfMonth() + "/" + dueDateTime.getMonthOfYear() + "/" + dueDateTime.getYear();

            AlertBuilder builder = new AlertBuilder(getActivity());

            res = getActivity().getResources();

            String alert_message = "";

            if (isPastDue) {
                builder.setTitle(res.getString(R.string.alert_past_due_title_notification));
                // The amount is formatted with two decimals in the default locale. For example,
                // 12.5 becomes 12.50 when the locale uses a dot separator.
                alert_message = res.getString(R.string.alert_text_notification_one)
                        + " "
                        + invoiceNumber
                        + res.getString(R.string.alert_text_notification_two)
                        + " "
                        + String.format("%.2f", Double.valueOf(invoiceAmount))
                        + res.getString(R.string.alert_text_notification_three)
                        + " "
                        + dueDate
                        + res.getString(R.string.alert_text_notification_past_due);
            } else {
                builder.setTitle(res.getString(R.string.alert_insolvent_title_notification));
                alert_message = res.getString(R.string.alert_text_notification_insolvent_message);
            }

            builder.setMessage(alert_message);

            builder.setIconResource(R.drawable.check, -1, -1);

            builder.setIconVisible(Boolean.valueOf(true));

            // Marking the notification as read moves on to the next one
            builder.setPositiveButton(res.getString(R.string.button_ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            // Marks the bill whose dialog was confirmed. Its reply moves billIndex
                            // on by one.
                            PendingIntent pi = new StepNotificationReceiver()
                                    .getPendingIntent(getActivity());
                            notificationService
                                    .markAsRead(pi, billId);

                        }
                    }).show();

        } else {
            // Resetting billId marks that no bill is being shown.
            billId = 0;
        }

    }
}

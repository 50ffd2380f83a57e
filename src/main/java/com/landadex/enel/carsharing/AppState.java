/*
 * Holds the app's process-wide session and rental state as one lazily created instance, and keeps
 * part of it in a private SharedPreferences file and the server context as JSON in SecureStorage.
 * Server replies arrive as maps or Stato objects. updateFromMap and updateFromStato copy ids,
 * server time and flags into the instance and derive rentalStatus, which goes to LIBERO when no
 * usable rental id is left. notifyStatusChange first builds a snapshot of the reply, compares its
 * status with the current one to decide on a PRE_PICKUP_UPDATE broadcast, and only then applies
 * the reply. Several getters reload all persisted fields from preferences on every call.
 */
package com.landadex.enel.carsharing;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.gson.Gson;
import com.landadex.enel.carsharing.model.ContextApp;
import com.landadex.enel.carsharing.model.Depositi;
import com.landadex.enel.carsharing.model.Destinazioni;
import com.landadex.enel.carsharing.model.RentalDetail;
import com.landadex.enel.carsharing.model.Stato;
import com.landadex.enel.carsharing.model.VehicleType;
import com.landadex.enel.carsharing.model.Veicolo;
import com.landadex.enel.carsharing.util.Logger;
import com.landadex.enel.carsharing.util.SecureStorage;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class AppState {
    public String username;
    public boolean authenticated;

    /**
     * Rental lifecycle states. setRentalStatusByName never yields CANCELLED, because any unmatched
     * name falls back to LIBERO, and isPrePickupTransition looks only at LIBERO, PRE_PICKUP and
     * PICKUP.
     */
    public static enum RentalStatus {
        LIBERO,
        PRE_PICKUP,
        PICKUP,
        DROPOFF,
        CANCELLED
    };

    /**
     * Created by the first getInstance call; the context given then is the one kept for all later
     * use.
     */
    private static AppState instance;
    private Context context;
    private SecureStorage secureStorage;
    private SharedPreferences preferences;

    /**
     * Null or -1 both mean no rental for hasActiveRental; loadPreferences stores -1 here when the
     * key is absent.
     */
    private Long rentalId;
    private Long recoveryRentalId;
    private boolean passwordModified;
    private boolean rememberCredentials;
    private boolean askToSaveCredentials;
    private String serverTime;
    private long timeOffset;
    private String pushNotificationId;

    /**
     * Not persisted: each new instance starts as LIBERO, and the value is then derived from ids or
     * set by callers.
     */
    private RentalStatus rentalStatus = RentalStatus.LIBERO;
    private Long bookingId;

    private List<VehicleType> vehicleTypes;
    private List<Depositi> depots;
    private List<Destinazioni> destinations;
    private Boolean enabled;
    private Boolean showQuickTourOnLogin;
    private String plate;
    private Veicolo vehicle;
    private String serviceNote;
    /**
     * Base64 text that decryptKey turns back into a string.
     */
    private final String encryptedKey = "U94OojO3QcHoaBtyAEky5yTPNOTMTi5PYHLIRbUBFEcWRXGmI9AfaQ==";
    private RentalDetail rentalDetail;
    /**
     * Defaults for the map layer toggles, used only while their preference keys have never been
     * written.
     */
    private boolean showZoeInMap = true;
    private boolean showTwizyInMap = true;
    private boolean showZoeColonnineInMap = false;
    private boolean showTwizyColonnineInMap = false;
    private boolean showDepositiInMap = true;
    private boolean needsRefresh = false;
    private boolean pendingSync = false;
    private String selectedPlate;
    private String sessionId;

    private boolean dropoffDone;
    private boolean pickupDone;

    private boolean locked = false;
    private String ticket;
    private String pendingNotes = "";

    private Boolean pendingFlag;
    private Boolean locationGranted;
    private boolean rentalStarted;
    private boolean rentalInProgress;
    private String rentalPlate;
    private boolean parkingLotsLoaded;

    public void setNotes(String notes) {
        pendingNotes = notes;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public boolean isAuthenticated() {
        return authenticated;
    }

    public void setAuthenticated(boolean authenticated) {
        this.authenticated = authenticated;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public void setShowQuickTourOnLogin(Boolean showQuickTourOnLogin) {
        this.showQuickTourOnLogin = showQuickTourOnLogin;
    }

    /**
     * Later calls ignore their context argument and return the instance built by the first call.
     */
    public static AppState getInstance(Context context) {
        if (instance == null) {
            instance = new AppState(context);
        }
        return instance;
    }

    private AppState(Context context) {
        this.context = context;
        secureStorage = new SecureStorage(context, true);
        preferences = context.getSharedPreferences(context.getString(R.string.stato_applicazione_file_key), Context.MODE_PRIVATE);
        // Must come after preferences is assigned, since loadPreferences reads from it.
        loadPreferences();
    }

    /**
     * Builds a snapshot used only for comparison. Context, preferences and storage stay null, so
     * only fields may be read: getRentalId() or any setter that writes preferences would throw.
     * rentalStatus stays LIBERO here; notifyStatusChange sets it from the ids.
     */
    private AppState(Map<String, Object> body) {
        if (body != null) {
            // The casts need Long and String values in the map; an Integer id, for example, throws
            // ClassCastException here.
            rentalId = body.get("idRental") != null ? (Long) body.get("idRental") : null;
            bookingId = body.get("idBooking") != null ? (Long) body.get("idBooking") : null;
            setServerTime(body.get("serverTime") != null ? (String) body.get("serverTime") : null);
            if ( body.get("passwordModified") != null ) {
                passwordModified = (Boolean) body.get("passwordModified");
            }
            setPushNotificationId(body.get("mobilePushNotificationId") != null ? (String) body.get("mobilePushNotificationId") : null);

            if (body.get("repeatTour") != null) {
                showQuickTourOnLogin = (Boolean) body.get("repeatTour");
            }
        }
    }

    /**
     * Only keys present in the body change the ids, the password flag, repeatTour and the server
     * time, but mobilePushNotificationId is always assigned, so a body without it clears the
     * stored push id. Each id setter commits to preferences at once.
     */
    public void updateFromMap(Map<String, ?> body) {
        // Runs first. A null idRental removes the stored key, so the reload inside hasActiveRental
        // then turns rentalId into -1, and the status becomes LIBERO.
        applyRentalId(body);
        applyBookingId(body);
        applyPasswordModified(body);
        applyRepeatTour(body);

        if (body.containsKey("serverTime")) {
            setServerTime((String) body.get("serverTime"));
        }
        setPushNotificationId((String) body.get("mobilePushNotificationId"));

        Logger.debug("CarSharing", "STATO APPLICAZIONE AGGIORNATO: " + this);
    }

    /**
     * Unlike updateFromMap, every field is assigned even when the Stato value is null, so a null
     * booking id removes the stored one. The status is forced to LIBERO only for a null rental id;
     * a non-null id leaves the current status as it is.
     */
    public void updateFromStato(Stato stato) {
        setRentalId(stato.getIdRental());
        if ( stato.getIdRental() == null ) {
            setRentalStatusByName(RentalStatus.LIBERO.toString());
        }
        setBookingId(stato.getIdBooking());
        setServerTime(stato.getServerTime());
        Logger.debug("CarSharing", "STATO APPLICAZIONE AGGIORNATO: " + this);
    }

    /**
     * Matching ignores case, so "pickup" gives PICKUP; "LIBERO", "CANCELLED" and any unknown name
     * all give LIBERO. A null name throws NullPointerException.
     */
    public void setRentalStatusByName(String statusName) {
        if (statusName.equalsIgnoreCase(RentalStatus.PRE_PICKUP.toString())) {
            setRentalStatus(RentalStatus.PRE_PICKUP);
        } else if (statusName.equalsIgnoreCase(RentalStatus.PICKUP.toString())) {
            setRentalStatus(RentalStatus.PICKUP);
        } else if (statusName.equalsIgnoreCase(RentalStatus.DROPOFF.toString())) {
            setRentalStatus(RentalStatus.DROPOFF);
        } else {
            setRentalStatus(RentalStatus.LIBERO);
        }
    }

    //Notify delle transizioni di stato tra libero, prepickup e pickup (anche inverse)
    public void notifyStatusChange(Map<String, Object> body, String action) {
        // The snapshot has no context or preferences, so only its fields and its is* checks may be
        // used.
        AppState stato = new AppState(body);
        // The body holds ids, not a status: no rental id reads as LIBERO, the current rental keeps
        // its status, and a new one starts as a booking.
        if (stato.rentalId != null) {
            // getRentalId reloads the stored id. With 42 stored, a body idRental of 42 keeps the
            // current status and 43 gives PRE_PICKUP; a body without idRental leaves the snapshot
            // LIBERO.
            stato.rentalStatus = stato.rentalId.equals(getRentalId()) ? rentalStatus : RentalStatus.PRE_PICKUP;
        }

        Intent intent = null;
        // Checked before updateFromMap because afterwards the current state already matches the
        // reply and no change could be seen.
        if (isPrePickupTransition(stato)) {
            intent = new Intent("PRE_PICKUP_UPDATE");
        }

        // Applied before the broadcast so receivers that read this instance see the new ids.
        updateFromMap(body);
        if (intent != null) {
            context.sendBroadcast(intent);
        }

    }

    /**
     * True for any change between two different states among LIBERO, PRE_PICKUP and PICKUP, for
     * example PICKUP to LIBERO. It is false when both sides are equal or when the current state is
     * DROPOFF or CANCELLED.
     */
    private boolean isPrePickupTransition(AppState stato) {
        return (isLibero() && (stato.isPrePickup() || stato.isPickup())) ||
                (isPrePickup() && (stato.isLibero() || stato.isPickup())) ||
                (isPickup() && (stato.isPrePickup() || stato.isLibero()));
    }

    public boolean isShowQuickTourOnLogin() {
        // A value never set reads as false.
        return showQuickTourOnLogin != null ? showQuickTourOnLogin : false;
    }

    public boolean isLibero() {
        return rentalStatus.equals(RentalStatus.LIBERO);
    }

    public boolean isPrePickup() {
        return rentalStatus.equals(RentalStatus.PRE_PICKUP);
    }

    public boolean isPickup() {
        return rentalStatus.equals(RentalStatus.PICKUP);
    }

    private void applyPasswordModified(Map<String, ?> body) {
        if (body.containsKey("passwordModified")) {
            setPasswordModified((Boolean) body.get("passwordModified"));
        }
    }

    public void setTicket(String ticket) {
        this.ticket = ticket;
    }

    public void clearTicket() {
        this.ticket = null;
    }

    private void applyRepeatTour(Map<String, ?> body) {
        if (body.containsKey("repeatTour")) {
            setShowQuickTourOnLogin((Boolean) body.get("repeatTour"));
        }
    }

    private void applyRentalId(Map<String, ?> body) {
        if (body.containsKey("idRental")) {
            setRentalId((Long) body.get("idRental"));
        }
        // Evaluated even when the body has no idRental, so a stored id that is missing or -1
        // resets the status to LIBERO on every map update.
        if (!hasActiveRental()) {
            setRentalStatusByName("LIBERO");
        }
    }

    private void applyBookingId(Map<String, ?> body) {
        if (body.containsKey("idBooking")) {
            setBookingId((Long) body.get("idBooking"));
        }
    }

    /**
     * Clears the stored rental id and the in-memory vehicle data; the booking id and the recovery
     * id are left in place.
     */
    public void reset() {
        this.setRentalId(null);
        setVehicle(null);
        setRentalDetail(null);
        setRentalStatus(RentalStatus.LIBERO);
    }

    public boolean hasActiveRental() {
        // Each getRentalId call reloads preferences, and -1 is what loadPreferences stores for a
        // missing key.
        return getRentalId() != null && getRentalId() != -1;
    }

    /**
     * Overwrites six fields with the stored values. Missing ids become -1 rather than null, and
     * askToSaveCredentials defaults to true. Values set through the setters survive because every
     * one of those setters commits before returning.
     */
    private void loadPreferences() {
        recoveryRentalId = preferences.getLong("idNoleggioRecovery", -1);
        rentalId = preferences.getLong("idRental", -1);
        bookingId = preferences.getLong("idBooking", -1);
        passwordModified = preferences.getBoolean("forzaCambioPassword", false);
        rememberCredentials = preferences.getBoolean("salvareCredenziali", false);
        askToSaveCredentials = preferences.getBoolean("chiedereAncoraDiSalvareCredenziali", true);
    }

    /**
     * Reloading here also refreshes bookingId, passwordModified and the credential flags as a side
     * effect.
     */
    public Long getRentalId() {
        loadPreferences();
        return rentalId;
    }

    public void setRentalId(Long rentalId) {
        this.rentalId = rentalId;
        SharedPreferences.Editor editor = preferences.edit();
        if ( rentalId != null ) {
            editor.putLong("idRental", rentalId);
        } else {
            editor.remove("idRental");
        }
        // commit writes synchronously, so the next loadPreferences already reads the new value.
        editor.commit();
    }

    public void setRecoveryRentalId(Long recoveryRentalId) {
        this.recoveryRentalId = recoveryRentalId;
        SharedPreferences.Editor editor = preferences.edit();
        if ( recoveryRentalId != null ) {
            editor.putLong("idNoleggioRecovery", recoveryRentalId);
        } else {
            editor.remove("idNoleggioRecovery");
        }
        editor.commit();
    }

    public void setBookingId(Long bookingId) {
        this.bookingId = bookingId;
        SharedPreferences.Editor editor = preferences.edit();
        if ( bookingId != null ) {
            editor.putLong("idBooking", bookingId);
        } else {
            editor.remove("idBooking");
        }
        editor.commit();
    }

    /**
     * Reads the stored flag, so a change committed elsewhere to the same file is seen here.
     */
    public boolean isPasswordModified() {
        loadPreferences();
        return passwordModified;
    }

    public void setPasswordModified(boolean passwordModified) {
        this.passwordModified = passwordModified;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("forzaCambioPassword", passwordModified);
        editor.commit();
    }

    /**
     * Null ids on either side count as -1, so a missing id matches a stored -1. getRentalId() and
     * getBookingId() themselves give -1 when nothing is stored.
     */
    public boolean matchesStato(Stato stato) {
        long currentBookingId = -1;
        long currentRentalId = -1;
        long statoBookingId = -1;
        long statoRentalId = -1;
        // The booking id is read before getRentalId reloads, so it is the in-memory value.
        // Example: booking 7 and no stored rental, against a Stato with booking 7 and a null
        // rental, compares 7 with 7 and -1 with -1 and returns true.
        if ( getBookingId() != null ) {
            currentBookingId = getBookingId();
        }
        if ( getRentalId() != null ) {
            currentRentalId = getRentalId();
        }
        if ( stato.getIdBooking() != null ) {
            statoBookingId = stato.getIdBooking();
        }
        if ( stato.getIdRental() != null ) {
            statoRentalId = stato.getIdRental();
        }
        return currentBookingId == statoBookingId && currentRentalId == statoRentalId;
    }

    public RentalStatus getRentalStatus() {
        return rentalStatus;
    }

    public void setRentalStatus(RentalStatus rentalStatus) {
        this.rentalStatus = rentalStatus;
    }

    public boolean isRememberCredentials() {
        loadPreferences();
        return rememberCredentials;
    }

    public void setRememberCredentials(boolean rememberCredentials) {
        this.rememberCredentials = rememberCredentials;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("salvareCredenziali", rememberCredentials);
        editor.commit();
    }

    public void setAskToSaveCredentials(boolean value) {
        this.askToSaveCredentials = value;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("chiedereAncoraDiSalvareCredenziali", value);
        editor.commit();
    }

    @Override
    public String toString() {
        // Calls getRentalId, so every log of this object reloads preferences.
        return "StatoApplicazione [idNoleggio=" + getRentalId() + ", forzaCambioPassword=" + passwordModified
                + ", statoNoleggio=" + rentalStatus + ", salvareCredenziali=" + rememberCredentials +
                ", chiedereAncoraDiSalvareCredenziali=" + askToSaveCredentials + ", abilitato=" + enabled +
                ", showQuickTourOnLogin=" + showQuickTourOnLogin + ", timeOffset=" + timeOffset + "]";
    }

    /**
     * The JSON copy survives restarts, but the three lists are kept only in memory, and
     * loadContextApp does not fill them again.
     */
    public void saveContextApp(ContextApp contextApp) {
        Gson gson = new Gson();
        secureStorage.put("contextApp", gson.toJson(contextApp));
        // The booking screen's lists come with the context.
        vehicleTypes = contextApp.getVehicleTypes();
        depots = contextApp.getDepots();
        destinations = contextApp.getDestinations();
    }

    public ContextApp loadContextApp() {
        return new Gson().fromJson(secureStorage.get("contextApp"), ContextApp.class);
    }

    public String getServerTime() {
        return serverTime;
    }

    public void setServerTime(String serverTime) {
        this.serverTime = serverTime;
    }

    /**
     * Unlike getRentalId this does not reload, so it shows the value from the last load or set.
     */
    public Long getBookingId() {
        return bookingId;
    }

    /**
     * Holds -1 when no recovery id has been stored.
     */
    public Long getRecoveryRentalId() {
        return recoveryRentalId;
    }

    public void setPushNotificationId(String notificationId) {
        pushNotificationId = notificationId;
    }

    public List<VehicleType> getVehicleTypes() {
        return vehicleTypes;
    }

    public List<Depositi> getDepots() {
        return depots;
    }

    public List<Destinazioni> getDestinations() {
        return destinations;
    }

    public String getPlate() {
        return plate;
    }

    public void setPlate(String plate) {
        this.plate = plate;
    }

    public Veicolo getVehicle() {
        return vehicle;
    }

    public void setVehicle(Veicolo vehicle) {
        this.vehicle = vehicle;
    }

    public void setServiceNote(String note) {
        this.serviceNote = note;
    }

    public RentalDetail getRentalDetail() {
        return rentalDetail;
    }

    public void setRentalDetail(RentalDetail rentalDetail) {
        this.rentalDetail = rentalDetail;
    }

    public boolean isShowZoeInMap() {
        // The current field value serves as the default, so a stored value always wins, and on
        // first run the field's initial value of true is returned.
        showZoeInMap = preferences.getBoolean("SET_SHOW_ZOE_IN_MAP", showZoeInMap);
        return showZoeInMap;
    }

    public void setShowZoeInMap(boolean showZoeInMap) {
        // Committed first; the field is only updated after the write has returned.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("SET_SHOW_ZOE_IN_MAP", showZoeInMap);
        editor.commit();
        this.showZoeInMap = showZoeInMap;
    }

    public boolean isShowTwizyInMap() {
        showTwizyInMap = preferences.getBoolean("SET_SHOW_TWIZY_IN_MAP", showTwizyInMap);
        return showTwizyInMap;
    }

    public void setShowTwizyInMap(boolean showTwizyInMap) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("SET_SHOW_TWIZY_IN_MAP", showTwizyInMap);
        editor.commit();
        this.showTwizyInMap = showTwizyInMap;
    }

    public boolean isShowZoeColonnineInMap() {
        // Defaults to false until the toggle is first saved.
        showZoeColonnineInMap = preferences.getBoolean("SET_SHOW_ZOE_COLONNINE_IN_MAP", showZoeColonnineInMap);
        return showZoeColonnineInMap;
    }

    public void setShowZoeColonnineInMap(boolean showZoeColonnineInMap) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("SET_SHOW_ZOE_COLONNINE_IN_MAP", showZoeColonnineInMap);
        editor.commit();
        this.showZoeColonnineInMap = showZoeColonnineInMap;
    }

    public boolean isShowTwizyColonnineInMap() {
        showTwizyColonnineInMap = preferences.getBoolean("SET_SHOW_TWIZY_COLONNINE_IN_MAP", showTwizyColonnineInMap);
        return showTwizyColonnineInMap;
    }

    public void setShowTwizyColonnineInMap(boolean showTwizyColonnineInMap) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("SET_SHOW_TWIZY_COLONNINE_IN_MAP", showTwizyColonnineInMap);
        editor.commit();
        this.showTwizyColonnineInMap = showTwizyColonnineInMap;
    }

    public boolean isNeedsRefresh() {
        return needsRefresh;
    }

    public void setNeedsRefresh(boolean needsRefresh) {
        this.needsRefresh = needsRefresh;
    }

    public boolean isPendingSync() {
        return pendingSync;
    }

    public void setPendingSync(boolean pendingSync) {
        this.pendingSync = pendingSync;
    }

    public String getSelectedPlate() {
        return selectedPlate;
    }

    public void setSelectedPlate(String selectedPlate) {
        this.selectedPlate = selectedPlate;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public Boolean getPendingFlag() {
        return pendingFlag;
    }

    public void setPendingFlag(Boolean pendingFlag) {
        this.pendingFlag = pendingFlag;
    }

    public boolean isShowDepositiInMap() {
        // Same pattern as the other map toggles, with a default of true.
        showDepositiInMap = preferences.getBoolean("SET_SHOW_DEPOSITI_IN_MAP", showDepositiInMap);
        return showDepositiInMap;
    }

    public void setShowDepositiInMap(boolean showDepositiInMap) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("SET_SHOW_DEPOSITI_IN_MAP", showDepositiInMap);
        editor.commit();
        this.showDepositiInMap = showDepositiInMap;
    }

    public boolean isDropoffDone() {
        return dropoffDone;
    }

    public void setDropoffDone(boolean dropoffDone) {
        this.dropoffDone = dropoffDone;
    }

    public boolean isPickupDone() {
        return pickupDone;
    }

    public void setPickupDone(boolean pickupDone) {
        this.pickupDone = pickupDone;
    }

    public void setLocationGranted(Boolean locationGranted) {
        this.locationGranted = locationGranted;
    }

    public void setRentalStarted(boolean rentalStarted) {
        this.rentalStarted = rentalStarted;
    }

    public void setRentalInProgress(boolean rentalInProgress) {
        this.rentalInProgress = rentalInProgress;
    }

    public void setRentalPlate(String rentalPlate) {
        this.rentalPlate = rentalPlate;
    }

    public void setParkingLotsLoaded(boolean parkingLotsLoaded) {
        this.parkingLotsLoaded = parkingLotsLoaded;
    }

    // Decrypts the stored key with a DES key derived from the app name
    public String decryptKey() {
        // Builds a DES key from the UTF-8 bytes of the app_name resource. DESKeySpec uses the
        // first 8 bytes and throws if there are fewer. The transformation "DES" leaves mode and
        // padding to the provider's default.
        String decryptedKey = null;
        try {
            DESKeySpec keySpec = new DESKeySpec(context.getResources().getString(R.string.app_name).getBytes("UTF8"));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey key = keyFactory.generateSecret(keySpec);
            byte[] encrypedPwdBytes = Base64.decode(encryptedKey, Base64.DEFAULT);
            Cipher desCipher = Cipher.getInstance("DES");
            desCipher.init(Cipher.DECRYPT_MODE, key);
            byte[] decryptedTextBytes = desCipher.doFinal(encrypedPwdBytes);
            decryptedKey = new String(decryptedTextBytes, StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            decryptedKey = null;
        }
        return decryptedKey;
    }
}

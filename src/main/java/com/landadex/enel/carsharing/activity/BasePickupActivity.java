package com.landadex.enel.carsharing.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.landadex.enel.carsharing.AlertHelper;
import com.landadex.enel.carsharing.CallAssistance;
import com.landadex.enel.carsharing.R;
import com.landadex.enel.carsharing.Tracker;

import java.util.ArrayList;
import java.util.List;

/**
 * The QR code screen: title, description and negative button come from the hooks. The scan is
 * asked from a scanner app by an activity result; its text becomes code and qrCodes, then
 * validateQrCode runs. A button switches to plate entry.
 */
public abstract class BasePickupActivity extends BaseActivity {
    /** The intent a scanner app answers, and the extra holding the scanned text in its result. */
    public static final String SCAN_ACTION = "com.google.zxing.client.android.SCAN";
    public static final String SCAN_RESULT = "SCAN_RESULT";
    static final int SCAN_REQUEST = 1;

    /** The last scanned text, and the codes of that scan. */
    protected String code;
    protected List<String> qrCodes = new ArrayList<String>();
    protected AlertHelper loader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base_pickup);
        ((TextView) findViewById(R.id.pickup_title)).setText(getTitleRes());
        ((TextView) findViewById(R.id.pickup_description)).setText(getDescriptionRes());
        ((Button) findViewById(R.id.pickup_negative_button)).setText(getCancelTextRes());
        // The code to scan is the one on the booked vehicle, which carries its plate.
        appState.setSelectedPlate(appState.getPlate());
        if (savedInstanceState == null) {
            requestScan();
        }
    }

    protected abstract int getTitleRes();

    protected int getDescriptionRes() {
        return R.string.pickup_scan_description;
    }

    protected int getCancelTextRes() {
        return R.string.pickup_cancel;
    }

    /**
     * The negative button's action. By default it leaves the screen.
     */
    protected void onNegativeAction() {
        finish();
    }

    /**
     * Called after each scan, with code and qrCodes set.
     */
    protected void validateQrCode() {
    }

    public abstract void onInputTargaClick(View view);

    public void onScanClick(View view) {
        requestScan();
    }

    public void onNegativeClick(View view) {
        onNegativeAction();
    }

    protected AlertHelper createLoader() {
        return new AlertHelper(this);
    }

    /**
     * Drops the pickup under way on this screen: the pending flag is cleared, so the next scan
     * must match again.
     */
    protected void cancelPickup() {
        appState.setPendingFlag(false);
    }

    protected void callAssistance() {
        Tracker.getInstance().trackEvent("P2", "call");
        CallAssistance.call(this, this);
    }

    private void requestScan() {
        Intent scan = new Intent(SCAN_ACTION);
        scan.putExtra("SCAN_MODE", "QR_CODE_MODE");
        startActivityForResult(scan, SCAN_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SCAN_REQUEST && resultCode == RESULT_OK && data != null) {
            code = data.getStringExtra(SCAN_RESULT);
            qrCodes = new ArrayList<String>();
            qrCodes.add(code);
            validateQrCode();
        }
    }
}

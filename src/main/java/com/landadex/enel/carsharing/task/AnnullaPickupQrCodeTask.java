package com.landadex.enel.carsharing.task;

import android.app.PendingIntent;
import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.Map;

/**
 * Cancels the pickup of the given rental, proven by the vehicle's scanned QR code. The reply
 * carries nothing the app reads.
 */
public class AnnullaPickupQrCodeTask extends PostRequestTask {

    /** The body field that carries the proof: "qrCode" here. */
    private final String proofName;
    private final String proof;
    private final Long rentalId;

    public AnnullaPickupQrCodeTask(String code, Long rentalId, PendingIntent call, Context context) {
        this("qrCode", code, rentalId, call, context);
    }

    AnnullaPickupQrCodeTask(String proofName, String proof, Long rentalId, PendingIntent call, Context context) {
        super(call, context);
        this.proofName = proofName;
        this.proof = proof;
        this.rentalId = rentalId;
    }

    @Override
    public String getRequestPath() {
        return "users/self/rentals/" + rentalId + "/pickup/cancel";
    }

    @Override
    public Map<String, String> getRequestParameters() {
        return null;
    }

    @Override
    public String getBodyParameters() {
        try {
            return new JSONObject().put(proofName, proof).toString();
        } catch (JSONException e) {
            return null;
        }
    }

    @Override
    public Serializable decodeResponse(JSONObject response) {
        return null;
    }
}

/*
 * Counts and the listener are fixed when the dialog is built. onCreateDialog reads the five stored
 * flags from AppState into switches through bind and labels each switch with its count. OK writes
 * every switch back to its flag, then calls the listener with the same values. Close only
 * dismisses, so the stored flags stay as they were.
 */
package com.landadex.enel.carsharing.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Switch;

import com.landadex.enel.carsharing.AppState;
import com.landadex.enel.carsharing.R;

/**
 * The map filters: one switch per vehicle model, charger type and the parking areas, each with
 * its count. OK stores the choices in AppState's map flags and hands them to the listener.
 */
public class MapFilterDialog extends DialogFragment {

    /**
     * Arguments come in switch order: the two models, the combo and semi-fast chargers, then
     * parking.
     */
    public interface OnFilterChangedListener {
        void onFilterChanged(boolean showZoe, boolean showTwizy, boolean showComboColonnine,
                             boolean showSemiFastColonnine, boolean showParking);
    }

    /**
     * The totals only fill the switch labels and never change which switches are on.
     */
    private final int totalZoe;
    private final int totalTwizy;
    private final int totalComboColonnine;
    private final int totalSemiFastColonnine;
    private final int totalParkingLots;
    private final OnFilterChangedListener listener;

    /**
     * Combo chargers are those with plug type "01", semi-fast those with "02".
     */
    public MapFilterDialog(int totalZoe, int totalTwizy, int totalComboColonnine,
                           int totalSemiFastColonnine, int totalParkingLots,
                           OnFilterChangedListener listener) {
        this.totalZoe = totalZoe;
        this.totalTwizy = totalTwizy;
        this.totalComboColonnine = totalComboColonnine;
        this.totalSemiFastColonnine = totalSemiFastColonnine;
        this.totalParkingLots = totalParkingLots;
        this.listener = listener;
    }

    /**
     * The switches start from the stored flags. The combo flag is the one the map reads for plug
     * type "01" (isShowZoeColonnineInMap), the semi-fast flag the one for "02", and the parking
     * flag is kept as setShowDepositiInMap.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The session is held final so the OK handler writes to the same AppState the switches
        // were read from.
        final AppState session = AppState.getInstance(getActivity());
        // The parent is null because the AlertDialog supplies the container through setView.
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_map_filter, null);
        final Switch zoe = bind(view, R.id.map_filter_zoe, R.string.map_filter_zoe, totalZoe,
                session.isShowZoeInMap());
        final Switch twizy = bind(view, R.id.map_filter_twizy, R.string.map_filter_twizy, totalTwizy,
                session.isShowTwizyInMap());
        final Switch combo = bind(view, R.id.map_filter_combo, R.string.map_filter_combo,
                totalComboColonnine, session.isShowZoeColonnineInMap());
        final Switch semiFast = bind(view, R.id.map_filter_semi_fast, R.string.map_filter_semi_fast,
                totalSemiFastColonnine, session.isShowTwizyColonnineInMap());
        final Switch parking = bind(view, R.id.map_filter_parking, R.string.map_filter_parking,
                totalParkingLots, session.isShowDepositiInMap());

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.map_filter_title)
                .setView(view)
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Flags are stored before the listener runs, so a listener that reads
                        // AppState already sees the new choices.
                        session.setShowZoeInMap(zoe.isChecked());
                        session.setShowTwizyInMap(twizy.isChecked());
                        session.setShowZoeColonnineInMap(combo.isChecked());
                        session.setShowTwizyColonnineInMap(semiFast.isChecked());
                        session.setShowDepositiInMap(parking.isChecked());
                        // The listener gets the switch states directly, matching the flags just
                        // written.
                        listener.onFilterChanged(zoe.isChecked(), twizy.isChecked(),
                                combo.isChecked(), semiFast.isChecked(), parking.isChecked());
                    }
                })
                .setNegativeButton(R.string.button_close, null)
                .create();
    }

    private Switch bind(View view, int id, int textRes, int count, boolean checked) {
        Switch filter = (Switch) view.findViewById(id);
        // The count is the format argument of the label, so a count of 12 appears as 12 in the
        // switch text.
        filter.setText(getString(textRes, count));
        filter.setChecked(checked);
        return filter;
    }
}

/*
 * Moves a vehicle-condition report (Segnalazione) between an activity's form views and one JSON
 * entry in the app-state preferences file. readSegnalazione and fillForm map the two cleanliness
 * radio groups, six body-damage toggles and the notes field in opposite directions. validateForm
 * checks the required answers, and saveSegnalazione, loadSegnalazione and clearSegnalazione keep a
 * single stored copy under the key "segnalazione". Every view lookup is by id in the given
 * activity, so the form layout must already be inflated.
 */
package com.landadex.enel.carsharing;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.gson.Gson;
import com.landadex.enel.carsharing.model.ProblemiCarrozzeria;
import com.landadex.enel.carsharing.validation.RequiredFieldError;
import com.landadex.enel.carsharing.validation.ValidationError;

import java.util.ArrayList;

public final class SegnalazioneForm {

    public static Segnalazione readSegnalazione(Activity activity) {
        Segnalazione seg = new Segnalazione();
        // An unanswered group reads as false, the same as "no"; only validateForm tells the two
        // cases apart.
        seg.setInteriorClean(((RadioGroup) activity.findViewById(R.id.car_interior_clean)).getCheckedRadioButtonId() == R.id.car_interior_clean_yes);
        seg.setExteriorClean(((RadioGroup) activity.findViewById(R.id.car_exterior_clean)).getCheckedRadioButtonId() == R.id.car_exterior_clean_yes);
        ToggleButton frontLeft = (ToggleButton) activity.findViewById(R.id.front_left_problem_toggle);
        ToggleButton rearLeft = (ToggleButton) activity.findViewById(R.id.rear_left_problem_toggle);
        ToggleButton centerLeft = (ToggleButton) activity.findViewById(R.id.center_left_problem_toggle);
        ToggleButton frontRight = (ToggleButton) activity.findViewById(R.id.front_right_problem_toggle);
        ToggleButton rearRight = (ToggleButton) activity.findViewById(R.id.rear_right_problem_toggle);
        ToggleButton centerRight = (ToggleButton) activity.findViewById(R.id.center_right_problem_toggle);
        seg.getProblemiCarrozzeria().setAnterioreSinistra(frontLeft.isChecked());
        seg.getProblemiCarrozzeria().setPosterioreSinistra(rearLeft.isChecked());
        seg.getProblemiCarrozzeria().setLateraleSinistra(centerLeft.isChecked());
        seg.getProblemiCarrozzeria().setAnterioreDestra(frontRight.isChecked());
        seg.getProblemiCarrozzeria().setPosterioreDestra(rearRight.isChecked());
        seg.getProblemiCarrozzeria().setLateraleDestra(centerRight.isChecked());
        seg.setNotes(((EditText) activity.findViewById(R.id.segnalazione_notes)).getText().toString());
        return seg;
    }

    /**
     * All checks run and errors are collected rather than stopping at the first. With chkPlug
     * true, the plug answered "no" and exterior cleanliness unanswered, two errors come back; with
     * chkPlug false at most two are possible.
     */
    public static ArrayList<ValidationError> validateForm(Activity activity, boolean chkPlug) {
        ArrayList<ValidationError> errors = new ArrayList<>();
        if ( chkPlug ) {
            final RadioGroup exterior_plug = (RadioGroup) activity.findViewById(R.id.car_exterior_plug);
            if ( !hasSelection(exterior_plug) ) {
                TextView txt = (TextView) activity.findViewById(R.id.car_exterior_plug_text);
                errors.add(new RequiredFieldError(txt, activity.getResources().getString(R.string.segnalazione_select_value)));
            } else {
                // Only the "yes" answer is accepted for the plug
                if ( exterior_plug.getCheckedRadioButtonId() != R.id.car_plug_clean_yes ) {
                    // A "no" answer gets the same message as an unanswered group.
                    TextView txt = (TextView) activity.findViewById(R.id.car_exterior_plug_text);
                    errors.add(new RequiredFieldError(txt, activity.getResources().getString(R.string.segnalazione_select_value)));
                }
            }
        }
        final RadioGroup exterior_clean = (RadioGroup) activity.findViewById(R.id.car_exterior_clean);
        if ( !hasSelection(exterior_clean) ) {
            TextView txt = (TextView) activity.findViewById(R.id.car_exterior_clean_text);
            errors.add(new RequiredFieldError(txt, activity.getResources().getString(R.string.segnalazione_select_value)));
        }
        final RadioGroup interior_clean = (RadioGroup) activity.findViewById(R.id.car_interior_clean);
        if ( !hasSelection(interior_clean) ) {
            TextView txt = (TextView) activity.findViewById(R.id.car_interior_clean_text);
            errors.add(new RequiredFieldError(txt, activity.getResources().getString(R.string.segnalazione_select_value)));
        }

        return errors;
    }

    private static boolean hasSelection(final RadioGroup group) {
        // -1 is what RadioGroup reports when no button is checked.
        return group.getCheckedRadioButtonId() != -1;
    }

    public static void setCleanListeners(Activity activity, RadioGroup.OnCheckedChangeListener listener) {
        RadioGroup exterior_clean = (RadioGroup) activity.findViewById(R.id.car_exterior_clean);
        exterior_clean.setOnCheckedChangeListener(listener);
        RadioGroup interior_clean = (RadioGroup) activity.findViewById(R.id.car_interior_clean);
        interior_clean.setOnCheckedChangeListener(listener);
    }

    /**
     * Always checks either yes or no, so a restored form never shows an unanswered cleanliness
     * group. The plug group is not touched.
     */
    public static void fillForm(Segnalazione seg, Activity activity) {
        RadioGroup interior_clean = (RadioGroup) activity.findViewById(R.id.car_interior_clean);
        if ( seg.isInteriorClean() ) {
            interior_clean.check(R.id.car_interior_clean_yes);
        } else {
            interior_clean.check(R.id.car_interior_clean_no);
        }
        RadioGroup exterior_clean = (RadioGroup) activity.findViewById(R.id.car_exterior_clean);
        if ( seg.isExteriorClean() ) {
            exterior_clean.check(R.id.car_exterior_clean_yes);
        } else {
            exterior_clean.check(R.id.car_exterior_clean_no);
        }
        ProblemiCarrozzeria problemi = seg.getProblemiCarrozzeria();
        ToggleButton frontLeft = (ToggleButton) activity.findViewById(R.id.front_left_problem_toggle);
        ToggleButton rearLeft = (ToggleButton) activity.findViewById(R.id.rear_left_problem_toggle);
        ToggleButton centerLeft = (ToggleButton) activity.findViewById(R.id.center_left_problem_toggle);
        ToggleButton frontRight = (ToggleButton) activity.findViewById(R.id.front_right_problem_toggle);
        ToggleButton rearRight = (ToggleButton) activity.findViewById(R.id.rear_right_problem_toggle);
        ToggleButton centerRight = (ToggleButton) activity.findViewById(R.id.center_right_problem_toggle);
        frontLeft.setChecked(problemi.isAnterioreSinistra());
        rearLeft.setChecked(problemi.isPosterioreSinistra());
        centerLeft.setChecked(problemi.isLateraleSinistra());
        frontRight.setChecked(problemi.isAnterioreDestra());
        rearRight.setChecked(problemi.isPosterioreDestra());
        centerRight.setChecked(problemi.isLateraleDestra());
        ((EditText) activity.findViewById(R.id.segnalazione_notes)).setText(seg.getNotes());
    }

    /**
     * The report goes into the same preferences file as AppState's ids. One key is used for every
     * rental, so saving replaces any earlier report.
     */
    public static void saveSegnalazione(Segnalazione seg, Context context, Long idNoleggio) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                context.getString(R.string.stato_applicazione_file_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("segnalazione", new Gson().toJson(seg));
        editor.commit();
    }

    /**
     * Reads the single stored report, whatever rental id is passed.
     */
    public static Segnalazione loadSegnalazione(Context context, Long idNoleggio) {
        SharedPreferences sharedPref =
                context.getSharedPreferences(context.getString(R.string.stato_applicazione_file_key), Context.MODE_PRIVATE);
        Gson gson = new Gson();
        return gson.fromJson(sharedPref.getString("segnalazione", ""), Segnalazione.class);
    }

    public static void clearSegnalazione(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                context.getString(R.string.stato_applicazione_file_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        // Putting null removes the key, so a later loadSegnalazione falls back to its default
        // string.
        editor.putString("segnalazione", null);
        editor.commit();
    }
}

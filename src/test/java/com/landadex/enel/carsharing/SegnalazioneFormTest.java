/*
 * Checks a full round trip of the pickup checklist through SegnalazioneForm. Answers are set by
 * clicks on one screen instance, read into a value and saved under id 100. They are then loaded
 * and filled into a second, freshly built instance and finally cleared. Because the second
 * instance has its own views, the answers can only reach it through the saved data.
 */
package com.landadex.enel.carsharing;

import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.ToggleButton;

import com.landadex.enel.carsharing.activity.pickup.PickupConfermaActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The checklist on the pickup confirmation screen is read, saved, loaded into a fresh
 * screen, filled back and cleared.
 */
@RunWith(RobolectricTestRunner.class)
public class SegnalazioneFormTest extends AppTestSupport {

    @Test
    public void checklistSurvivesSaveLoadAndFillUntilCleared() {
        // setup() drives create, start and resume, so the views exist and accept clicks.
        PickupConfermaActivity first = Robolectric.buildActivity(PickupConfermaActivity.class).setup().get();
        first.findViewById(R.id.car_exterior_clean_yes).performClick();
        first.findViewById(R.id.car_interior_clean_no).performClick();
        // One click turns the toggle on; the front left toggle is never touched, so its unchecked
        // state can be checked after the reload.
        first.findViewById(R.id.rear_right_problem_toggle).performClick();
        ((EditText) first.findViewById(R.id.segnalazione_notes)).setText("Dent on the boot");
        // The same id, 100L, is passed to save, to both loads and, through the clear check, to the
        // final load.
        SegnalazioneForm.saveSegnalazione(SegnalazioneForm.readSegnalazione(first), first, 100L);

        PickupConfermaActivity second = Robolectric.buildActivity(PickupConfermaActivity.class).setup().get();
        // The second screen is built from scratch, so fillForm is the only thing that can set its
        // views.
        SegnalazioneForm.fillForm(SegnalazioneForm.loadSegnalazione(second, 100L), second);
        assertEquals(R.id.car_exterior_clean_yes, ((RadioGroup) second.findViewById(R.id.car_exterior_clean)).getCheckedRadioButtonId());
        assertEquals(R.id.car_interior_clean_no, ((RadioGroup) second.findViewById(R.id.car_interior_clean)).getCheckedRadioButtonId());
        assertTrue(((ToggleButton) second.findViewById(R.id.rear_right_problem_toggle)).isChecked());
        assertFalse(((ToggleButton) second.findViewById(R.id.front_left_problem_toggle)).isChecked());
        assertEquals("Dent on the boot", ((EditText) second.findViewById(R.id.segnalazione_notes)).getText().toString());

        // After clearing, loading id 100 must give null.
        SegnalazioneForm.clearSegnalazione(second);
        assertNull(SegnalazioneForm.loadSegnalazione(second, 100L));
    }
}

package com.landadex.enel.carsharing.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.landadex.enel.carsharing.R;
import com.landadex.enel.carsharing.fragments.OnFormChangeListener;
import com.landadex.enel.carsharing.fragments.RegistrationEmailFragment;
import com.landadex.enel.carsharing.fragments.RegistrationLicenceFragment;
import com.landadex.enel.carsharing.model.Account;
import com.landadex.enel.carsharing.validation.ValidationError;

import java.util.List;

/**
 * Hosts the registration steps for one account: the email step, then the licence step. Next moves
 * on only when the current step's isValid() passes; after the licence step the screen closes.
 */
public class RegistrationActivity extends FragmentActivity implements OnFormChangeListener {

    private final Account account = new Account();
    private RegistrationEmailFragment emailStep;
    private RegistrationLicenceFragment licenceStep;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);
        emailStep = RegistrationEmailFragment.newInstance(account);
        getFragmentManager().beginTransaction().replace(R.id.registration_container, emailStep).commit();
    }

    /**
     * Nothing to do: the step shows its first error itself when Next is pressed.
     */
    @Override
    public void onFormChanged(List<ValidationError> errors) {
    }

    public void onNextClick(View view) {
        if (licenceStep == null) {
            if (emailStep.isValid()) {
                licenceStep = RegistrationLicenceFragment.newInstance(account);
                getFragmentManager().beginTransaction().replace(R.id.registration_container, licenceStep).commit();
            }
        } else if (licenceStep.isValid()) {
            finish();
        }
    }
}

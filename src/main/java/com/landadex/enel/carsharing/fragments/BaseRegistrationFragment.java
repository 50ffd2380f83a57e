/*
 * Empty abstract base that RegistrationEmailFragment extends, adding nothing to
 * android.app.Fragment.
 */
package com.landadex.enel.carsharing.fragments;

import android.app.Fragment;

public abstract class BaseRegistrationFragment extends Fragment {
}

package com.landadex.enel.carsharing.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.landadex.enel.carsharing.R;
import com.landadex.enel.carsharing.model.Solution;
import com.landadex.enel.carsharing.util.DateUtils;

import java.util.List;

/**
 * Lists the alternative solutions of a booking search. The one picked goes to the hosting
 * activity, which must implement SolutionListener.
 */
public class SolutionListFragment extends DialogFragment {

    /**
     * Receives the solution the user picked.
     */
    public interface SolutionListener {
        void onSolutionSelected(Solution solution);
    }

    private final List<Solution> solutions;

    public SolutionListFragment(List<Solution> solutions) {
        this.solutions = solutions;
    }

    /**
     * Each row shows the start, the end, the depot and the vehicle type.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String[] rows = new String[solutions.size()];
        for (int i = 0; i < rows.length; i++) {
            Solution solution = solutions.get(i);
            rows[i] = getString(R.string.booking_solution_row, DateUtils.formatDateTime(solution.getDataStart()),
                    DateUtils.formatDateTime(solution.getDataEnd()), solution.getDeposits().getName(),
                    solution.getVehicleType().getLabel());
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.label_alternative_list)
                .setItems(rows, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((SolutionListener) getActivity()).onSolutionSelected(solutions.get(which));
                    }
                })
                .create();
    }
}

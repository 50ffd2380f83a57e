package com.landadex.enel.carsharing.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The booking search result: the solutions for the exact criteria, else the alternatives. Both
 * lists are empty, never null, when the server leaves them out.
 */
public class SearchBooking implements Serializable {
    private List<Solution> listaSoluzioni = new ArrayList<Solution>();
    private List<Solution> listaAlternative = new ArrayList<Solution>();

    public List<Solution> getListaSoluzioni() {
        return listaSoluzioni;
    }

    public List<Solution> getListaAlternative() {
        return listaAlternative;
    }
}

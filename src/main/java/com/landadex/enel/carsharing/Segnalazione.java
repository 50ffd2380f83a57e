package com.landadex.enel.carsharing;

import com.landadex.enel.carsharing.model.ProblemiCarrozzeria;

/**
 * The damage report of a pickup: cleanliness answers, bodywork problems per side and free notes.
 * Mapped with Gson both ways; a new report already holds its (empty) bodywork problems.
 */
public class Segnalazione {
    private boolean interiorClean;
    private boolean exteriorClean;
    private ProblemiCarrozzeria problemiCarrozzeria = new ProblemiCarrozzeria();
    private String notes;

    public boolean isInteriorClean() {
        return interiorClean;
    }

    public void setInteriorClean(boolean interiorClean) {
        this.interiorClean = interiorClean;
    }

    public boolean isExteriorClean() {
        return exteriorClean;
    }

    public void setExteriorClean(boolean exteriorClean) {
        this.exteriorClean = exteriorClean;
    }

    public ProblemiCarrozzeria getProblemiCarrozzeria() {
        return problemiCarrozzeria;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    @Override
    public String toString() {
        return "Segnalazione [interiorClean=" + interiorClean + ", exteriorClean=" + exteriorClean
                + ", problemiCarrozzeria=" + problemiCarrozzeria + ", notes=" + notes + "]";
    }
}

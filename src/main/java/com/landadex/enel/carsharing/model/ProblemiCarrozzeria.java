/*
 * Records bodywork damage as six independent boolean flags, one per position, all false until
 * their setters are called, with a toString that reports every flag.
 */
package com.landadex.enel.carsharing.model;

/**
 * Bodywork damage of a vehicle, one flag per side: front, rear and side, left and right.
 */
public class ProblemiCarrozzeria {
    /**
     * Left-side flags for front, rear and side; the three right-side flags below mirror them in
     * the same order.
     */
    private boolean anterioreSinistra;
    private boolean posterioreSinistra;
    private boolean lateraleSinistra;
    private boolean anterioreDestra;
    private boolean posterioreDestra;
    private boolean lateraleDestra;

    /**
     * Getters use the "is" prefix of boolean bean properties and only return the stored value.
     */
    public boolean isAnterioreSinistra() {
        return anterioreSinistra;
    }

    /**
     * Each setter only stores its flag, so setters may run in any order, and a repeated call keeps
     * the last value.
     */
    public void setAnterioreSinistra(boolean anterioreSinistra) {
        this.anterioreSinistra = anterioreSinistra;
    }

    public boolean isPosterioreSinistra() {
        return posterioreSinistra;
    }

    public void setPosterioreSinistra(boolean posterioreSinistra) {
        this.posterioreSinistra = posterioreSinistra;
    }

    public boolean isLateraleSinistra() {
        return lateraleSinistra;
    }

    public void setLateraleSinistra(boolean lateraleSinistra) {
        this.lateraleSinistra = lateraleSinistra;
    }

    public boolean isAnterioreDestra() {
        return anterioreDestra;
    }

    public void setAnterioreDestra(boolean anterioreDestra) {
        this.anterioreDestra = anterioreDestra;
    }

    public boolean isPosterioreDestra() {
        return posterioreDestra;
    }

    public void setPosterioreDestra(boolean posterioreDestra) {
        this.posterioreDestra = posterioreDestra;
    }

    public boolean isLateraleDestra() {
        return lateraleDestra;
    }

    public void setLateraleDestra(boolean lateraleDestra) {
        this.lateraleDestra = lateraleDestra;
    }

    /**
     * Prints all six flags in field order, false ones included, for example "ProblemiCarrozzeria
     * [anterioreSinistra=true, posterioreSinistra=false, ...]".
     */
    @Override
    public String toString() {
        return "ProblemiCarrozzeria [anterioreSinistra=" + anterioreSinistra + ", posterioreSinistra="
                + posterioreSinistra + ", lateraleSinistra=" + lateraleSinistra + ", anterioreDestra="
                + anterioreDestra + ", posterioreDestra=" + posterioreDestra + ", lateraleDestra="
                + lateraleDestra + "]";
    }
}

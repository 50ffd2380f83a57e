package com.landadex.enel.carsharing.model;

/**
 * What the booking search is asked for. Dates are ISO strings; the vehicle type and destination are
 * left null when the screen does not offer them, and idBooking is null for a new booking.
 */
public class SearchSolutionCriteria {
    private Long idBooking;
    private String dateStart;
    private String dateEnd;
    private boolean ztl;
    private Long idDeposit;
    private VehicleType vehicleType;
    private Long idDestinazione;

    public void setIdBooking(Long idBooking) {
        this.idBooking = idBooking;
    }

    public void setDateStart(String dateStart) {
        this.dateStart = dateStart;
    }

    public void setDateEnd(String dateEnd) {
        this.dateEnd = dateEnd;
    }

    public void setZtl(boolean ztl) {
        this.ztl = ztl;
    }

    public void setIdDeposit(Long idDeposit) {
        this.idDeposit = idDeposit;
    }

    public void setVehicleType(VehicleType vehicleType) {
        this.vehicleType = vehicleType;
    }

    public void setIdDestinazione(Long idDestinazione) {
        this.idDestinazione = idDestinazione;
    }
}

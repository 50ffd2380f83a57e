package com.landadex.enel.carsharing.model;

/**
 * A booking's vehicle (null until one is assigned) and deposit.
 */
public class BookingDetails {
    private Vehicle vehicle;
    private Depositi deposit;

    public Vehicle getVehicle() {
        return vehicle;
    }

    public Depositi getDeposit() {
        return deposit;
    }
}

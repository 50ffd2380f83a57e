package com.landadex.enel.carsharing.model;

/**
 * The account being registered. The registration steps share one instance and write into it.
 */
public class Account {

    private String email;

    public void setEmail(String email) {
        this.email = email;
    }
}

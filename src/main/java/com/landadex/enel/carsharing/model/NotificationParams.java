package com.landadex.enel.carsharing.model;

import java.io.Serializable;

/**
 * One named value of a notification, such as INVOICE_NUMBER, INVOICE_AMOUNT or INVOICE_DUE_DATE.
 */
public class NotificationParams implements Serializable {
    private String name;
    private String value;

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}

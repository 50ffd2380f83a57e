package com.landadex.enel.carsharing.model;

import java.io.Serializable;
import java.util.List;

/**
 * A user notification, mapped with Gson. type is PAST_DUE_BILL or INSOLVENT.
 */
public class NotificationItem implements Serializable {
    private long idNotification;
    private String type;
    private List<NotificationParams> params;

    public long getIdNotification() {
        return idNotification;
    }

    public String getType() {
        return type;
    }

    public List<NotificationParams> getParams() {
        return params;
    }
}

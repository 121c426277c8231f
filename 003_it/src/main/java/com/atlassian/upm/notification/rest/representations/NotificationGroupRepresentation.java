/*
 * One notification type's group, read from the notifications response or sent as a dismissal
 * change. With NON_NULL, new NotificationGroupRepresentation(true) is written as
 * {"dismissed":true,"dismissOnClick":false}: the primitive is always written, while the type,
 * count and list are dropped.
 */
package com.atlassian.upm.notification.rest.representations;

import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * A user's notifications of one type. Sent to the notification type's resource, it carries the
 * change to make (dismissed or not).
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class NotificationGroupRepresentation
{
    @JsonProperty
    private String notificationType;
    /**
     * Integer rather than int, so a missing count stays null instead of 0 and is left out when
     * writing.
     */
    @JsonProperty
    private Integer notificationCount;
    @JsonProperty
    private Boolean dismissed;
    @JsonProperty
    private boolean dismissOnClick;

    NotificationGroupRepresentation()
    {
    }

    public NotificationGroupRepresentation(boolean dismissed)
    {
        this.dismissed = dismissed;
    }
    /**
     * Declared after the constructors but still a mapped property like the fields above it.
     */
    @JsonProperty
    private List<NotificationRepresentation> notifications;

    public String getNotificationType()
    {
        return notificationType;
    }

    public Integer getNotificationCount()
    {
        return notificationCount;
    }

    public List<NotificationRepresentation> getNotifications()
    {
        return notifications;
    }

    public boolean isDismissOnClick()
    {
        return dismissOnClick;
    }
}

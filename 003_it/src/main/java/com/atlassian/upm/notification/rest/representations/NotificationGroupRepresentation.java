package com.atlassian.upm.notification.rest.representations;

import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A user's notifications of one type.
 */
public class NotificationGroupRepresentation
{
    @JsonProperty
    private String notificationType;
    @JsonProperty
    private List<NotificationRepresentation> notifications;

    public String getNotificationType()
    {
        return notificationType;
    }

    public List<NotificationRepresentation> getNotifications()
    {
        return notifications;
    }
}

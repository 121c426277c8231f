/*
 * Wrapper that Jackson fills from the notifications response; the list is never set in code and
 * stays null if the property is absent.
 */
package com.atlassian.upm.notification.rest.representations;

import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A user's notifications, by type.
 */
public class NotificationGroupCollectionRepresentation
{
    @JsonProperty
    private List<NotificationGroupRepresentation> notificationGroups;

    public List<NotificationGroupRepresentation> getNotificationGroups()
    {
        return notificationGroups;
    }
}

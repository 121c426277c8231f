/*
 * Fluent builder for the notification-group representation that the tests send; dismissed stays
 * false until it is set.
 */
package com.atlassian.upm.test;

import com.atlassian.upm.notification.rest.representations.NotificationGroupRepresentation;

/**
 * Builds the notification representations that the tests send.
 */
public abstract class TestNotificationRepresentationBuilders
{
    public static class NotificationGroupRepresentationBuilder
    {
        private boolean dismissed;

        /**
         * Returns this builder, so the call can be chained before build.
         */
        public NotificationGroupRepresentationBuilder dismissed(boolean dismissed)
        {
            this.dismissed = dismissed;
            return this;
        }

        public NotificationGroupRepresentation build()
        {
            return new NotificationGroupRepresentation(dismissed);
        }
    }
}

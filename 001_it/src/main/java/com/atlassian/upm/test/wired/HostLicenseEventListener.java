/*
 * Listens to every event on the event publisher and clears two license caches whenever the host
 * license event reader says an event reports a host license update. The plugin license repository
 * and the host license provider are both invalidated, so later reads rebuild from the new host
 * license. Spring calls afterPropertiesSet to register the bean and destroy to unregister it, so
 * events arrive only between those two callbacks. The constructor rejects null collaborators.
 */
package com.atlassian.upm.test.wired;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.upm.license.internal.HostLicenseEventReader;
import com.atlassian.upm.license.internal.HostLicenseProvider;
import com.atlassian.upm.license.internal.PluginLicenseRepository;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Invalidates license manager caches on host license events
 */
public class HostLicenseEventListener implements InitializingBean, DisposableBean {

    private final EventPublisher eventPublisher;
    private final HostLicenseEventReader hostLicenseEventReader;
    private final PluginLicenseRepository licenseRepository;
    private final HostLicenseProvider hostLicenseProvider;

    public HostLicenseEventListener(EventPublisher eventPublisher, HostLicenseEventReader hostLicenseEventReader,
                                    PluginLicenseRepository licenseRepository, HostLicenseProvider hostLicenseProvider) {
        this.eventPublisher = checkNotNull(eventPublisher, "eventPublisher");
        this.hostLicenseEventReader = checkNotNull(hostLicenseEventReader, "hostLicenseEventReader");
        this.licenseRepository = checkNotNull(licenseRepository, "licenseRepository");
        this.hostLicenseProvider = checkNotNull(hostLicenseProvider, "hostLicenseProvider");
    }

    @Override
    public void afterPropertiesSet() {
        // Without this registration no event reaches onAnyEvent, since the listener is only found
        // through the publisher.
        eventPublisher.register(this);
    }

    @Override
    public void destroy() {
        // Unregistering stops the publisher from sending events to a bean whose context is being
        // shut down.
        eventPublisher.unregister(this);
    }

    /**
     * Invalidates local caches upon receiving host license events.
     *
     * @param event Any event
     */
    @EventListener
    public void onAnyEvent(final Object event) {
        // Because the parameter type is Object, every published event comes here, and the reader
        // decides which ones are host license updates.
        if (hostLicenseEventReader.isHostLicenseUpdated(event)) {
            // Both caches are cleared on each matching event, and nothing else changes.
            licenseRepository.invalidateCache();
            hostLicenseProvider.invalidateCache();
        }
    }


}

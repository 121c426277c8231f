/*
 * Keeps the plugin license repository and host license provider caches in step with host license
 * changes. Once Spring has set the bean's properties it registers with the event publisher. From
 * then on every published event reaches one catch-all handler, which asks the host license event
 * reader whether the event signals a host license update. Only in that case are both caches
 * invalidated. Unregistering in destroy stops delivery when the bean is torn down.
 */
package com.atlassian.upm.test.wired;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.upm.license.internal.HostLicenseEventReader;
import com.atlassian.upm.license.internal.HostLicenseProvider;
import com.atlassian.upm.license.internal.PluginLicenseRepository;
import com.google.common.base.Preconditions;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

/**
 * An event listener that listens for host license update events and invalidates the
 * plugin license and host license caches.
 */
public class HostLicenseEventListener implements InitializingBean, DisposableBean
{
    private final EventPublisher eventPublisher;
    private final HostLicenseEventReader hostLicenseEventReader;
    private final PluginLicenseRepository licenseRepository;
    private final HostLicenseProvider hostLicenseProvider;

    public HostLicenseEventListener(EventPublisher eventPublisher,
                                    HostLicenseEventReader hostLicenseEventReader,
                                    PluginLicenseRepository licenseRepository,
                                    HostLicenseProvider hostLicenseProvider)
    {
        this.eventPublisher = Preconditions.checkNotNull(eventPublisher, "eventPublisher");
        this.hostLicenseEventReader = Preconditions.checkNotNull(hostLicenseEventReader, "hostLicenseEventReader");
        this.licenseRepository = Preconditions.checkNotNull(licenseRepository, "licenseRepository");
        this.hostLicenseProvider = Preconditions.checkNotNull(hostLicenseProvider, "hostLicenseProvider");
    }

    @Override
    public void afterPropertiesSet()
    {
        // Registration waits for afterPropertiesSet rather than the constructor, so events are
        // only delivered to a fully built bean.
        eventPublisher.register(this);
    }

    @Override
    public void destroy()
    {
        eventPublisher.unregister(this);
    }

    /**
     * The parameter type is Object, so the listener receives every event type. The reader, not the
     * method signature, decides which events matter.
     */
    @EventListener
    public void onAnyEvent(Object event)
    {
        if (hostLicenseEventReader.isHostLicenseUpdated(event))
        {
            licenseRepository.invalidateCache();
            hostLicenseProvider.invalidateCache();
        }
    }
}

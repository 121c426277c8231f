/*
 * Checks that the host license event listener clears both the plug-in license repository cache and
 * the host license cache when the host license changes, ignores other events, and stops reacting
 * once it is destroyed.
 */
package com.atlassian.upm.test.wired;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.refapp.host.HostEventPublisher;
import com.atlassian.refapp.host.HostLicenseChangedEvent;
import com.atlassian.refapp.host.HostLicenseEventReaderImpl;
import com.atlassian.upm.license.internal.HostLicenseProvider;
import com.atlassian.upm.license.internal.PluginLicenseRepository;

import org.junit.Before;
import org.junit.Test;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;

public class HostLicenseEventListenerTest
{
    /**
     * A real publisher delivers events to the listener, while the repository and the provider are
     * mocks so that the tests can verify which invalidations happened.
     */
    private final EventPublisher eventPublisher = new HostEventPublisher();
    private final PluginLicenseRepository licenseRepository = mock(PluginLicenseRepository.class);
    private final HostLicenseProvider hostLicenseProvider = mock(HostLicenseProvider.class);
    private HostLicenseEventListener listener;

    @Before
    public void registerListener()
    {
        listener = new HostLicenseEventListener(eventPublisher, new HostLicenseEventReaderImpl(),
                                                licenseRepository, hostLicenseProvider);
        // This runs before each test and ahead of any publish, because every test expects the
        // listener to be in place by then.
        listener.afterPropertiesSet();
    }

    @Test
    public void hostLicenseEventClearsBothCaches()
    {
        eventPublisher.publish(new HostLicenseChangedEvent());

        verify(licenseRepository).invalidateCache();
        verify(hostLicenseProvider).invalidateCache();
    }

    @Test
    public void otherEventClearsNoCache()
    {
        // A plain string stands for any event other than a license change, so neither mock may be
        // touched.
        eventPublisher.publish("some other event");

        verifyNoInteractions(licenseRepository, hostLicenseProvider);
    }

    @Test
    public void nothingArrivesAfterDestroy()
    {
        listener.destroy();
        eventPublisher.publish(new HostLicenseChangedEvent());

        verifyNoInteractions(licenseRepository, hostLicenseProvider);
    }
}

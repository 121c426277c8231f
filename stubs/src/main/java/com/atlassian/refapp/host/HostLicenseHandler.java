// Stand-in for the host product's license handler: keeps the license text it is given and
// announces each change on the event publisher. It starts unlicensed, with an empty text.
package com.atlassian.refapp.host;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.sal.api.license.LicenseHandler;

public class HostLicenseHandler implements LicenseHandler
{
    private final EventPublisher eventPublisher;
    private volatile String license = "";

    public HostLicenseHandler(EventPublisher eventPublisher)
    {
        this.eventPublisher = eventPublisher;
    }

    @Override
    public void setLicense(String license)
    {
        // Takes any text; SAL rejects invalid licenses.
        this.license = license;
        eventPublisher.publish(new HostLicenseChangedEvent());
    }

    @Override
    public String getLicense()
    {
        return license;
    }
}

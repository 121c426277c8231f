// Stand-in for the host product's side of the plugin manager: only the host's own license
// change event counts as a host license update.
package com.atlassian.refapp.host;

import com.atlassian.upm.license.internal.HostLicenseEventReader;

public class HostLicenseEventReaderImpl implements HostLicenseEventReader
{
    @Override
    public boolean isHostLicenseUpdated(Object event)
    {
        return event instanceof HostLicenseChangedEvent;
    }
}

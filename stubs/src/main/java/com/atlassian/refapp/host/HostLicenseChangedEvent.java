// Stand-in for the host product's event that its license was replaced.
package com.atlassian.refapp.host;

public class HostLicenseChangedEvent
{
    @Override
    public String toString()
    {
        return "host license changed";
    }
}

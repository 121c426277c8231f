// Stand-in for the maker's SAL API: the host application's own properties.
package com.atlassian.sal.api;

/**
 * SAL's interface also declares getVersion and getBuildNumber, which this stub lacks.
 */
public interface ApplicationProperties
{
    String getDisplayName();

    String getBaseUrl();
}

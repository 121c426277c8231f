// Stand-in for the maker's SAL API: the host application's license handler.
package com.atlassian.sal.api.license;

public interface LicenseHandler
{
    void setLicense(String license);

    String getLicense();
}

// Stand-in for the maker's SAL API: a user's profile.
package com.atlassian.sal.api.user;

/**
 * SAL's profile also declares getUsername and getFullName, which this stub lacks.
 */
public interface UserProfile
{
    String getEmail();
}

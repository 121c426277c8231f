// Stand-in for the maker's SAL API: the host's users.
package com.atlassian.sal.api.user;

/**
 * SAL's interface also declares getUserProfile and isSystemAdmin, which this stub lacks.
 */
public interface UserManager
{
    UserProfile getRemoteUser();
}

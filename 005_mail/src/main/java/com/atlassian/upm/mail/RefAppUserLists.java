/*
 * Returns empty immutable sets for both system admins and admins, so callers looking up recipients
 * get none.
 */
package com.atlassian.upm.mail;

import com.atlassian.sal.usercompatibility.UserKey;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

public class RefAppUserLists implements ProductUserLists
{
    public Set<UserKey> getSystemAdmins()
    {
        return ImmutableSet.of();
    }

    public Set<UserKey> getAdminsAndSystemAdmins()
    {
        return ImmutableSet.of();
    }
}

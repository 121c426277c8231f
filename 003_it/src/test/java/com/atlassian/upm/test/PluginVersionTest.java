/*
 * Checks that bumpVersion raises the last leading number.
 */
package com.atlassian.upm.test;

import org.junit.Test;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.equalTo;

public class PluginVersionTest
{
    @Test
    public void bumpsTheLastLeadingNumberAndKeepsTheQualifier()
    {
        // 9 becomes 10 numerically, and the -m10 qualifier is kept.
        assertThat(PluginVersion.bumpVersion("5.1.9-m10"), equalTo("5.1.10-m10"));
    }
}

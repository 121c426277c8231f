package com.atlassian.upm.test.runner;

import com.atlassian.integrationtesting.runner.TestGroupRunner;
import com.atlassian.integrationtesting.ui.RunningTestGroup;
import com.google.inject.AbstractModule;
import com.google.inject.Provides;

/**
 * What the REST and UI runners share: the running test group, from the testGroup setting.
 */
public final class UpmResourceModule extends AbstractModule
{
    @Provides
    @RunningTestGroup
    String getRunningTestGroup()
    {
        // An unset setting gives "", the same default that UpmTestGroups uses.
        return System.getProperty(TestGroupRunner.RUNNING_TEST_GROUP, "");
    }
}

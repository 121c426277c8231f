/*
 * Jira dashboard page whose header is bound as UpmJiraHeader, which supplies that class's logout
 * behaviour.
 */
package com.atlassian.upm.test.jira;

import com.atlassian.jira.pageobjects.components.JiraHeader;
import com.atlassian.jira.pageobjects.pages.DashboardPage;

public class UpmJiraHomePage extends DashboardPage {
    @Override
    public JiraHeader getHeader() {
        return pageBinder.bind(UpmJiraHeader.class);
    }
}

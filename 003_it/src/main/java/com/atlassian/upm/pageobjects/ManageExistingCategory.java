package com.atlassian.upm.pageobjects;

/**
 * The filters of the page of installed plugins, each with the path that shows it.
 */
public enum ManageExistingCategory
{
    /**
     * Each path goes after "/manage/", e.g. USER_INSTALLED opens
     * "/plugins/servlet/upm/manage/user-installed".
     */
    ALL("all"),
    USER_INSTALLED("user-installed"),
    ACTION_REQUIRED("action-required"),
    SYSTEM("system"),
    PAID_VIA_ATLASSIAN("paid-via-atlassian");

    private final String path;

    ManageExistingCategory(String path)
    {
        this.path = path;
    }

    public String getPath()
    {
        return path;
    }
}

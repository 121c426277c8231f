/*
 * Holds shared constants for the application UI tests: an id-type string compared against the fake
 * cart, and test files found on the classpath. Each File is resolved once when the class loads. A
 * missing resource makes getResource return null, and toFile then gives null, so the constant is
 * null instead of the load failing.
 */
package it.com.tormevex.upm.uitests.applications;

import com.atlassian.upm.pageobjects.applications.ManageApplicationsPage;

import java.io.File;

import static org.apache.commons.io.FileUtils.toFile;

public abstract class ApplicationTestResources
{
    public static final String ID_TYPE_PRODUCT_KEY = "HAMS product key";

    public static final File INVALID_FILE = toFile(ManageApplicationsPage.class
        .getResource("/applications/invalid-application"));
    public static final File INSTALLABLE_PLUGIN_FILE = toFile(ManageApplicationsPage.class
        .getResource("/test-jars/atlassian-universal-plugin-manager-test-plugin-v2-installable.jar"));
    public static final File FAKE_APP_V100_FILE = toFile(ManageApplicationsPage.class
        .getResource("/applications/fake-app-1.0.0.obr"));
    public static final File FAKE_APP_V101_FILE = toFile(ManageApplicationsPage.class
        .getResource("/applications/fake-app-1.0.1.obr"));
}

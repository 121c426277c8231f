package com.atlassian.upm.test;

import java.io.File;

import org.apache.commons.io.FileUtils;

/**
 * Utility class for dealing with the plugin jars available to the integration tests
 */
public abstract class UpmJars
{
    /**
     * Resolves the jar from the test classpath. FileUtils.toFile returns null when the resource is
     * missing or is not a file: URL, such as one inside a jar.
     */
    public static File getUpmJar()
    {
        return FileUtils.toFile(UpmJars.class.getResource("/test-jars/atlassian-universal-plugin-manager-plugin.jar"));
    }
}

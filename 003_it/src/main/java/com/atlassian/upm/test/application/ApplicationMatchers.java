/*
 * Hamcrest matchers for the REST representations of applications, their licenses, access details,
 * plugins and validation results. Each matcher reads one property through a reflective accessor
 * named by its getter and checks it with a standard Hamcrest matcher. Several matchers combine
 * checks with allOf, so every condition must hold.
 */
package com.atlassian.upm.test.application;

import com.atlassian.upm.application.rest.representations.ApplicationAccessDetailsRepresentation;
import com.atlassian.upm.application.rest.representations.ApplicationLicenseRepresentation;
import com.atlassian.upm.application.rest.representations.ApplicationPluginRepresentation;
import com.atlassian.upm.application.rest.representations.ApplicationPluginRepresentation.ApplicationPluginType;
import com.atlassian.upm.application.rest.representations.ApplicationRepresentation;
import com.atlassian.upm.application.rest.representations.ValidationResultRepresentation;

import org.hamcrest.Matcher;

import static com.atlassian.upm.test.LicenseUtils.equalsLicense;
import static com.atlassian.utt.reflect.ReflectionFunctions.accessor;
import static com.atlassian.utt.reflect.ReflectionFunctions.iterableAccessor;
import static org.hamcrest.Matchers.allOf;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.hasItems;
import static org.hamcrest.Matchers.nullValue;

public abstract class ApplicationMatchers {

    /**
     * Matches a license with no raw license text that is also both invalid and inactive.
     */
    public static Matcher<ApplicationLicenseRepresentation> unlicensedApplication() {
        return allOf(accessor(ApplicationLicenseRepresentation.class, String.class, "getRawLicense").is(nullValue()),
                accessor(ApplicationLicenseRepresentation.class, boolean.class, "isValid").is(false),
                accessor(ApplicationLicenseRepresentation.class, boolean.class, "isActive").is(false));
    }

    public static Matcher<ApplicationLicenseRepresentation> licensedApplication(String licenseKey) {
        // Compares the license text with equalsLicense rather than plain string equality, and also
        // requires the license to be valid and active.
        return allOf(accessor(ApplicationLicenseRepresentation.class, String.class, "getRawLicense").is(equalsLicense(licenseKey)),
                accessor(ApplicationLicenseRepresentation.class, boolean.class, "isValid").is(true),
                accessor(ApplicationLicenseRepresentation.class, boolean.class, "isActive").is(true));
    }

    public static Matcher<ApplicationAccessDetailsRepresentation> unlicensedApplicationAccess() {
        // Only a null access-details representation matches.
        return nullValue(ApplicationAccessDetailsRepresentation.class);
    }

    /**
     * For example, licensedApplicationAccess(3, 10) matches only when the active user count is 3
     * and the licensed user count is 10.
     */
    public static Matcher<ApplicationAccessDetailsRepresentation> licensedApplicationAccess(int active, int licensed) {
        return allOf(
                accessor(ApplicationAccessDetailsRepresentation.class, int.class, "getActiveUserCount").is(active),
                accessor(ApplicationAccessDetailsRepresentation.class, int.class, "getLicensedUserCount").is(licensed));
    }

    /**
     * Matches only when getPlugins returns null, not when it returns an empty collection.
     */
    public static Matcher<ApplicationRepresentation> applicationWithoutPlugins() {
        return iterableAccessor(ApplicationRepresentation.class, ApplicationPluginRepresentation.class, "getPlugins").is(nullValue());
    }

    public static Matcher<ApplicationRepresentation> applicationWithPlugins(Matcher<ApplicationPluginRepresentation>... matchers) {
        // hasItems requires each given matcher to match some plugin, in any order, and extra
        // plugins are allowed.
        return iterableAccessor(ApplicationRepresentation.class, ApplicationPluginRepresentation.class, "getPlugins").is(hasItems(matchers));
    }

    public static Matcher<ApplicationPluginRepresentation> appPlugin(ApplicationPluginType type, String key) {
        // A plugin matches only when both its type and its key equal the given values.
        return allOf(accessor(ApplicationPluginRepresentation.class, ApplicationPluginType.class, "getType").is(type),
                accessor(ApplicationPluginRepresentation.class, String.class, "getKey").is(key));
    }

    public static Matcher<ValidationResultRepresentation> hasWarningContainingText(final String message) {
        // Matches when at least one warning message contains the given text as a substring.
        return iterableAccessor(ValidationResultRepresentation.class, String.class, "getWarningMessages").is(hasItem(containsString(message)));
    }

    public static Matcher<ValidationResultRepresentation> hasErrorContainingText(final String message) {
        // Applies the same substring check as for warnings, but to the error messages.
        return iterableAccessor(ValidationResultRepresentation.class, String.class, "getErrorMessages").is(hasItem(containsString(message)));
    }
}

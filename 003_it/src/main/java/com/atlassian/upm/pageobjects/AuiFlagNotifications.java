/*
 * Reads the flags a page shows into immutable type-and-text pairs and offers named functions over
 * those pairs for matcher assertions. read finds the messages under the flag container, drops
 * hidden ones, trims their text and classifies each one by its CSS class.
 */
package com.atlassian.upm.pageobjects;

import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.PageElementFinder;
import com.atlassian.utt.matchers.NamedFunction;

import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.openqa.selenium.By;

import static com.atlassian.utt.matchers.NamedFunction.namedFunction;

/**
 * The flags (the pop-up messages in the page's corner) that a page shows, read as their type and text.
 */
public final class AuiFlagNotifications
{
    /**
     * Each constant matches the class aui-message- followed by its lower-case name; for example,
     * ERROR matches aui-message-error.
     */
    public enum FlagType
    {
        SUCCESS,
        WARNING,
        ERROR
    }

    /**
     * A flag as it was shown when it was read.
     */
    public static final class Flag
    {
        private final FlagType type;
        private final String text;

        Flag(FlagType type, String text)
        {
            this.type = type;
            this.text = text;
        }

        @Override
        public String toString()
        {
            // Gives the form type: text, for example "SUCCESS: Saved", which shows up in assertion
            // output.
            return type + ": " + text;
        }
    }

    private AuiFlagNotifications()
    {
    }

    public static NamedFunction<Flag, FlagType> flagNotificationType()
    {
        // Named functions let matchers describe the property they check as "flag type" or "flag
        // text".
        return namedFunction("flag type", flag -> flag.type);
    }

    public static NamedFunction<Flag, String> flagNotificationText()
    {
        return namedFunction("flag text", flag -> flag.text);
    }

    /**
     * The flags that the page shows now.
     */
    public static List<Flag> read(PageElementFinder finder)
    {
        // Hidden messages are filtered out, and the list is empty when no flag is visible.
        return finder.findAll(By.cssSelector("#aui-flag-container .aui-flag .aui-message")).stream()
                .filter(PageElement::isVisible)
                .map(m -> new Flag(typeOf(m), m.getText().trim()))
                .collect(Collectors.toList());
    }

    /**
     * Tries the types in declaration order and returns the first class the message has. A message
     * with none of them gets a null type, which toString prints as "null: text".
     */
    private static FlagType typeOf(PageElement message)
    {
        for (FlagType type : FlagType.values())
        {
            if (message.hasClass("aui-message-" + type.name().toLowerCase(Locale.ROOT)))
            {
                return type;
            }
        }
        return null;
    }
}

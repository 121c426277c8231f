// Stand-in for the maker's WebDriver library: one JavaScript error that the browser reported.
package com.atlassian.webdriver.debug;

public class JavaScriptErrorInfo
{
    private final String message;

    public JavaScriptErrorInfo(String message)
    {
        this.message = message;
    }

    public String getMessage()
    {
        return message;
    }

    @Override
    public String toString()
    {
        return message;
    }
}

// Stand-in for the maker's fake marketplace: the overrides that its control resource holds, kept
// as the JSON properties it sends, so that they can be read, sent back and restored unchanged.
package com.atlassian.marketplace.fake.data;

import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAnyGetter;
import org.codehaus.jackson.annotate.JsonAnySetter;

public class MpacOverrides
{
    private final Map<String, Object> properties = new LinkedHashMap<>();

    @JsonAnyGetter
    public Map<String, Object> getProperties()
    {
        return properties;
    }

    @JsonAnySetter
    public void setProperty(String name, Object value)
    {
        properties.put(name, value);
    }

    @Override
    public String toString()
    {
        return "MpacOverrides" + properties;
    }
}

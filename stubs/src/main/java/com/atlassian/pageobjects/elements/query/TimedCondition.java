// Stand-in for the maker's page-objects library: a timed query of a truth value.
package com.atlassian.pageobjects.elements.query;

public interface TimedCondition extends TimedQuery<Boolean>
{
}

// Stand-in for the maker's page-objects library: creates the tested product for an instance id.
// The product's base URL is the system property baseurl.<instanceId>, else baseurl, else
// http://localhost:8080/<instanceId>.
package com.atlassian.pageobjects;

public final class TestedProductFactory
{
    private TestedProductFactory()
    {
    }

    public interface TesterFactory<T>
    {
        T create();
    }

    /**
     * The product class takes (TesterFactory, ProductInstance); a null tester factory gives the product's own tester.
     */
    public static <P extends TestedProduct<?>> P create(Class<P> productClass, String instanceId, TesterFactory<?> testerFactory)
    {
        String baseUrl = System.getProperty("baseurl." + instanceId, System.getProperty("baseurl", "http://localhost:8080/" + instanceId));
        ProductInstance instance = () -> baseUrl;
        try
        {
            return productClass.getConstructor(TesterFactory.class, ProductInstance.class).newInstance(testerFactory, instance);
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalArgumentException("Cannot create tested product " + productClass.getName() + " for instance " + instanceId, e);
        }
    }
}

// Stand-in for the host product that loads a plug-in: it holds the host's components and creates
// the components that each plug-in's atlassian-plugin.xml on the class path declares, as the
// product would: through their constructors (Guice), then afterPropertiesSet on each
// InitializingBean.
package com.atlassian.refapp.host;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.license.LicenseHandler;
import com.atlassian.upm.license.internal.HostLicenseEventReader;
import com.atlassian.upm.license.internal.HostLicenseProvider;
import com.atlassian.upm.license.internal.PluginLicenseRepository;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Singleton;

import org.springframework.beans.factory.InitializingBean;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class HostContainer
{
    public static final String PLUGIN_DESCRIPTOR = "atlassian-plugin.xml";

    private static HostContainer instance;

    private final Injector injector;

    private HostContainer(final List<Element> components) throws Exception
    {
        final EventPublisher eventPublisher = new HostEventPublisher();
        final LicenseHandler licenseHandler = new HostLicenseHandler(eventPublisher);
        final List<Class<?>> componentClasses = new ArrayList<Class<?>>();
        for (Element component : components)
        {
            // Every descriptor's components go into one injector, so each plug-in sees all the
            // others' components. In the plug-in framework, only components marked public are
            // shared between plug-ins.
            componentClasses.add(Class.forName(component.getAttribute("class")));
        }
        injector = Guice.createInjector(new AbstractModule()
        {
            @Override
            @SuppressWarnings({"unchecked", "rawtypes"})
            protected void configure()
            {
                bind(EventPublisher.class).toInstance(eventPublisher);
                bind(LicenseHandler.class).toInstance(licenseHandler);
                bind(ApplicationProperties.class).toInstance(new HostApplicationProperties());
                bind(HostLicenseProvider.class).toInstance(new HostLicenseProviderImpl(licenseHandler));
                bind(HostLicenseEventReader.class).toInstance(new HostLicenseEventReaderImpl());
                bind(PluginLicenseRepository.class).toInstance(new HostPluginLicenseRepository());
                for (int i = 0; i < components.size(); i++)
                {
                    Class type = componentClasses.get(i);
                    bind(type).toConstructor(onlyConstructor(type)).in(Singleton.class);
                    // Only the interface attribute is read. Nested interface elements, which the
                    // plug-in framework also accepts, are not read here.
                    String iface = components.get(i).getAttribute("interface");
                    if (!iface.isEmpty())
                    {
                        try
                        {
                            bind((Class) Class.forName(iface)).to(type);
                        }
                        catch (ClassNotFoundException e)
                        {
                            addError(e);
                        }
                    }
                }
            }
        });
        for (Class<?> type : componentClasses)
        {
            Object component = injector.getInstance(type);
            if (component instanceof InitializingBean)
            {
                ((InitializingBean) component).afterPropertiesSet();
            }
        }
    }

    /**
     * The running host, started on first use with the plug-ins on the class path.
     */
    public static synchronized HostContainer get()
    {
        if (instance == null)
        {
            try
            {
                instance = new HostContainer(readComponents());
            }
            catch (Exception e)
            {
                throw new IllegalStateException("the host could not load its plug-ins", e);
            }
        }
        return instance;
    }

    public <T> T getComponent(Class<T> type)
    {
        return injector.getInstance(type);
    }

    /**
     * Creates an object of a class that the host does not hold, such as a wired test, through its
     * constructor from the host's and the plug-ins' components.
     */
    public <T> T create(final Class<T> type)
    {
        return injector.createChildInjector(new AbstractModule()
        {
            @Override
            protected void configure()
            {
                bind(type).toConstructor(onlyConstructor(type));
            }
        }).getInstance(type);
    }

    @SuppressWarnings("unchecked")
    private static <T> Constructor<T> onlyConstructor(Class<T> type)
    {
        Constructor<?>[] constructors = type.getConstructors();
        if (constructors.length != 1)
        {
            throw new IllegalArgumentException(type + " needs exactly one public constructor");
        }
        return (Constructor<T>) constructors[0];
    }

    private static List<Element> readComponents() throws Exception
    {
        List<Element> components = new ArrayList<Element>();
        Enumeration<URL> descriptors = HostContainer.class.getClassLoader().getResources(PLUGIN_DESCRIPTOR);
        while (descriptors.hasMoreElements())
        {
            try (InputStream in = descriptors.nextElement().openStream())
            {
                NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
                    .getElementsByTagName("component");
                for (int i = 0; i < nodes.getLength(); i++)
                {
                    components.add((Element) nodes.item(i));
                }
            }
        }
        return components;
    }
}

// Stand-in for the host product's event system: calls each registered object's @EventListener
// methods whose one parameter accepts the published event.
package com.atlassian.refapp.host;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class HostEventPublisher implements EventPublisher
{
    private final List<Object> listeners = new CopyOnWriteArrayList<Object>();

    @Override
    public void publish(Object event)
    {
        for (Object listener : listeners)
        {
            for (Method method : listener.getClass().getMethods())
            {
                if (method.isAnnotationPresent(EventListener.class) && method.getParameterCount() == 1
                    && method.getParameterTypes()[0].isInstance(event))
                {
                    invoke(listener, method, event);
                }
            }
        }
    }

    private static void invoke(Object listener, Method method, Object event)
    {
        try
        {
            method.invoke(listener, event);
        }
        catch (IllegalAccessException e)
        {
            throw new IllegalStateException(e);
        }
        catch (InvocationTargetException e)
        {
            // A listener's exception reaches the caller of publish here and stops the remaining
            // listeners, whereas Atlassian's own event publisher logs the exception and carries
            // on.
            throw new IllegalStateException("listener " + listener + " failed on " + event, e.getCause());
        }
    }

    @Override
    public void register(Object listener)
    {
        listeners.add(listener);
    }

    @Override
    public void unregister(Object listener)
    {
        listeners.remove(listener);
    }
}

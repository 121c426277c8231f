package com.atlassian.upm.core.async;

/**
 * How one plugin of a bulk task failed.
 */
public class TaskSubitemFailure
{
    /**
     * FailureItemRep.type holds one of these names as text.
     */
    public enum Type
    {
        DOWNLOAD,
        INSTALL
    }
}

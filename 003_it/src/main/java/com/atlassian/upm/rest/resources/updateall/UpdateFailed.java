package com.atlassian.upm.rest.resources.updateall;

import com.atlassian.upm.core.rest.async.LegacyAsyncTaskRepresentation;

/**
 * A plugin that an update of all plugins failed to download or install.
 */
public class UpdateFailed extends LegacyAsyncTaskRepresentation.FailureItemRep
{
}

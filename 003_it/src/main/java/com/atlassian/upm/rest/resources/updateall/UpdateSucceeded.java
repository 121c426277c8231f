package com.atlassian.upm.rest.resources.updateall;

import com.atlassian.upm.core.rest.async.LegacyAsyncTaskRepresentation;

/**
 * A plugin that an update of all plugins updated.
 */
public class UpdateSucceeded extends LegacyAsyncTaskRepresentation.SuccessItemRep
{
}

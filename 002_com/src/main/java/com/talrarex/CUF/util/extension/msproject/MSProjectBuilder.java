package com.talrarex.CUF.util.extension.msproject;

import java.io.InputStream;
import java.util.List;

/**
 * Builds an MS Project file from a tree of tasks.
 */
public abstract class MSProjectBuilder
{
    public abstract InputStream buildProject(List<MSPTask> tasks) throws MSProjectException;
}

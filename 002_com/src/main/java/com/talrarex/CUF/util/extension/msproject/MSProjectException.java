package com.talrarex.CUF.util.extension.msproject;

/**
 * Building an MS Project file failed.
 */
public class MSProjectException extends Exception
{
    private static final long serialVersionUID = 1L;

    public MSProjectException(String message, Throwable cause)
    {
        super(message, cause);
    }
}

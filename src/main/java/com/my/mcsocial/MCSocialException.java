/*
 * Plain data holder, not a Throwable, that copies the code and text of an MRGSError together with
 * the social network id and a name given by the caller.
 */
package com.my.mcsocial;

import games.my.mrgs.MRGSError;

public class MCSocialException {
    int socialId;
    int code;
    String description;
    String name;

    public static MCSocialException fromMRGSError(int socialId, MRGSError error, String name)
    {
        // The social id is stored, but this class gives it no getter.
        MCSocialException exception = new MCSocialException();

        exception.socialId    = socialId;
        exception.code        = error.getErrorCode();
        exception.description = error.getErrorText();
        exception.name        = name;

        return exception;
    }

    public int getCode()
    {
        return code;
    }

    public String getDescription()
    {
        return description;
    }

    public String getSimpleName()
    {
        return name;
    }
}

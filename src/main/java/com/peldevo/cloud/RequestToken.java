package com.peldevo.cloud;

/**
 * The answer to a request-token call: the request ID, the user it was issued for and the
 * challenge the user must sign to obtain an access token.
 */
public class RequestToken
{

    private String userUUID;

    private String requestID;

    private String challenge;

    private long dateModified = -1;

    public String getUserUUID()
    {
        return userUUID;
    }

    public void setUserUUID(String userUUID)
    {
        this.userUUID = userUUID;
    }

    public String getRequestID()
    {
        return requestID;
    }

    public void setRequestID(String requestID)
    {
        this.requestID = requestID;
    }

    public String getChallenge()
    {
        return challenge;
    }

    public void setChallenge(String challenge)
    {
        this.challenge = challenge;
    }

    public void setDateModified(long dateModified)
    {
        this.dateModified = dateModified;
    }

}

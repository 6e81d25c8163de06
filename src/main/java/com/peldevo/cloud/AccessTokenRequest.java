/*
 * Carries, as plain nullable strings, everything sent to SToPR to exchange a signed challenge for
 * an access token: the request and user it answers, the signed challenge and certificates, the
 * login name and method, and the OS, device and application that ask. Callers fill it through the
 * setters and may call isComplete to see that the required values are present. No setter checks or
 * changes its input, so null stands for unset throughout.
 */
package com.peldevo.cloud;

/**
 * What CloudService sends to SToPR to trade a signed challenge for an access token. The
 * challenge response and both certificates are Base64 text. OS version and device name may stay
 * unset: CloudService fills them from the device before sending.
 */
public class AccessTokenRequest
{

    private String requestID;

    private String userUUID;

    /**
     * Held as Base64 text; nothing here decodes it, so a malformed value still counts as set.
     */
    private String challengeResponse;

    /**
     * Like the challenge response, both certificates are stored as given, with no check that they
     * are Base64.
     */
    private String userCertificate;

    private String authenticationCertificate;

    private String username;

    private String method;

    /**
     * The OS name, OS version and device name may stay null in a request that isComplete accepts.
     */
    private String osName;

    private String osVersion;

    /**
     * Required, unlike the device name, so a request can be complete without a device name but not
     * without this id.
     */
    private String deviceID;

    private String deviceName;

    private String applicationID;

    private String applicationVersion;

    private String applicationName;

    /**
     * True when every attribute but the OS name, OS version and device name is set.
     */
    public boolean isComplete()
    {
        // Only null is tested, so an empty string counts as set: a request whose username is ""
        // still reports complete.
        return (requestID != null)
            && (userUUID != null)
            && (challengeResponse != null)
            && (userCertificate != null)
            && (authenticationCertificate != null)
            && (username != null)
            && (method != null)
            && (deviceID != null)
            && (applicationID != null)
            && (applicationVersion != null)
            && (applicationName != null);
    }

    /**
     * The accessors below store and return each value as given, with no trimming or validation.
     */
    public String getRequestID()
    {
        return requestID;
    }

    public void setRequestID(String requestID)
    {
        this.requestID = requestID;
    }

    public String getUserUUID()
    {
        return userUUID;
    }

    public void setUserUUID(String userUUID)
    {
        this.userUUID = userUUID;
    }

    public String getChallengeResponse()
    {
        return challengeResponse;
    }

    public void setChallengeResponse(String challengeResponse)
    {
        this.challengeResponse = challengeResponse;
    }

    public String getUserCertificate()
    {
        return userCertificate;
    }

    public void setUserCertificate(String userCertificate)
    {
        this.userCertificate = userCertificate;
    }

    public String getAuthenticationCertificate()
    {
        return authenticationCertificate;
    }

    public void setAuthenticationCertificate(String authenticationCertificate)
    {
        this.authenticationCertificate = authenticationCertificate;
    }

    public String getUsername()
    {
        return username;
    }

    public void setUsername(String username)
    {
        this.username = username;
    }

    public String getMethod()
    {
        return method;
    }

    public void setMethod(String method)
    {
        this.method = method;
    }

    public String getOSName()
    {
        return osName;
    }

    public String getOSVersion()
    {
        return osVersion;
    }

    public void setOSVersion(String osVersion)
    {
        this.osVersion = osVersion;
    }

    public String getDeviceID()
    {
        return deviceID;
    }

    public void setDeviceID(String deviceID)
    {
        this.deviceID = deviceID;
    }

    public String getDeviceName()
    {
        return deviceName;
    }

    public void setDeviceName(String deviceName)
    {
        this.deviceName = deviceName;
    }

    public String getApplicationID()
    {
        return applicationID;
    }

    public void setApplicationID(String applicationID)
    {
        this.applicationID = applicationID;
    }

    public String getApplicationVersion()
    {
        return applicationVersion;
    }

    public void setApplicationVersion(String applicationVersion)
    {
        this.applicationVersion = applicationVersion;
    }

    public String getApplicationName()
    {
        return applicationName;
    }

    public void setApplicationName(String applicationName)
    {
        this.applicationName = applicationName;
    }

}

package com.peldevo.cloud;

/**
 * A SToPR access token: the token and secret that sign a user's requests, the user they were
 * issued to, and the token's realm (type), e.g. "user".
 */
public class AccessToken
{

    private String userUUID;

    private String token;

    private String secret;

    private String realm;

    public AccessToken()
    {
    }

    public AccessToken(String token, String secret)
    {
        this(null, token, secret, null);
    }

    public AccessToken(String userUUID, String token, String secret, String realm)
    {
        this.userUUID = userUUID;
        this.token = token;
        this.secret = secret;
        this.realm = realm;
    }

    public String getUserUUID()
    {
        return userUUID;
    }

    public void setUserUUID(String userUUID)
    {
        this.userUUID = userUUID;
    }

    public String getToken()
    {
        return token;
    }

    public void setToken(String token)
    {
        this.token = token;
    }

    public String getSecret()
    {
        return secret;
    }

    public void setSecret(String secret)
    {
        this.secret = secret;
    }

    public void setRealm(String realm)
    {
        this.realm = realm;
    }

}

package com.peldevo.cloud.stopr;

import org.scribe.builder.api.DefaultApi10a;
import org.scribe.model.Token;

/**
 * OAuth 1.0a description of one SToPR server, used by CloudService to sign requests with a user's
 * access token. SToPR has no OAuth token flow: the user proves identity by signing the request
 * token's challenge, and CloudService itself asks the server's JSON endpoints for both tokens.
 */
public class StoprApi
    extends DefaultApi10a
{

    public StoprApi(String host, int port)
    {
    }

    @Override
    public String getRequestTokenEndpoint()
    {
        throw new UnsupportedOperationException("CloudService asks SToPR for request tokens itself.");
    }

    @Override
    public String getAccessTokenEndpoint()
    {
        throw new UnsupportedOperationException("CloudService asks SToPR for access tokens itself.");
    }

    @Override
    public String getAuthorizationUrl(Token requestToken)
    {
        throw new UnsupportedOperationException("SToPR has no authorization page.");
    }

}

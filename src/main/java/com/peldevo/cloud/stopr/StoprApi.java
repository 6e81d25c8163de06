package com.peldevo.cloud.stopr;

import com.peldevo.cloud.CloudService;

import org.scribe.builder.api.DefaultApi10a;
import org.scribe.model.Token;

/**
 * OAuth 1.0a description of one SToPR server, used by CloudService to sign requests with a user's
 * access token. The token endpoints are built on the same scheme as CloudService's request URLs:
 * https when SSL is enabled, the port left out when it is the scheme's default.
 */
public class StoprApi
    extends DefaultApi10a
{

    private static final String PATH_REQUEST_TOKEN = "auth/request_token/";

    private static final String PATH_ACCESS_TOKEN = "auth/access_token/";

    private final String host;

    private final int port;

    public StoprApi(String host, int port)
    {
        this.host = host;
        this.port = port;
    }

    @Override
    public String getRequestTokenEndpoint()
    {
        return getUrl(PATH_REQUEST_TOKEN);
    }

    @Override
    public String getAccessTokenEndpoint()
    {
        return getUrl(PATH_ACCESS_TOKEN);
    }

    /**
     * SToPR has no authorization page: the user proves identity by signing the request token's
     * challenge, which CloudService sends to the access-token endpoint itself.
     */
    @Override
    public String getAuthorizationUrl(Token requestToken)
    {
        throw new UnsupportedOperationException("SToPR has no authorization page.");
    }

    private String getUrl(String path)
    {
        boolean ssl = CloudService.sslIsEnabled();
        String scheme = ssl ? "https" : "http";
        int defaultPort = ssl ? 443 : 80;
        if (port == defaultPort) {
            return String.format("%s://%s/%s", scheme, host, path);
        }
        return String.format("%s://%s:%d/%s", scheme, host, port, path);
    }

}

/*
 * Sends an access token request to CloudService: when the service connects, the request is staged
 * on its binder, and a start intent carries the returned ID, the endpoint and, if a receptor is
 * set, its registered ID; the operation then unbinds itself.
 */
package com.peldevo.cloud;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

public class AccessTokenOperation
    extends CloudOperation
    implements ServiceConnection
{

    private AccessTokenRequest request;

    public AccessTokenOperation(Context context,
                                CloudReceptor cloudReceptor,
                                AccessTokenRequest request)
    {
        super(context, cloudReceptor);
        setAccessTokenRequest(request);
    }

    public void setAccessTokenRequest(AccessTokenRequest request)
    {
        this.request = request;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service)
    {
        // The cast holds only for a binder from CloudService in this process; the intent carries
        // only the ID under which the binder staged the request, not the request itself.
        CloudService.Binder binder = (CloudService.Binder) service;
        String requestID = binder.stageAccessTokenRequest(request);
        Intent getAccessToken = new Intent(context, CloudService.class);
        getAccessToken.setAction("com.peldevo.cloud.ActionAccessToken");
        getAccessToken.putExtra("StoprHost", stoprHost);
        getAccessToken.putExtra("StoprPort", stoprPort);
        getAccessToken.putExtra("RequestID", requestID);
        if (receptor != null) {
            int receptorID = binder.registerCloudReceptor(receptor);
            getAccessToken.putExtra("ReceptorID", receptorID);
        }
        context.startService(getAccessToken);
        context.unbindService(this);
    }

}

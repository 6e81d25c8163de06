package com.peldevo.cloud;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Asks SToPR for a request token (a challenge) for one user. Needs no access token; the user UUID
 * travels as an intent extra.
 */
public class RequestTokenOperation
    extends CloudOperation
    implements ServiceConnection
{

    private String userUUID;

    public RequestTokenOperation(Context context,
                                 CloudReceptor cloudReceptor,
                                 String userUUID)
    {
        super(context, cloudReceptor);
        this.userUUID = userUUID;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service)
    {
        CloudService.Binder binder = (CloudService.Binder) service;
        Intent getRequestToken = new Intent(context, CloudService.class);
        getRequestToken.setAction("com.peldevo.cloud.ActionRequestToken");
        getRequestToken.putExtra("StoprHost", stoprHost);
        getRequestToken.putExtra("StoprPort", stoprPort);
        getRequestToken.putExtra("UserUUID", userUUID);
        if (receptor != null) {
            int receptorID = binder.registerCloudReceptor(receptor);
            getRequestToken.putExtra("ReceptorID", receptorID);
        }
        // Started before unbinding, so the service outlives this connection.
        context.startService(getRequestToken);
        context.unbindService(this);
    }

}

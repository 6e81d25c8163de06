/*
 * Base for operations that bind to CloudService using themselves as the ServiceConnection; it
 * holds the context, the optional receptor and the endpoint that each subclass copies into its
 * start intent once connected.
 */
package com.peldevo.cloud;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;

public abstract class CloudOperation
    implements ServiceConnection
{

    protected Context context;

    protected CloudReceptor receptor;

    protected String stoprHost;

    protected int stoprPort;

    protected CloudOperation(Context context)
    {
        this(context, null);
    }

    protected CloudOperation(Context context, CloudReceptor cloudReceptor)
    {
        this.context = context;
        this.receptor = cloudReceptor;
    }

    /**
     * Must be called before the connection arrives; otherwise subclasses send a null host and port
     * 0.
     */
    public void setStoprEndpoint(String host, int port)
    {
        stoprHost = host;
        stoprPort = port;
    }

    public void setCloudReceptor(CloudReceptor cloudReceptor)
    {
        this.receptor = cloudReceptor;
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
    }

}

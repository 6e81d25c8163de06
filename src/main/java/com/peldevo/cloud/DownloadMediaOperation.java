/*
 * Requests a book's media from CloudService: once bound, it builds an ActionGetBookMedia intent
 * with the endpoint, the inherited token and secret, the URL path and the content key, registers
 * the receptor if one is set, starts the service and unbinds.
 */
package com.peldevo.cloud;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

public class DownloadMediaOperation
    extends RestrictedCloudOperation
    implements ServiceConnection
{

    private String contentKey;

    private String urlPath;

    public DownloadMediaOperation(Context context,
                                  CloudReceptor cloudReceptor,
                                  String urlPath,
                                  String contentKey)
    {
        super(context, cloudReceptor);
        setUrlPath(urlPath);
        setContentKey(contentKey);
    }

    public void setUrlPath(String urlPath)
    {
        this.urlPath = urlPath;
    }

    public void setContentKey(String contentKey)
    {
        this.contentKey = contentKey;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service)
    {
        CloudService.Binder binder = (CloudService.Binder) service;
        Intent getMedia = new Intent(context, CloudService.class);
        getMedia.setAction("com.peldevo.cloud.ActionGetBookMedia");
        getMedia.putExtra("StoprHost", stoprHost);
        getMedia.putExtra("StoprPort", stoprPort);
        getMedia.putExtra("StoprToken", stoprToken);
        getMedia.putExtra("StoprSecret", stoprSecret);
        getMedia.putExtra("UrlPath", urlPath);
        getMedia.putExtra("ContentKey", contentKey);
        // Without a receptor the intent simply has no ReceptorID extra.
        if (receptor != null) {
            int receptorID = binder.registerCloudReceptor(receptor);
            getMedia.putExtra("ReceptorID", receptorID);
        }
        // Starting the service before unbinding keeps it alive as a started service; unbinding
        // first could let Android destroy it if this connection was its only client.
        context.startService(getMedia);
        context.unbindService(this);
    }
}

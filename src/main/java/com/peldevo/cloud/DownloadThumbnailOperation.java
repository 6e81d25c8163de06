/*
 * Asks CloudService for a thumbnail: on connection it fills an ActionGetThumbnail intent with the
 * endpoint, the inherited token and secret, the URL path and the content key, adds the receptor's
 * registered ID when one is set, starts the service and unbinds.
 */
package com.peldevo.cloud;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

public class DownloadThumbnailOperation
    extends RestrictedCloudOperation
    implements ServiceConnection
{

    private String contentKey;

    private String urlPath;

    /**
     * Both values can still be replaced through the setters until the connection arrives, since
     * they are read only in onServiceConnected.
     */
    public DownloadThumbnailOperation(Context context,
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
        // The cast fails unless the binder comes from CloudService in this process.
        CloudService.Binder binder = (CloudService.Binder) service;
        Intent getThumbnail = new Intent(context, CloudService.class);
        getThumbnail.setAction("com.peldevo.cloud.ActionGetThumbnail");
        getThumbnail.putExtra("StoprHost", stoprHost);
        getThumbnail.putExtra("StoprPort", stoprPort);
        getThumbnail.putExtra("StoprToken", stoprToken);
        getThumbnail.putExtra("StoprSecret", stoprSecret);
        getThumbnail.putExtra("UrlPath", urlPath);
        getThumbnail.putExtra("ContentKey", contentKey);
        if (receptor != null) {
            int receptorID = binder.registerCloudReceptor(receptor);
            getThumbnail.putExtra("ReceptorID", receptorID);
        }
        // Started before unbinding so the service does not lose its last client first.
        context.startService(getThumbnail);
        context.unbindService(this);
    }
}

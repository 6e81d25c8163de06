/*
 * Asks CloudService to list books: when bound it starts the service with an ActionListBooks intent
 * holding the endpoint, the inherited token and secret, and the receptor's registered ID if any,
 * then unbinds.
 */
package com.peldevo.cloud;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

public class ListBooksOperation
    extends RestrictedCloudOperation
    implements ServiceConnection
{

    public ListBooksOperation(Context context, CloudReceptor receptor)
    {
        super(context, receptor);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service)
    {
        CloudService.Binder binder = (CloudService.Binder) service;
        Intent syncBooks = new Intent(context, CloudService.class);
        syncBooks.setAction("com.peldevo.cloud.ActionListBooks");
        syncBooks.putExtra("StoprHost", stoprHost);
        syncBooks.putExtra("StoprPort", stoprPort);
        syncBooks.putExtra("StoprToken", stoprToken);
        syncBooks.putExtra("StoprSecret", stoprSecret);
        if (receptor != null) {
            // The binder turns the receptor into an int ID, so only that ID needs to travel in the
            // intent.
            int receptorID = binder.registerCloudReceptor(receptor);
            syncBooks.putExtra("ReceptorID", receptorID);
        }
        context.startService(syncBooks);
        context.unbindService(this);
    }

}

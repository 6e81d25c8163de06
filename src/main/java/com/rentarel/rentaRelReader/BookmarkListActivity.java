/*
 * Hosts the bookmark list fragment full-screen and relays its requests. It builds the fragment
 * with the book Uri from the launching intent, shows the edit dialog the fragment asks for, and
 * writes edited values back through the application. A chosen location returns to the caller as
 * the activity result.
 */
package com.rentarel.rentaRelReader;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.WindowManager;

/*
 * This Activity's only purpose is to contain the Fragment which is the Bookmark List.
 */

public class BookmarkListActivity extends FragmentActivity implements EditBookmarkDialog.EditBookmarkDialogListener {

    private static final String TAG = "DL Reader [BookmarkListActivity]";
    DLReaderApplication dlreader;
    /** Key for passing data from the previous Activity */
    private final String URI = "uri";

    public BookmarkListActivity() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Hide the status bar
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        super.onCreate(savedInstanceState);

        dlreader = (DLReaderApplication) getApplication();
        dlreader.initializeRMSDK();
        
        Uri bookURI = null;
        // If the intent carries no extras, the NullPointerException is caught and bookURI stays
        // null, so the fragment falls back to the application's current book.
        try {
            bookURI = (Uri) getIntent().getExtras().get(URI);
        } catch (NullPointerException e) {
        }
        
        FragmentManager fragMan = getSupportFragmentManager();
        
        // On recreation the fragment manager restores the list in the content container by itself,
        // so a new one is added only on first creation.
        if (fragMan.findFragmentById(android.R.id.content) == null) {
            BookmarkList list;
            if (bookURI == null) {
                list = new BookmarkList();
            } else {
                list = new BookmarkList(bookURI);
            }
            fragMan.beginTransaction().add(android.R.id.content, list).commit();

        }
    }
    
    public void showEditDialog(String bookID, String bookmarkType, String content, String note, String startLocation, String endLocation) {
        FragmentManager fm = getSupportFragmentManager();
        EditBookmarkDialog editDialog = new EditBookmarkDialog(bookID, bookmarkType, content, note, startLocation, endLocation);
        editDialog.show(fm, "fragment_editbookmark");
    }

    /**
     * Use this to return the selected bookmark to the Reader
     */
    public void navigateToLocationAndFinish(String location) {
        Intent intent = new Intent();
        // The caller reads the chosen start location from the "Location" extra together with
        // RESULT_OK.
        intent.putExtra("Location", location);
        this.setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Update the database record after returning from the edit box
     */    
    @Override
    public void onFinishedEditBookmarkDialog(String bookID, String bookmarkType,
            String highlightContent, String noteContent,
            String startLocation, String endLocation) {
        // Edited values are passed through unchanged; the application performs the record update.
        dlreader.updateBookmarkRecord(bookID, bookmarkType, highlightContent, noteContent, startLocation, endLocation);
    }

}

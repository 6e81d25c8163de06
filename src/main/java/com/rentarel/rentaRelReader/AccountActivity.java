package com.rentarel.rentaRelReader;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.rentarel.rentaRelReader.jni.RMActivationRecord;
import com.rentarel.rentaRelReader.jni.RMLog;
import com.rentarel.provider.DLReaderDataCommon;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Activity that allows user to activate or deactivate device against Adobe<br>
 * account. If the device is activated, the user's username and account type<br>
 * will be displayed and the deactivation button will be available. If not,<br>
 * the user will have to enter their username, password, and account type<br>
 * (if account type is selectable) and activate their device. The activation and<br>
 * deactivation procedures will be carried out in a separate thread.
 */
public class AccountActivity extends FragmentActivity {
    private static final String TAG = "DL Reader [" + AccountActivity.class.getSimpleName() + "]";
    private static final String BUNDLE_WEBSERVICE_URI = "webserviceUri";

    /**
     * Ids passed to showDialog(int). ONE_BUTTON_ALERT is handled by the default branch of
     * onCreateDialog.
     */
    private static final int ONE_BUTTON_ALERT = 1;
    private static final int TWO_BUTTON_ALERT = 2;
    /**
     * Loader ids must differ so both loaders can run under one LoaderManager.
     */
    private static final int LOADER_VENDOR_ID_CURSOR = 0;
    private static final int LOADER_VENDOR_ID_WEBSERVICE = 1;

    /**
     * A provider name containing ";" is split into separate entries when the list is read back.
     */
    public static final String AUTHPROVIDER_DELIMITER = ";";
    public static final String AUTHPROVIDERS = "authproviders";

    private String defaultAuthProvider;
    
    /** CDK Application object that handles SDK calls */
    DLReaderApplication dlreader;

    private Spinner sAuthProvider;
    private ArrayList<String> authProviderList = null;
    private String resultMessage;
    private SimpleCursorAdapter authProviderAdapter;
    private String selectedAuthProviderMethod;
    /**
     * Cleared by clearAllEditTexts whenever either view is shown.
     */
    private boolean newAuthProvider = false;
    /**
     * Tracked so that leaving the "Other" entry hides the keyboard only when the edit box had
     * focus.
     */
    private boolean etAuthProviderHasFocus = false;
    
    /*************viewerPreferences: the XML files of com.rentarel.rentaRelReader preferences*******************/
    public static SharedPreferences viewerPreferences = null;
    public static SharedPreferences.Editor viewerPreferencesEditor = null;    
    /*************viewerPreferences *******************/

    private ProgressDialog pDialog;

    private ViewSwitcher switcher;
    private EditText etUsername;
    private EditText etPassword;
    private EditText etAuthProvider;
    private TextView tvUsername;
    private TextView tvAuthProvider;
    private TextView tvAccountTypeLabel_notActivated;
    private TextView tvAccountTypeLabel_activated;
    private LinearLayout signupLayout;
    
    /**
     * Called when activity is started.
     */
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        setContentView(R.layout.account);
        defaultAuthProvider = getString(R.string.auth_provider);
        
        // Initialize references to Adobe DRM Client object provided by application class
        dlreader = (DLReaderApplication)getApplication();
 
        // The SDK must be initialized before any operation is submitted to it.
        dlreader.initializeRMSDK();
        // Update our local database with activation records
        Runnable updateActivations = new Runnable() {
            @Override
            public void run() {
                DRMProcessorClient.getInstance().updateActivationRecords();
            }
        };
        // The view choice below reads the local activation records, so this refresh has to finish
        // first. get() blocks the UI thread until it does. Errors are only printed, and onCreate
        // then goes on with whatever records are stored.
        Future<?> updateActivationsFuture = DLReaderApplication.submitRMSDKOperation(updateActivations);
        try {
            updateActivationsFuture.get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        etUsername = (EditText)findViewById(R.id.account_edittext_username);
        etPassword = (EditText)findViewById(R.id.account_edittext_password);
        etAuthProvider = (EditText)findViewById(R.id.account_edittext_authprovider);
        etAuthProvider.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                etAuthProviderHasFocus = hasFocus;
            }
        });
        sAuthProvider = (Spinner)findViewById(R.id.account_spinner_authprovider);

        switcher = (ViewSwitcher)findViewById(R.id.account_viewswitcher);
        signupLayout = (LinearLayout)findViewById(R.id.account_signup_layout);
        tvUsername = (TextView)findViewById(R.id.username_display_field);
        tvAuthProvider = (TextView) findViewById(R.id.vendorid_display_field);
        tvAccountTypeLabel_notActivated = (TextView) findViewById(R.id.account_type_not_activated_label);
        tvAccountTypeLabel_activated = (TextView) findViewById(R.id.account_type_activated_label);

        // Restore persisted data from primitive outside-of-database method.
        viewerPreferences = getSharedPreferences("viewerPreferences", Context.MODE_PRIVATE);
        viewerPreferencesEditor = viewerPreferences.edit();
        
        if(DRMProcessorClient.getInstance().isDeviceActivated()){
            List<RMActivationRecord> activations = DRMProcessorClient.getInstance().getActivationsWithCredentials();
            switchToActivatedView(activations);
        }
        else{
            switchToDeactivatedView();
        }

      String[] from = new String[] { "display_name" };
      int[] to = new int[] { android.R.id.text1 };
      authProviderAdapter = new SimpleCursorAdapter(this, android.R.layout.simple_spinner_item, null, from, to, 0);
      authProviderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      authProviderAdapter.setViewBinder(new AuthProviderViewBinder());
      sAuthProvider.setAdapter(authProviderAdapter);
      // No method is selected until the spinner listener or a restored state sets one.
      this.selectedAuthProviderMethod = null;
      sAuthProvider.setOnItemSelectedListener(new AuthProviderSelectedListener());
      
      // Get the cursor to populate auth provider selection dropdown menus.
      LoaderManager loaderManager = getSupportLoaderManager();
      loaderManager.initLoader(LOADER_VENDOR_ID_CURSOR, null, new CursorLoaderCallbacks());
      
      String webserviceUri = getString(R.string.auth_service_info_url);
      
      // Check if url to webservice has been specified. If it has not, do not use it.
      if (!TextUtils.isEmpty(webserviceUri)) {
          Bundle args = new Bundle();
          args.putString(BUNDLE_WEBSERVICE_URI, webserviceUri);
          loaderManager.initLoader(LOADER_VENDOR_ID_WEBSERVICE, args, new WebserviceLoaderCallbacks());
      }
      else{
          if (!TextUtils.isEmpty(defaultAuthProvider)) {
              String where = String.format("%s!=?", "method");
              String[] selectionArgs = new String[] { defaultAuthProvider };
              this.getContentResolver().delete(DLReaderDataCommon.VendorIDs.CONTENT_URI, where, selectionArgs);
          }
      }
    }
    
    /**
     * Called to save the state of the activity before it is paused stopped.
     */
    @Override
    public void onSaveInstanceState(Bundle saveBundle){
        // Saved so a recreated alert dialog shows the same text and the chosen provider can be
        // reselected.
        saveBundle.putString("lastResultMessage", resultMessage);
        saveBundle.putString("selectedAuthProviderMethod", this.selectedAuthProviderMethod);
        RMLog.d(TAG, "Saving auth provider method: " + this.selectedAuthProviderMethod);

        super.onSaveInstanceState(saveBundle);
    }

    /**
     * Used to restore previously saved activity state.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedBundle) {
        super.onRestoreInstanceState(savedBundle);
        
        this.resultMessage = savedBundle.getString("lastResultMessage");
        
        this.selectedAuthProviderMethod = savedBundle.getString("selectedAuthProviderMethod");
        
        // onRestoreInstanceState runs after onCreate, so the loader may not have delivered a
        // cursor yet. In that case the selection is restored in CursorLoaderCallbacks.onLoadFinished instead.
        if (!TextUtils.isEmpty(this.selectedAuthProviderMethod)) {
            Cursor cursor = authProviderAdapter.getCursor();
            
            if (cursor != null) {
                this.restoreAuthProviderSelection(cursor, selectedAuthProviderMethod);
            }
            else {
                RMLog.d(TAG, "Cursor is not available! Loader has not finished loading.");
            }
        }
    }

    /**
     * Scans from the first row and selects the first row whose method equals methodSelection.
     * Returns false when there is no match. The cursor is left on the match, or past the last row.
     */
    private boolean restoreAuthProviderSelection(Cursor cursor, String methodSelection) {
        boolean result = false;

        RMLog.d(TAG, "Restoring selected auth provider method: " + this.selectedAuthProviderMethod);

        if (cursor.moveToFirst()) {
            do {
                String method = cursor.getString(cursor.getColumnIndex("method"));
                if (methodSelection.equals(method)) {
                    sAuthProvider.setSelection(cursor.getPosition());
                    result = true;
                    break;
                }
            } while(cursor.moveToNext());
        }
        
        return result;
    }


    public void activationButtonOnClick(View v) {
        hideKeyboard(v);
        String authProvider;

        // The edit box is visible only when the user chose to type a provider. The typed name is
        // then used, and it is saved to the preference list only after activation succeeds.
        if(etAuthProvider.getVisibility()==View.VISIBLE) {
            authProvider = etAuthProvider.getText().toString().trim();
            newAuthProvider = true;
        }
        else {
            if (dlreader.isAuthProviderSelectable()) {
                // The tag holds the row's method, set by AuthProviderViewBinder. The displayed
                // text is only the display name.
                authProvider = (String) sAuthProvider.getSelectedView().getTag();
            }
            else {
                authProvider = defaultAuthProvider;
            }
        }
        
        String username = etUsername.getText().toString().trim();
        // Leading and trailing spaces are removed from the password as well as from the username.
        String password = etPassword.getText().toString().trim();
        
        if(username.equals("") || password.equals("")) {
            showResultBox(getString(R.string.blank_username_or_pw));
        }
        else {
                StorageUtil storage = new StorageUtil();
                    // Writable storage is checked before the network, so with both missing only
                    // the storage message is shown.
                    if (storage.isWritable()) {
                        if (dlreader.isOnline()) {
                            startActivation(username, password, authProvider);
                        }
                        else {
                            showResultBox(getString(R.string.no_network_access));
                        }
                    }
                else {
                    showResultBox(getString(R.string.ext_storage_not_writable));
                    }
        }
    }
    
    /**
     * Called when deactivate button is pressed. This method shows a
     * confirmation dialog that starts the deactivation procedure.
     * 
     * @param v
     *            The display View reference.
     */
    public void deactivationButtonOnClick(View v) {
        showDialog(TWO_BUTTON_ALERT);
    }

    /**
     * This method is the entry point for the device activation procedure. The
     * method will "activate" the device on a new thread by making calls to the
     * CDK, leaving the display unresponsive during the activation period.
     * 
     */
    public void startActivation(final String username, final String password, final String authProvider) {

        showDialog(getString(R.string.activating));

        Runnable startActivationRunnable = new Runnable() {
            @Override
            public void run() {
                DRMProcessorClientListener drmListener = new DRMProcessorClientAdapter() {
                    @Override
                    public void onActivationFinished(Set<String> errorMessage) {
                        activationFinished(errorMessage);
                        // The listener is only needed for this one activation.
                        DRMProcessorClient.getInstance().unregisterListener(this);
                    }
                };
                // The listener is registered before activateDevice is called so the finish
                // callback cannot be missed. It removes itself inside the callback.
                DRMProcessorClient.getInstance().registerListener(drmListener);
                DRMProcessorClient.getInstance().activateDevice(username, password, authProvider);
            }
        };
        DLReaderApplication.submitRMSDKOperation(startActivationRunnable);
    }

    /**
     * Control returns to this method when activation finishes. The user is
     * notified of the activation status with a message. If the activation was
     * successful, the display changes to provide the user with information
     * about the account and to enable deactivation.
     * 
     * @param errorMessages
     *            Errors returned by the device activation, or null.
     */
    protected void activationFinished(final Set<String> errorMessages) {
        // Called from the SDK listener, so all view work is posted through runOnUiThread.
        final Runnable runnable;

        final Set<String> errorsClone;
        if (errorMessages == null) {
            errorsClone = null;
        }
        else {
            // This copy is what the runnable posted to the UI thread reads later, so it does not
            // depend on the caller's set after this method returns.
            errorsClone = new HashSet<String>(errorMessages);
        }

        if (errorMessages != null && !errorMessages.isEmpty()) {
            for(String errorMessage : errorMessages) {
                Log.e(TAG, "Device activation error returned: " + errorMessage);
            }
        }

        runnable = new Runnable() {
            @Override
            public void run() {
                dismissDialog();
                List<RMActivationRecord> activations = DRMProcessorClient.getInstance().getActivationsWithCredentials();
                // Success is judged by whether activation records exist, not by the error set.
                // Errors are shown only when there are no records. If there are no records and
                // errorMessages was null, the progress dialog is closed and no message appears.
                if ((activations!=null) && !activations.isEmpty()) {
                    if (newAuthProvider) {
                        if (etAuthProvider.getText().toString()!=null) {
                            updateAuthProviderList(etAuthProvider.getText().toString());
                        }
                    }
                    // Activate any accounts joined with this account.
                    Runnable activateJoinedAccounts = new Runnable() {
                        public void run() {
                            DRMProcessorClient.getInstance().activateJoinedAccounts();
                        }
                    };
                    DLReaderApplication.submitRMSDKOperation(activateJoinedAccounts);


                    // Update our local database with new activation records
                    Runnable updateActivationsRunnable = new Runnable() {
                        public void run() {
                            DRMProcessorClient.getInstance().updateActivationRecords();
                        }
                    };
                    Future<?> updateActivationsFuture = DLReaderApplication.submitRMSDKOperation(updateActivationsRunnable);
                    // We wait here because we don't want to continue until this
                    // has finished. Future.get() will block
                    // until the updateActivationsRunnable finishes.
                    try {
                        // This runs on the UI thread and blocks it until the record update
                        // finishes. The wait does not cover the joined-accounts operation
                        // submitted above.
                        updateActivationsFuture.get();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } catch (ExecutionException e) {
                        e.printStackTrace();
                    }
                    
                    // This uses the list read before the update above ran.
                    switchToActivatedView(activations);
                }
                else if (errorsClone != null) {
                    String mostSevereError = dlreader.getMostSevereError(errorsClone);
                    String localizedError = dlreader.formatErrorMessage(mostSevereError);
                    if (localizedError.equals(getString(R.string.general_error))) {
                        showResultBox(getString(R.string.general_activation_error));
                    }
                    else {
                        showResultBox(localizedError);
                    }
                }
            }
        };

        this.runOnUiThread(runnable);
    }

    /**
     * Begins the deactivation procedure in a new thread.
     */
    public void startDeactivation() {

        showDialog(getString(R.string.deactivating));

        Runnable startDeactivation = new Runnable() {
            @Override
            public void run() {
                DRMProcessorClientListener drmListener = new DRMProcessorClientAdapter() {
                    @Override
                    public void onDeactivationFinished(Set<String> errorMessage) {
                        deactivationFinished(errorMessage);
                        // The listener is only needed for this one deactivation.
                        DRMProcessorClient.getInstance().unregisterListener(this);
                    }
                };
                // Registered before deactivateDevice, the same as for activation.
                DRMProcessorClient.getInstance().registerListener(drmListener);
                DRMProcessorClient.getInstance().deactivateDevice();
            }
        };
        DLReaderApplication.submitRMSDKOperation(startDeactivation);
    }

    /**
     * After deactivation finishes the activity will display the unregistered
     * user view. As for activation, success is judged by the activation records:
     * while the device is still activated, the most severe error is shown and the
     * activated view, the cloud book records and the tokens stay.
     * 
     * @param errorMessages
     *            Errors returned by the device deactivation, or null.
     */
    protected void deactivationFinished(Set<String> errorMessages) {
        if (DRMProcessorClient.getInstance().isDeviceActivated()) {
            final String localizedError = (errorMessages == null) ? null
                    : dlreader.formatErrorMessage(dlreader.getMostSevereError(errorMessages));
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissDialog();
                    showResultBox(localizedError);
                }
            });
            return;
        }

        // Runnable will be executed on display thread upon call to
        // this.runOnUiThread()
        Runnable r = new Runnable() {

            @Override
            public void run() {
                dismissDialog();
                switchToDeactivatedView();
            }
        };

        this.runOnUiThread(r);

        // Delete cloud book records
        ContentResolver contentResolver = AccountActivity.this.getContentResolver();
        String deleteWhere = String.format("%s=?", "cloud_status");
        String[] deleteWhereArgs = new String[] { String.valueOf(DLReaderDataCommon.CloudStatus.CLOUD) };
        // Rows with cloud_status 1 are deleted outright.
        int count = contentResolver.delete(DLReaderDataCommon.Books.CONTENT_URI, deleteWhere, deleteWhereArgs);
        
        if (count > 0) {
            RMLog.i(TAG, String.format("Removed %d cloud book record(s).", count));
        }
        
        // Reset the cloud status of the remaining cloud books and clear
        // their cloud date last modified.
        String updateWhere = String.format("%s=?", "cloud_status");
        // Rows with cloud_status 2 are kept but reset to status 0 with no cloud modified date.
        // Rows with status 1 are already gone at this point.
        String[] updateWhereArgs = new String[] { String.valueOf(DLReaderDataCommon.CloudStatus.CLOUD_AND_DEVICE) };
        ContentValues updateValues = new ContentValues();
        updateValues.put("cloud_status", DLReaderDataCommon.CloudStatus.DEVICE);
        updateValues.putNull("cloud_date_last_modified");
        
        count = contentResolver.update(DLReaderDataCommon.Books.CONTENT_URI, updateValues, updateWhere, updateWhereArgs);
        
        if (count > 0) {
            RMLog.i(TAG, String.format("Updated %d cloud book record(s).", count));
        }
        
        AccessTokenStore.clearTokens(this);
    }

    /**
     * Reuses the current progress dialog when there is one. dismissDialog nulls the field, so the
     * next call creates a fresh dialog. The dialog cannot be cancelled by the user.
     */
    private void showDialog(String message) {
        if (pDialog == null) {
            pDialog = new ProgressDialog(this);
        }
        pDialog.setMessage(message);
        pDialog.setCancelable(false);

        pDialog.show();
    }

    private void dismissDialog()
    {
        if (pDialog != null) {
            pDialog.dismiss();
            pDialog = null;
        }
    }

    /**
     * Managed dialogs are built once per id. The text for later showings of the one-button alert
     * is set again in onPrepareDialog. The default branch serves ONE_BUTTON_ALERT and any other
     * id.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // If message has not been set by another method, set it to a generic
        // error.
        if (resultMessage == null) {
            // When no message has been set, the generic error text is used.
            resultMessage = getString(R.string.general_error);
        }

        builder.setMessage(resultMessage);

        switch (id) {
            default:
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setTitle(getString(R.string.general_error));
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                break;
            case TWO_BUTTON_ALERT: // Deactivation alert
                builder.setTitle(getString(R.string.deactivate_device));
                // This replaces the result message set above for the deactivation prompt.
                builder.setMessage(getString(R.string.deactivate_warning));
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.setPositiveButton(R.string.deactivate,new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        startDeactivation();
                    }
                });
                break;
        }

        return builder.create();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {

            case TWO_BUTTON_ALERT:
                    // Do not change the message for two button alert.
                break;
            default:
                ((AlertDialog) dialog).setMessage(resultMessage);
                break;
        }
    }

	/**
     * Changes the result process dialog text and shows it.
     * 
     * @param result
     *            The new result text.
     */
    private void showResultBox(String result) {
        // A null result leaves resultMessage unchanged and shows nothing.
        if (result != null) {
            this.resultMessage = result;
            showDialog(ONE_BUTTON_ALERT);
        }
    }

    private void switchToDeactivatedView() {
        // The switcher has two children and showNext toggles between them, so it is called only
        // when the wanted layout is not already showing.
        if(switcher.getCurrentView()!=findViewById(R.id.device_not_activated_layout)) {
            switcher.showNext();
        }
        clearAllEditTexts();
        
        // The saved list is one string joined with ";". When the key is absent, it reads as the
        // default alone.
        String authProviderListString = viewerPreferences.getString(AUTHPROVIDERS, defaultAuthProvider);
        
        // This is a substring test on the joined string. When it fails, the default is appended
        // and the string is read again.
        if (authProviderListString.contains(defaultAuthProvider) == false) {
        	RMLog.i(TAG, String.format("Default account type [%s] not found; adding it to account type data.", defaultAuthProvider));
        	
        	this.updateAuthProviderList(defaultAuthProvider);
        	authProviderListString = viewerPreferences.getString(AUTHPROVIDERS, defaultAuthProvider);
        }
        
        // A list that is only the default becomes a one-item list. Any other list is split and
        // sorted, so the default has no fixed place in it. "Other" is always added last.
        if(authProviderListString.equals(defaultAuthProvider)) {
            authProviderList = new ArrayList<String>(2);
            authProviderList.add(defaultAuthProvider);
        }
        else {
            String[] sortedAuthProviderList = authProviderListString.split(AUTHPROVIDER_DELIMITER);
            Arrays.sort(sortedAuthProviderList);
            authProviderList = new ArrayList<String>(Arrays.asList(sortedAuthProviderList));
        }
        authProviderList.add(getString(R.string.other));
        // Looks up the same view already held in sAuthProvider.
        sAuthProvider = (Spinner)findViewById(R.id.account_spinner_authprovider);
        if(dlreader.isAuthProviderSelectable()==false) {
            etAuthProvider.setVisibility(View.GONE);
            sAuthProvider.setVisibility(View.GONE);
            tvAccountTypeLabel_notActivated.setVisibility(View.GONE);
        }
}

    private void switchToActivatedView(List<RMActivationRecord> activations) {
        if(switcher.getCurrentView()!=findViewById(R.id.device_activated_layout)) {
            switcher.showNext();
        }

        clearAllEditTexts();
        // Precondition: activations is non-empty. Only the first record's username and provider
        // are shown.
        RMActivationRecord firstActivation = activations.get(0);
        tvUsername.setText(firstActivation.getUsername());
        tvAuthProvider.setText(firstActivation.getAuthProvider());

        if(dlreader.isAuthProviderSelectable()==false) {
            tvAuthProvider.setVisibility(View.GONE);
            tvAccountTypeLabel_activated.setVisibility(View.GONE);
        }
    }

    private void hideKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Appends with ";", for example "A;B" plus "C" gives "A;B;C". There is no duplicate check.
     * Both branches produce the same form.
     */
    private void updateAuthProviderList(String authProviderToAdd) {
        
    	String authProviderListString = viewerPreferences.getString(AUTHPROVIDERS, defaultAuthProvider);
        
        String newListString;
        if (authProviderListString.equals(defaultAuthProvider)) {
            newListString = defaultAuthProvider + AUTHPROVIDER_DELIMITER + authProviderToAdd;
        }
        else {
            newListString = authProviderListString + AUTHPROVIDER_DELIMITER + authProviderToAdd;
        }
        viewerPreferencesEditor.putString(AUTHPROVIDERS, newListString);
        // commit() writes synchronously, so the re-read in switchToDeactivatedView sees the new value.
        viewerPreferencesEditor.commit();
    }

    private void clearAllEditTexts() {
        etUsername.setText("");
        etPassword.setText("");
        etAuthProvider.setText("");
        newAuthProvider = false;
    }

    public class vendorIDOnItemSelectedListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            ArrayAdapter adapter = (ArrayAdapter) sAuthProvider.getAdapter();
            int otherPosition = adapter.getPosition(getString(R.string.other));

            if (pos == otherPosition) {
                etAuthProvider.setVisibility(View.VISIBLE);
            } else {
                if (etAuthProvider != null) {
                    if (etAuthProviderHasFocus) {
                        hideKeyboard(view);
                    }
                    etAuthProvider.setText("");
                    etAuthProvider.setVisibility(View.GONE);
                }
            }
            
            adapter = (ArrayAdapter) sAuthProvider.getAdapter();
            int defaultIDPosition = adapter.getPosition(defaultAuthProvider);
            if (pos == defaultIDPosition) {
                signupLayout.setVisibility(View.VISIBLE);
            }
            else {
                signupLayout.setVisibility(View.GONE);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            // Do nothing.
        }
    }

    /**
     * Puts the display name in the text and the method in the tag. This lets a selected view give
     * back the hidden method. Only android.R.id.text1 is bound, and returning false leaves any
     * other view to the adapter's default binding.
     */
    private class AuthProviderViewBinder implements SimpleCursorAdapter.ViewBinder {
        /**
         * This method will store the method attribute in the view's tag and
         * the display name in the view's text. This will allow the user-selected
         * view to access both the method, which is not visible, and the
         * display name, which is.
         */
        @Override
        public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
            boolean result = false;
             
            if (cursor != null) {
                int viewId = view.getId();
                
                switch (viewId) {
                    case android.R.id.text1:
                        TextView textView = (TextView) view;
                        textView.setText(cursor.getString(columnIndex));
                        textView.setTag(cursor.getString(cursor.getColumnIndex("method")));
                        result = true;
                        
                        break;
                }
            }
            return result;
        }
        
    }
    
    private class AuthProviderSelectedListener
        implements AdapterView.OnItemSelectedListener {
        
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            // The tag is the method stored by AuthProviderViewBinder.
            AccountActivity.this.selectedAuthProviderMethod = (String) view.getTag();
            RMLog.d(TAG, String.format("Item selected: %d %s", id, AccountActivity.this.selectedAuthProviderMethod));
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            AccountActivity.this.selectedAuthProviderMethod = null;
            RMLog.d(TAG, "Nothing selected.");
        }
        
    }
    
    private class CursorLoaderCallbacks implements LoaderManager.LoaderCallbacks<Cursor> {

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            String[] projection = new String[] { "_id", "method", "display_name" };
            // Sorted by display name without regard to case, so spinner positions follow that
            // order.
            String sortOrder = String.format("%s COLLATE NOCASE ASC", "display_name");
            
            return new CursorLoader(AccountActivity.this, DLReaderDataCommon.VendorIDs.CONTENT_URI, projection, null, null, sortOrder);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            authProviderAdapter.swapCursor(cursor);
            
            int defaultPosition = -1;
            String method;
            
            if (cursor.moveToFirst()) {
                do {
                    method = cursor.getString(cursor.getColumnIndex("method"));
                    if (method.equals(defaultAuthProvider)) {
                        defaultPosition = cursor.getPosition();
                        break;
                    }
                } while(cursor.moveToNext());
            }
            
            // The default provider is inserted when it is missing from the table. No selection is
            // made in this pass.
            if (defaultPosition == -1) {
                ContentValues defaultAuthProviderValues = new ContentValues();
                defaultAuthProviderValues.put("display_name", defaultAuthProvider);
                defaultAuthProviderValues.put("method", defaultAuthProvider);
                AccountActivity.this.getContentResolver().insert(DLReaderDataCommon.VendorIDs.CONTENT_URI, defaultAuthProviderValues);
            }
            else if (TextUtils.isEmpty(AccountActivity.this.selectedAuthProviderMethod)) {
                RMLog.d(TAG, "Selecting default auth provider ID: " + cursor.getLong(cursor.getColumnIndex("_id")));
                sAuthProvider.setSelection(defaultPosition);
            }
            else {
                AccountActivity.this.restoreAuthProviderSelection(cursor, AccountActivity.this.selectedAuthProviderMethod);
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            authProviderAdapter.swapCursor(null);
        }
        
    }

    private class WebserviceLoaderCallbacks implements LoaderManager.LoaderCallbacks<List<ContentValues>> {

        @Override
        public Loader<List<ContentValues>> onCreateLoader(int id, Bundle args) {
        	String webserviceUri = args.getString(BUNDLE_WEBSERVICE_URI);
        	return new VendorIDLoader(AccountActivity.this, webserviceUri);
        }

        @Override
        public void onLoadFinished(Loader<List<ContentValues>> loader, List<ContentValues> results) {
        	// A null result leaves the existing rows in place. A non-null result replaces the
        	// whole table, and an empty list leaves it empty until the cursor callback re-adds the
        	// default.
        	if (results != null) {
        		ContentResolver contentResolver = AccountActivity.this.getContentResolver();
        		Uri url = DLReaderDataCommon.VendorIDs.CONTENT_URI;
        		contentResolver.delete(url, null, null);
        		ContentValues[] values = new ContentValues[results.size()];
        		values = results.toArray(values);
        		contentResolver.bulkInsert(url, values);
        	}
        }

        /**
         * This method is called when loader resets; do nothing so that old data remains in database.
         */
		@Override
		public void onLoaderReset(Loader<List<ContentValues>> loader) {
		}
        
    }
    
}

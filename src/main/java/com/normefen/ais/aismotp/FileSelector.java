/*
 * Fetches a list of token files through DriveOtpManager, shows their names, downloads the one the
 * user taps and turns it into a new OTP profile in the shared profile store. The manager reports
 * back through the NavigationListener callbacks. A showToast message that contains '^' is parsed
 * as the file list, and showWarning carries the downloaded file data into the profile form.
 * pendingAction records which operation was in progress, so onActivityResult can repeat it after
 * an account or setup screen returns. tokenFileData holds the data part of each listed entry and
 * stays aligned with the rows of fileListView.
 */
package com.normefen.ais.aismotp;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.Toast;

import java.util.Arrays;
import java.util.List;

/**
 * The activity serves as the manager's navigation listener and as the permission callback target,
 * so every result of a fetch or download comes back into the methods below.
 */
public class FileSelector extends Activity implements NavigationListener,pub.devrel.easypermissions.EasyPermissions.PermissionCallbacks
{
	private ListView fileListView;
	private Button getFilesButton;
	private DriveOtpManager driveManager;
	/**
	 * All four fields are created again each time showCreateProfileDialog runs. The OK handler
	 * reads them from these fields.
	 */
	EditText encPasswordField;EditText profileNameField;EditText newPasswordField;EditText confirmPasswordField;
	private OtpDatabase profileStore;
	/**
	 * 1 means a list fetch is pending and 2 means a download is pending. 0 is the starting value,
	 * and no branch of onActivityResult handles it.
	 */
	private int pendingAction = 0;
	/**
	 * Holds the data half of the entry last tapped, as taken from tokenFileData.
	 * downloadSelectedToken reads it again when it is retried.
	 */
	private String selectedFileData = "";
    /**
     * Stays null until a list has been parsed fully. Its index i belongs to row i of the adapter.
     */
    private String[] tokenFileData;
	
    @Override
	protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature( Window.FEATURE_NO_TITLE );
        getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN , WindowManager.LayoutParams.FLAG_FULLSCREEN );
        setContentView(R.layout.activity_file_selector);
        fileListView = (ListView)findViewById(R.id.fileslistView);
        getFilesButton = (Button)findViewById(R.id.fsgfilesbtn);
        fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
        {
		    @Override
		    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) 
		    {
		    	onTokenSelected(view, position, id);
		    }
        });
        
        // The store is the static OTPList.tokenStore, so an imported profile goes into the same
        // store that class holds.
        profileStore = OTPList.tokenStore;
    	// This activity is passed as each of the manager's three constructor arguments.
    	driveManager = new DriveOtpManager( this, this, this );
    	Bundle extras = getIntent().getExtras();
		// With no "params" extra, the value stays "0" and the fetch starts at once. Any other
		// value waits for GetFileSelectorBtn.
		String strFromActivity="0";
		if ( extras != null )
		{
			if ( extras.getString("params") != null )
			{
				strFromActivity = extras.getString("params");
			}
		}
		if ( strFromActivity != null )
		{
			if ( strFromActivity.equals("0") )	{	startFetchTokens(); }
		}
    }

    public void setMaxLength(EditText editText , int length )
    {
       editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(length)});
    }
    
    public void GetFileSelectorBtn(View view) 
	{
		startFetchTokens();
	}

    public void BackFromFileSelectorBtn(View view) 
	{
		finish();
	}
	
    private void startFetchTokens()
    {
        getFilesButton.setEnabled(false);
		pendingAction = 1;
		// When preparation fails, the button is enabled again so the user can retry. If a launched
		// screen later returns RESULT_OK, onActivityResult sees pendingAction 1 and runs this
		// method again.
		if (!driveManager.prepareAccount() ) 
		{ 
			getFilesButton.setEnabled(true);
			dismiss(); 
			return; 
		}
		// The list comes back through showToast as a '|'-separated string.
		driveManager.listTokens();
	}
	
	private void onTokenSelected(View view, int position, long id) 
	{
		// Rows are checked against both the adapter count and tokenFileData. For example, with
		// three rows an id of 3 is ignored.
		if (id < 0 || id > fileListView.getAdapter().getCount() - 1) 	{ return; }
		if ( id > tokenFileData.length - 1 ) { return; }
		selectedFileData = tokenFileData[(int)id];
		downloadSelectedToken();
	}
	
	private void downloadSelectedToken() 
	{
		// The button is disabled while the download runs. showToast, showWarning and showFailure
		// enable it again.
		getFilesButton.setEnabled(false);
		pendingAction = 2;
		if ( !driveManager.prepareAccount())
		{
			getFilesButton.setEnabled(true);
			dismiss(); Toast.makeText(getApplicationContext(), getString( R.string.tryagain ) , Toast.LENGTH_LONG).show();
			return; 
		}
		// On success the downloaded data is expected back in showWarning, which opens the profile
		// form.
		driveManager.downloadToken( selectedFileData );
    }
    
    // Entries are "name^data" pairs separated by '|'
    private void populateTokenList(String list) 
    {
        // A limit of -1 keeps trailing empty entries. "a^x|b^y" gives names {"a","b"} and data
        // {"x","y"}, while "a^x|" ends in an empty entry that fails the two-part check below.
        String[] arrayTokens = list.split("\\|" , -1 );
        if ( arrayTokens == null ) {	return;	}
        if ( arrayTokens.length == 0 ) { return; }
        String[] fileData = new String[arrayTokens.length];
        for (int i = 0 ; i < arrayTokens.length ; i++ )
        {
        	String[] temp = arrayTokens[i].split("\\^" , -1 );
        	// An entry without exactly one '^' stops parsing before the adapter is set, so the list
        	// shown before stays with its own data.
        	if ( temp.length != 2 ) { return; }
        	fileData[i] = temp[ 1 ];
    	    arrayTokens[i] = temp[ 0 ];
        }
        // The data array is swapped in only after every entry has parsed, just before the adapter
        // that shares its indexes.
        tokenFileData = fileData;
        fileListView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, arrayTokens ));
        showDialog( getString( R.string.otptoken) , getString( R.string.pleaseselectfile ) );
    }

	@Override
	public void onPermissionsGranted(int requestCode, List<String> permissions)
	{
	}

	@Override
	public void onPermissionsDenied(int requestCode, List<String> permissions)
	{
	}
	
	@Override
	public void showMessage(String message) 
	{
	}

	@Override
	public void showToast(String message )
	{
		// Runs for both a list and a plain message, so the button is usable again after a fetch
		// either way.
		getFilesButton.setEnabled(true);
	    // Any message containing '^' is treated as a file list, even if it is meant as plain text.
	    if (message.contains("^"))
	    { 	populateTokenList(message); }
	    else
	    { 	showDialog(getString( R.string.otptoken) ,message); }
	}

	@Override
	public void showDialog(String title, String message)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(FileSelector.this);
		builder.setTitle(title).setMessage(message ).setIcon(android.R.drawable.ic_dialog_info);
		builder.setPositiveButton(getString( R.string.ok ), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int arg1)
			{	dismiss(); dialog.dismiss(); }
		});
		AlertDialog alert = builder.create();
		// dialogOpened does nothing in this class, so the dialog is always shown.
		dialogOpened();
		alert.show();
	}
	
	@Override
	public void showWarning(String message )
	{
		getFilesButton.setEnabled(true);
		// The downloaded file data is carried through to createProfile.
		showCreateProfileDialog( getString( R.string.pleasefillencpwd ) , message );
	}

	@Override
	public void showFailure(String message) 
	{
		// Failures appear only as a long toast and leave the current list in place.
		getFilesButton.setEnabled(true);
		Toast.makeText(getApplicationContext(),message,Toast.LENGTH_LONG).show();
	}

		
	/**
	 * Builds a form of four fields, each capped at 20 characters. fileData is not displayed; it is
	 * only passed on to createProfile.
	 */
	public void showCreateProfileDialog(String message , final String fileData )
	{
		LinearLayout layoutDialog = new LinearLayout(this);
		layoutDialog.setOrientation (LinearLayout.VERTICAL);
		// One LayoutParams object, with a 20-pixel margin on every side, is used for all four
		// fields.
		LayoutParams lpTV = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		AlertDialog.Builder builder = new AlertDialog.Builder(FileSelector.this);
		builder.setTitle(getString( R.string.otpprofile) ).setMessage(message ).setIcon(android.R.drawable.ic_dialog_info);
		lpTV.setMargins( 20 , 20 , 20 , 20 );
		encPasswordField = new EditText(FileSelector.this);
		encPasswordField.setTransformationMethod(PasswordTransformationMethod.getInstance() );
		encPasswordField.setHint( getString( R.string.password ) );
		encPasswordField.setBackgroundResource(R.drawable.edittext_modified_states);
		setMaxLength( encPasswordField , 20 );
		layoutDialog.addView(encPasswordField , lpTV); lpTV.setMargins(20,20,20,20);
		profileNameField = new EditText(FileSelector.this);
		profileNameField.setHint( getString( R.string.newprofilename ) );
		profileNameField.setBackgroundResource(R.drawable.edittext_modified_states);
		setMaxLength( profileNameField , 20 );
		layoutDialog.addView(profileNameField , lpTV); lpTV.setMargins(20,20,20,20);
		newPasswordField = new EditText(FileSelector.this);
		newPasswordField.setTransformationMethod(PasswordTransformationMethod.getInstance() );
		newPasswordField.setHint( getString( R.string.newpassword ) );
		newPasswordField.setBackgroundResource(R.drawable.edittext_modified_states);
		setMaxLength( newPasswordField , 20 );
		layoutDialog.addView(newPasswordField , lpTV); lpTV.setMargins(20,20,20,20);
		confirmPasswordField = new EditText(FileSelector.this);
		confirmPasswordField.setTransformationMethod(PasswordTransformationMethod.getInstance() );
		confirmPasswordField.setHint( getString( R.string.newpassword ) );
		confirmPasswordField.setBackgroundResource(R.drawable.edittext_modified_states);
		setMaxLength( confirmPasswordField , 20 );
		layoutDialog.addView(confirmPasswordField , lpTV);
		builder.setView(layoutDialog);
		builder.setPositiveButton(getString( R.string.ok ) , new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				// The passwords are read as char arrays so createProfile can overwrite them with
				// '0' after use. They are read before dismissing the dialog.
				char[] currentPassword = encPasswordField.getText().toString().toCharArray();
				String profileName = profileNameField.getText().toString();
				char[] newPassword = newPasswordField.getText().toString().toCharArray();
				char[] confirmPassword = confirmPasswordField.getText().toString().toCharArray();
				dialog.dismiss();
				createProfile( currentPassword , profileName , newPassword , confirmPassword , fileData );
			}
		});
		builder.setNegativeButton(getString( R.string.cancel) , new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which) {	dialog.dismiss();	}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	private void createProfile( char[] currentPassword , String profileName , char[] newPassword , char[] confirmPassword , String fileData )
	{	
		String message="";
		// If a password field or the name is empty, any filled arrays are zeroed and the form
		// reopens with the same fileData, so the download is not lost.
		if (currentPassword == null || currentPassword.length == 0 || newPassword == null || newPassword.length == 0 || confirmPassword == null || confirmPassword.length == 0 || profileName.equalsIgnoreCase(""))
		{ 
			if ( currentPassword != null )
			{ 
				if ( currentPassword.length > 0 )
				{
					Arrays.fill( currentPassword , '0' ); 
				}	
			}
			if ( newPassword != null )
			{ 
				if ( newPassword.length > 0 )
				{
					Arrays.fill( newPassword , '0' ); 
				}	
			}
			if ( confirmPassword != null )
			{ 
				if ( confirmPassword.length > 0 )
				{
					Arrays.fill( confirmPassword , '0' ); 
				}	
			}
			showCreateProfileDialog( getString( R.string.fillfieldsfirst ) , fileData );
			return; 
		}
		// Arrays.equals compares length and each character, so "abc" and "abcd" do not match.
		if ( !Arrays.equals( newPassword , confirmPassword ) )
		{ 
			Arrays.fill( currentPassword , '0' ); 
			Arrays.fill( newPassword , '0' ); 
			Arrays.fill( confirmPassword , '0' ); 
			showCreateProfileDialog(getString( R.string.newpasswordmismatch ) , fileData );
			return; 
		}
		// ValidateInput.checkPasswordStrength must score the new password at least 3.
		int iRet = ValidateInput.checkPasswordStrength( newPassword );
		if (  iRet < 3 )
		{ 
			Arrays.fill( currentPassword , '0' ); 
			Arrays.fill( newPassword , '0' ); 
			Arrays.fill( confirmPassword , '0' ); 
			showCreateProfileDialog( getString( R.string.weakpassword ) , fileData );
			return; 
		}
		// The arrays are overwritten straight after the import, whatever code it returns.
		iRet = profileStore.importProfile( currentPassword, newPassword, profileName , fileData );
		Arrays.fill( currentPassword , '0' ); 
		Arrays.fill( newPassword , '0' ); 
		Arrays.fill( confirmPassword , '0' ); 
		// Codes 0 and 1 go on to the closing dialog, and 1 adds the notsafe line. The listed
		// negative codes show an error and keep the activity open.
		switch( iRet )
		{
			case 0: message = getString( R.string.profilecreated ); break;
			case 1: message = getString( R.string.profilecreated ) + "\n" + getString( R.string.notsafe ); break;
			case -1:
			case -3: showDialog( getString( R.string.otpprofile ) ,getString( R.string.invalidfiledata ) );  return;
			case -2: showDialog( getString( R.string.otpprofile ) ,getString( R.string.invalidpassword ) );  return;
			case -5: showDialog( getString( R.string.otpprofile ) ,getString( R.string.cannotinstalltokenondevice ) );  return;
			case -6:
			case -7:
			case -8: showDialog( getString( R.string.otpprofile ) ,getString( R.string.failedtosaveprofile ) );  return;
		}
		// Dismissing this dialog also finishes the activity, returning to the caller.
		AlertDialog.Builder builder = new AlertDialog.Builder(FileSelector.this);
		builder.setTitle(getString( R.string.otpprofile )).setMessage( message ).setIcon(android.R.drawable.ic_dialog_info);
		builder.setNegativeButton( getString( R.string.ok ) , new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int arg1)
			{
				dialog.dismiss();
				finish();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
	    // For each request code, a non-OK result stops there. An OK result repeats the action
	    // recorded in pendingAction.
	    switch (requestCode) 
	    {
		    case 1002: // Google play services
		    {
			    // Only this code tells the user why it stopped, using the requiregoogleplay text.
			    if (resultCode != Activity.RESULT_OK) { showDialog(getString( R.string.otptoken) ,getString( R.string.requiregoogleplay));  return; }
			    switch (pendingAction) 
			    {
				    case 1: //fetch tokens
				    {
					    startFetchTokens(); return;
				    }
				    case 2: //open a token
				    {
					    downloadSelectedToken();  return;
				    }
			    }
			    return;
		    }
		    case 1000: 
		    {
			    if (resultCode != Activity.RESULT_OK) { return; }
			    if (data == null || data.getExtras() == null) return;
			    String name = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
			    if (name == null) return;
			    // The chosen account is saved under "accountName" in the default preferences and
			    // set on the manager's credential before the retried action runs.
			    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext() ).edit();
			    editor.putString("accountName", name);
			    editor.apply();
			    driveManager.credential.setSelectedAccountName(name);
			    switch (pendingAction) 
			    {
			    case 1: { startFetchTokens(); return; }
			    case 2: { downloadSelectedToken(); return; }
			    }
			    return;
		    }
		    case 1001:
		    {
			    // A failed result here returns silently, leaving the button as the earlier call
			    // set it.
			    if (resultCode != Activity.RESULT_OK) 	{ 	return;    }
			    switch (pendingAction) 
			    {
				    case 1: { startFetchTokens(); return; }
				    case 2: { downloadSelectedToken(); return; }
			    }
			    return;
		    }
	    }
    }

	@Override public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults )
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Results are passed to the pub.devrel.easypermissions handler with this activity as the
		// receiver. Its onPermissionsGranted and onPermissionsDenied callbacks here do nothing.
		pub.devrel.easypermissions.EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
	}
    
	/**
	 * Left empty, so the dismiss calls in the failure branches and in the dialog OK handler do
	 * nothing here.
	 */
	@Override
	public void dismiss() 
	{
	}
	
	@Override
	public void launchIntent(Intent intent, int requestCode) 
	{
		// Intents the manager asks to launch use startActivityForResult, so their results reach
		// onActivityResult with the manager's request code.
		startActivityForResult(intent, requestCode);
	}

	@Override
	public void dialogOpened() 
	{ 
	}

	/**
	 * Back finishes this activity without any check of a fetch or download still running.
	 */
	@Override
	public void onBackPressed() 
	{	finish();	}

	
	@Override
	protected void onStop() {	super.onStop();	}

	@Override protected void onPause() {super.onPause(); }

	@Override
	protected void onDestroy() {	super.onDestroy();	}

}

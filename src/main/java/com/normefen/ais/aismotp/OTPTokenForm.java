/*
 * Shows one OTP token profile: a time-based PIN refreshed on a timer, or a challenge-response
 * value computed from the challenge field, plus copy, speech, QR-driven signing, password and name
 * changes, fingerprint unlocking and profile export. onCreate reads the profile record from the
 * launching intent, loadParams splits it into token fields, and every PIN comes from the shared
 * OtpDatabase in otpEngine. TimerThread posts the wall-clock second once a second to TickHandler
 * on the UI thread, which moves the progress bar, regenerates the value at each period boundary
 * and closes the screen after a few periods unless a dialog is open. Password dialogs pass char
 * arrays along chains of methods that overwrite them with '0' once used, and fingerprint flows go
 * through KeystoreCipherHelper and come back via onAuthenticated or onSuccess. Results of launched
 * activities, such as the account picker and location settings, return to onActivityResult keyed
 * by request code.
 */
package com.normefen.ais.aismotp;

import android.Manifest;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import androidx.core.app.NavUtils;
import android.text.InputFilter;
import android.text.method.PasswordTransformationMethod;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.net.ssl.HttpsURLConnection;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Acts as the callback target for its helpers: speech initialisation, authentication results,
 * fingerprint dialog events, location updates, navigation messages and permission results all land
 * in methods of this activity.
 */
public class OTPTokenForm extends androidx.appcompat.app.AppCompatActivity implements TextToSpeech.OnInitListener,
		AuthListener, FingerprintDialogFragment.DialogCallback, LocationUpdateListener, NavigationListener, EasyPermissions.PermissionCallbacks
{
	/**
	 * Store taken from OTPList.tokenStore in onCreate; all OTP, OCRA, profile, export and
	 * fingerprint-data calls go through it.
	 */
	private OtpDatabase otpEngine;
	/**
	 * Three mode buttons whose indexes match selectedMode: 0 uses totpValue, 1 uses ocraValue with
	 * suiteChallenge, 2 uses ocraValue with suiteSign.
	 */
	private Button[] modeButtons;
	/**
	 * Latest fix from onLocationChanged; ServerTask reads it and sends zero coordinates while it
	 * is null.
	 */
	private Location location;
	private TextToSpeech tts = null;
    /**
     * Pipe-separated profile record from the intent extra "params"; loadParams requires exactly
     * nine fields and confirmAndSetPassword passes it unchanged to exportProfile.
     */
    private String paramsString;
    private String profileName;
    private ProgressDialog progressDialog;
    private ProgressBar timeProgress;
    private TextView challengeView;
    private TextView pinView;
    private TextView serialView;
    /**
     * 1 while the shown value should refresh; TimerThread posts ticks only when it is 1, so modes
     * 1 and 2 stay frozen until generateOCRA or a QR result turns it back on.
     */
    int tickEnabled;
    /**
     * Loop flag for TimerThread; once it is 0, run() leaves its loop after the current sleep.
     */
    int threadRunning;
    /**
     * Request code for the TTS data check; onActivityResult compares against this value of 0.
     */
    private int ttsRequestCode;
    private int ttsReady;
    /**
     * Counts period boundaries seen by TickHandler since a value was last produced by hand;
     * reaching the limit with no dialog open finishes the activity.
     */
    private int attemptCount;
    private int maxAttempts;
    /**
     * 1 while one of this screen's dialogs is showing, set by dialogOpened and cleared by dismiss;
     * TickHandler never finishes the activity while it is 1.
     */
    private int dialogOpen;
    private TimerThread timerThread;
    int otpDigits;
    int timePeriod;
    /**
     * Always 0, 1 or 2 after selectMode clamps it; picks which generator TickHandler calls.
     */
    private int selectedMode;
    int version;
    int tokenType;
    String longitude;
    String latitude;
    
    String serialNumber;
    
    /**
     * Password and confirmation from the export dialog, kept on the activity so
     * confirmAndSetPassword can be re-run from onActivityResult after an account step.
     */
    private char[] pendingPassword;
    private char[] pendingConfirm;
    Handler tickHandler;

    String[] tokenTypeNames;
	String[] tokenTypeNamesAr;
	String[] hashAlgorithms;
	String tokenSeed;
    String suiteChallenge;
    String suiteSign;
	int algorithmIndex;
	private EditText passwordField1;
    private EditText passwordField2;
    private EditText passwordField3;
    /**
     * Eight spaces shown in place of a PIN so the display keeps its width while no value is
     * available.
     */
    String blankPin;
	LocationTracker locationHelper;
    private DriveOtpManager driveManager;
    private KeystoreCipherHelper keyStore;
    /**
     * Set to 1 once confirmAndSetPassword has run; onActivityResult retries the export for codes
     * 1000, 1001 and 1002 only when it is 1.
     */
    private int passwordReady;
    /**
     * Set by startFingerprintChange; a successful mode-2 decrypt opens the new-password prompt
     * only when it is 1.
     */
    private int pendingFingerprintChange;
    /**
     * -1 when opened normally; 0 or 1 when opened by intent, choosing in deliverOtp whether the
     * OTP goes to the clipboard or back in a result Intent.
     */
    private int openMode;
    private String returnUrl;
    private String returnUrlParams;
    private String otherUrlParams;
    /**
     * 1 when checkFingerprintHardware returned 0, which makes showToolsMenu choose between the
     * fingerprint-aware menu layouts.
     */
    private int showExtendedTools;

    /**
     * Returns true only when fine location is already granted; otherwise it asks and returns
     * false, so onCreate creates no LocationTracker on that run. The annotation lets
     * EasyPermissions call this method again when request 1006 is granted.
     */
    @AfterPermissionGranted(1006)
    private boolean checkForLocationPermission() {    	
		if (EasyPermissions.hasPermissions(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION)) {
			return true;
		}

		EasyPermissions.requestPermissions(this, getString(R.string.requestlocationpermissions),
				1006, Manifest.permission.ACCESS_FINE_LOCATION);
		return false;
	}
    
    /**
     * Splits the profile record into token fields and resets the display; it touches timeProgress,
     * serialView, pinView and modeButtons, so onCreate calls it only after those views are bound.
     */
    private void loadParams()
    {
    	String []locParts = null;
    	
    	// An empty record leaves locParts null and falls through to the failure branch.
    	if(!paramsString.equalsIgnoreCase(""))
    		locParts =  paramsString.split("\\|", -1);
    	
    	// Field order: version, token type, serial, seed, digits, period, algorithm index,
    	// challenge suite, signing suite; any other count is rejected. The period also becomes the
    	// progress bar maximum, so a full bar marks a fresh period.
    	if(locParts !=null && locParts.length == 9)
    	{    	   
    	    this.version = Integer.parseInt(locParts[0]);
    	    this.tokenType = Integer.parseInt(locParts[1]);
    	    
    	    this.serialNumber = locParts[2];
    	    this.tokenSeed =  locParts[3];
    	    this.otpDigits = Integer.parseInt(locParts[4]);
    	    this.timePeriod = Integer.parseInt(locParts[5]);
    	    this.algorithmIndex = Integer.parseInt(locParts[6]);
    	    this.suiteChallenge = locParts[7];
    	    this.suiteSign = locParts[8];
    	    
    	    
    	    // Load the info
    	    
    	    this.timeProgress.setMax(timePeriod);
    	    
    	    this.serialView.setText(serialNumber);
    		this.pinView.setText(blankPin);
    	    
    	    if(tokenType == 1) // Challenge modes unavailable...disable buttons
    	    {
    	    	// Both branches start in mode 0; only the enabled state of the challenge and
    	    	// signing buttons differs.
    	    	this.selectMode(0);
    	    	this.modeButtons[1].setEnabled(false);
    	    	this.modeButtons[2].setEnabled(false);
    	    }
    	    else // Challenge modes available...enable buttons
    	    {
    	    	this.selectMode(0);
    	    	this.modeButtons[1].setEnabled(true);
    	    	this.modeButtons[2].setEnabled(true);
    	    }
    	}
    	else
    	{
    		Toast.makeText(this.getApplicationContext(), getString(R.string.failedtogetotpdata), Toast.LENGTH_LONG).show();
    		// A missing or malformed record shows failedtogetotpdata and ends the activity.
    		this.finish();
    	}
    }
    
	/**
	 * Sets defaults before onCreate runs; attemptCount starts at 1 but setDisplayMode(0) in
	 * onCreate resets it to 0.
	 */
	public OTPTokenForm() 
	{
		super();
		
		this.selectedMode = 0;
		this.paramsString = "";
		this.profileName = "";
		
		this.ttsRequestCode = 0;
		this.ttsReady = 0;
		attemptCount = 1;
		// Read only by the 60-second branch of TickHandler; the 30-second branch compares against
		// a fixed 2.
		this.maxAttempts = 3;
		this.dialogOpen = 0;
		
		this.tickEnabled = 0;
		this.threadRunning = 0;
		this.timerThread = null;
		this.tickHandler = null;
		
		longitude = "";
	    latitude = "";
	    this.blankPin = "        ";
	    
	    locationHelper=null;
	    
	    passwordReady=0;
	    pendingFingerprintChange=0;
	    
	    this.openMode = -1;
	    this.returnUrl="";
	    this.returnUrlParams="";
	    this.otherUrlParams="";
	    this.showExtendedTools =0;
	}


	/**
	 * Turns on fingerprint unlocking for this profile: makes sure a keystore key exists, proves
	 * the typed password by opening the profile, then asks the keystore helper to encrypt a fresh
	 * secret joined with the password. The secret|password layout built here is what
	 * changeFingerprintPassword later splits at the first '|'.
	 */
	private void enableFingerprint( final char[] password)
    {
        // checkKeyExists: -100 stops here, 0 means a key has to be created first, and any other
        // value continues with the existing key.
        int status= this.keyStore.checkKeyExists();
        
        if(status == -100) //Error!
        	return;
        
        if(status==0) // No Key...Create New Key
        {
        	if(this.keyStore.createKey(0) != 0)// Key Creation Failed
        		return;
        }        
        
    	// openProfile returns the profile fields on success or a single numeric status on failure;
    	// the length check below tells the two apart.
    	String[] listData=otpEngine.openProfile(getApplicationContext(),
    			otpEngine.passwordForm(password).toCharArray(),
    			this.profileName);
    	
    	if(listData==null ||listData.length<=0)
    	{
    		Toast.makeText(getApplicationContext(), getString(R.string.failedtogetotpdata), Toast.LENGTH_LONG).show();
    		return;
    	}
    	
    	// A one-element result is a status: -1 wrong password, -2 too many tries (screen closes),
    	// -10, -3 or -4 general failure; any other single value returns without a message.
    	if(listData.length==1)
    	{
    		int tempInt=-1;
    		
    		try
    		{    			
    			tempInt = Integer.parseInt(listData[0]);
    		}
    		catch (Exception e) 
    		{
				Toast.makeText(getApplicationContext(), getString(R.string.failedtogetotpdata), Toast.LENGTH_LONG).show();
	    		return;
			}
    		
    		if(tempInt==-1) // Invalid Password
    		{    			
    			Toast.makeText(getApplicationContext(), "Invalid password", Toast.LENGTH_LONG).show();
    			return;
    		}
    		else if(tempInt==-2) // Tries Exceeded
    		{
    			String strMessage =getString(R.string.tokenwillbelocked);
    			strMessage=strMessage.replace("%s", this.profileName);
    			
    			Toast.makeText(getApplicationContext(), strMessage, Toast.LENGTH_LONG).show();
    			this.finish();
    			return;
    		}
    		else if(tempInt==-10 || tempInt==-3 ||tempInt==-4)//Failure
    		{
    			Toast.makeText(getApplicationContext(), getString(R.string.failedtogetotpdata), Toast.LENGTH_LONG).show();
    			return; // Failure
    		}
    		
    		return;
    	}
    	else
    	{ 
			// Builds secret + '|' + password in one array. Example: secret "ab12" and password
			// "pw" give "ab12|pw", seven chars.
			char []separator="|".toCharArray();
    		// newSecret supplies the value that changeFingerprintPassword later makes the
    		// profile's password.
    		char []secret=this.otpEngine.newSecret(this.profileName).toCharArray(); 
    		char [] secretAndPassword=new char[secret.length+separator.length+password.length];

    		System.arraycopy(secret, 0, secretAndPassword, 0, secret.length);
    		System.arraycopy(separator, 0, secretAndPassword, secret.length, separator.length);
    		System.arraycopy(password, 0, secretAndPassword, secret.length+separator.length, password.length);  
    		
    		// The caller's password and the separator are overwritten once copied; only the
    		// combined array goes on to encrypt.
    		Arrays.fill(password,'0');
    		Arrays.fill(separator,'0');
    		
    		// A null cipher is passed here; onAuthenticated and onSuccess handle mode 1 by
    		// encrypting with a supplied cipher and handing the result plus bufferExtra to
    		// changeFingerprintPassword.
    		this.keyStore.encrypt(null, secret, secretAndPassword);
    		
    		return;
    	}
	}
    
    /**
     * Renames the profile through changeProfile with an empty new password and final argument 1,
     * which also checks the password; the password array is overwritten on every path that reaches
     * the store call.
     */
    private void changeProfileName( char[] password, String newProfileName)
    {    	
    	// An empty password or name aborts with a toast; the fill is guarded so a null password is
    	// never touched.
    	if(password ==null || password.length == 0 || newProfileName.equalsIgnoreCase(""))
    	{
    		if(password !=null && password.length > 0)
    			Arrays.fill(password,'0');
    		
    		Toast.makeText(getApplicationContext(), getString(R.string.fillfieldsfirst), Toast.LENGTH_LONG).show();
    		return;
    	}
    	
    	int res =  otpEngine.changeProfile(this.profileName,password,"".toCharArray(),newProfileName,1);
    	Arrays.fill(password,'0');
    	
    	// 0 success, -2 wrong password, -4 update error, -1 and -3 general failure; any other code
    	// shows nothing.
    	switch(res)
		{
			case -1:
			case -3:
				
				Toast.makeText(getApplicationContext(), getString(R.string.failedtogetotpdata), Toast.LENGTH_LONG).show();
				break;
				
			case -2:
				Toast.makeText(getApplicationContext(), getString(R.string.invalidpassword), Toast.LENGTH_LONG).show();				
				break;
			
			case -4 :
				Toast.makeText(getApplicationContext(), getString(R.string.errorupdate), Toast.LENGTH_LONG).show();				
				break;
				
			case 0 :
				Toast.makeText(getApplicationContext(), getString(R.string.profilechangesuccess), Toast.LENGTH_LONG).show();
				// Later calls on this screen (export, fingerprint data, password changes) use the
				// new name.
				this.profileName=newProfileName;
				break;
		}
    }
    
    /**
     * Asks twice for a new password during the fingerprint password change; currentPass is the
     * decrypted secret that unlocks the profile and key the buffer returned with it. Cancel and
     * dismissal both overwrite these two arrays, so any retry must be handed copies.
     */
    private void promptNewPassword(final char[] currentPass,final char[] key, String message)
    {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams lp;
        
        lp= new  LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        
		builder.setTitle(R.string.otptoken)
		.setMessage(message)
		.setIcon(android.R.drawable.ic_dialog_info);

		
		lp.setMargins(20, 20, 20, 5);
		
        passwordField1 = new EditText(this);
        passwordField1.setTransformationMethod(PasswordTransformationMethod.getInstance());
        passwordField1.setHint(getString(R.string.newpassword));
       
        passwordField1.setBackgroundResource(R.drawable.edittext_modified_states);
        
        limitLength(passwordField1, 20);
        
        layout.addView(passwordField1,lp);
                
        lp.setMargins(20, 5, 20, 5);
        
        passwordField2 = new EditText(this);
        passwordField2.setTransformationMethod(PasswordTransformationMethod.getInstance());
        passwordField2.setHint(getString(R.string.newpassword));
        
        passwordField2.setBackgroundResource(R.drawable.edittext_modified_states);
        
        limitLength(passwordField2, 20);
        
        layout.addView(passwordField2,lp);
        
        builder.setView(layout);
           
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) 
            {
            	// Both fields are read as char arrays before the dialog closes.
            	char[] newPass= passwordField1.getText().toString().toCharArray();
            	char[] confirmPass= passwordField2.getText().toString().toCharArray();
            	 
            	dialog.dismiss();
            	// changeOtpPassword validates and either completes the change or reopens this
            	// prompt with clones of currentPass and key.
            	changeOtpPassword(newPass,confirmPass,currentPass,key);
            }
        });
        
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) 
            {
                dialog.dismiss();
                Arrays.fill(currentPass,'0');
            	Arrays.fill(key,'0');
            }
        });
        
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) 
			{
				// Dismissal clears the dialog flag so TickHandler may close the screen again.
				OTPTokenForm.this.dismiss();
				Arrays.fill(currentPass,'0');
            	Arrays.fill(key,'0');
			}
        	
        });
        
        AlertDialog alert = builder.create();
		
		alert.show();

	}

    /**
     * Checks the three entries in order (all filled, new equals confirm, new differs from old,
     * strength at least 3) and on the first failure reopens the three-field dialog with the
     * reason; every path overwrites all three arrays.
     */
    private void changePassword( char[] oldPass,char[] newPass, char[] confirmPass)
    {
    	if(oldPass ==null || oldPass.length == 0||newPass ==null || newPass.length == 0||confirmPass ==null || confirmPass.length == 0)
    	{
    		if(oldPass !=null && oldPass.length > 0)
    			Arrays.fill(oldPass,'0');
    		if(newPass !=null && newPass.length > 0)
    			Arrays.fill(newPass,'0');
    		if(confirmPass !=null && confirmPass.length > 0)
    			Arrays.fill(confirmPass,'0');
    		
    		showChangePasswordDialog(getString(R.string.fillfieldsfirst)+"\n"+getString(R.string.pleasefillthefollowing));
    		return;
    	}
    	
    	if(!Arrays.equals(newPass, confirmPass))
    	{
    		Arrays.fill(oldPass,'0');
	    	Arrays.fill(newPass,'0');
	    	Arrays.fill(confirmPass,'0');
    		
    		showChangePasswordDialog(getString(R.string.newpasswordmismatch)+"\n"+getString(R.string.pleasefillthefollowing));
    		return;
    	}
    	
    	// Arrays.equals compares contents, so retyping the current password as the new one is
    	// rejected here.
    	if(Arrays.equals(oldPass, newPass))
    	{
    		if(oldPass !=null && oldPass.length > 0)
    			Arrays.fill(oldPass,'0');
    		if(newPass !=null && newPass.length > 0)
    			Arrays.fill(newPass,'0');
    		if(confirmPass !=null && confirmPass.length > 0)
    			Arrays.fill(confirmPass,'0');
    		
    		showChangePasswordDialog(getString(R.string.sameoldnewpassword)+"\n"+getString(R.string.pleasefillthefollowing));
    		return;
    	}
    		
    	// A ValidateInput score below 3 counts as too weak.
    	if(ValidateInput.checkPasswordStrength(newPass) < 3)
    	{    		
    		Arrays.fill(oldPass,'0');
	    	Arrays.fill(newPass,'0');
	    	Arrays.fill(confirmPass,'0');    		
    		
    		showChangePasswordDialog(getString(R.string.weakpassword)+"\n"+getString(R.string.pleasefillthefollowing));
			return;
    	}
    	
    	 // Empty name and final argument 0 select a password change, the same form
    	 // changeOtpPassword and changeFingerprintPassword use.
    	 int res =  otpEngine.changeProfile(this.profileName,oldPass,newPass,"",0);
         Arrays.fill(oldPass,'0');
         Arrays.fill(newPass,'0');
         Arrays.fill(confirmPass,'0');
         
         switch(res)
 		{
 			case -1:
 			case -3:
 				
 				Toast.makeText(getApplicationContext(), getString(R.string.failedtogetotpdata), Toast.LENGTH_LONG).show();
 				break;
 				
 			case -2:
 				Toast.makeText(getApplicationContext(), getString(R.string.invalidpassword), Toast.LENGTH_LONG).show();				
 				break;
 				
 			case -4 :
 				Toast.makeText(getApplicationContext(), getString(R.string.errorupdate), Toast.LENGTH_LONG).show();				
 				break;
 				
 			case 0 :
 				Toast.makeText(getApplicationContext(), getString(R.string.passwordchangesuccess), Toast.LENGTH_LONG).show();
 				break;
 		}      
    		
    }

    /**
     * Second step of the fingerprint password change: currentPass unlocks the profile and newPass
     * replaces it. Failed checks reopen promptNewPassword with clones, because the closing
     * dialog's handlers overwrite the originals. On success the stored fingerprint data is
     * cleared, since it encrypts the secret that is no longer the password, and the screen closes.
     */
    private void changeOtpPassword( char[] newPass,char[] confirmPass, char[] currentPass, char[] key)
    {
    	if(newPass ==null || newPass.length == 0||confirmPass ==null || confirmPass.length == 0)
    	{
    		if(newPass !=null && newPass.length > 0)
    			Arrays.fill(newPass,'0');
    		if(confirmPass !=null && confirmPass.length > 0)
    			Arrays.fill(confirmPass,'0');    		
    		
    		promptNewPassword(currentPass.clone(), key.clone(), getString(R.string.fillfieldsfirst)+"\n"+getString(R.string.pleasefillthefollowing));    		
    		return;
    	}
    	
    	if(!Arrays.equals(newPass, confirmPass))
    	{
    		Arrays.fill(newPass,'0');
	    	Arrays.fill(confirmPass,'0');
    		
	    	// Call for another dialog
	    	promptNewPassword(currentPass.clone(), key.clone(), getString(R.string.newpasswordmismatch)+"\n"+getString(R.string.pleasefillthefollowing));
    		return;
    	}
    	    	
    	if(ValidateInput.checkPasswordStrength(newPass) < 3)
    	{    		
    		Arrays.fill(newPass,'0');
	    	Arrays.fill(confirmPass,'0');   		
    		
    		promptNewPassword(currentPass.clone(), key.clone(), getString(R.string.weakpassword)+"\n"+getString(R.string.pleasefillthefollowing));
			return;
    	}
    	
    	// All four arrays are overwritten right after this call, whatever its result.
    	int res =  otpEngine.changeProfile(this.profileName,currentPass,newPass,"",0);
        
    	Arrays.fill(newPass,'0');
        Arrays.fill(confirmPass,'0');
        Arrays.fill(currentPass,'0');
        Arrays.fill(key,'0');
    	
        switch(res)
 		{
 			case -1:
 			case -3:
 				
 				Toast.makeText(getApplicationContext(), getString(R.string.failedtogetotpdata), Toast.LENGTH_LONG).show();
 				break;
 				
 			case -2:
 				Toast.makeText(getApplicationContext(), getString(R.string.invalidpassword), Toast.LENGTH_LONG).show();				
 				break;
 				
 			case -4 :
 				Toast.makeText(getApplicationContext(), getString(R.string.errorupdate), Toast.LENGTH_LONG).show();				
 				break;
 				
 			case 0 :
 				Toast.makeText(getApplicationContext(), getString(R.string.passwordchangesuccess), Toast.LENGTH_LONG).show();
 				otpEngine.clearFingerprintData(this.profileName);
 				finish();
 				break;
 		}
    	
    }
    
    /**
     * Reached from a successful mode-2 decrypt; the decrypted secret becomes currentPass for the
     * new-password prompt.
     */
    private void showPasswordPrompt(char[] currentPass, char[] key)
    {
    	String message = getString(R.string.pleasefillthefollowing);
    	promptNewPassword(currentPass,key,message);
    }
    
    /**
     * Completes enabling fingerprint: splits secretAndPassword at its first '|', stores
     * encryptedSecret as the profile's fingerprint data, then changes the profile password from
     * the typed password to the secret. If the password change fails the stored data is cleared
     * again, so the data and the password stay in step.
     */
    private void changeFingerprintPassword(char[] encryptedSecret, char[] secretAndPassword)
    {
    	int delimeterIndex=0;
    	
    	for(int i=0;i<secretAndPassword.length;i++)
    	{
    		if(secretAndPassword[i] == '|')
    		{
    			delimeterIndex=i;
    			break;    			
    		}
    	}
    	
    	// 0 means either no '|' was found or it was the first char; both leave no secret and are
    	// rejected.
    	if(delimeterIndex == 0)
    	{    		
    		Arrays.fill(encryptedSecret,'0');
    		Arrays.fill(secretAndPassword,'0');
    		    		
    		Toast.makeText(getApplicationContext(), getString(R.string.invalidfpdata), Toast.LENGTH_LONG).show();
			return;
    	}
    	
    	// With "ab12|pw" the delimiter is at 4, giving a 4-char secret and a password of 7 - 4 - 1
    	// = 2 chars.
    	char[] secret = new char[delimeterIndex];    	
    	char[] password =new char[secretAndPassword.length-delimeterIndex-1];
    	
    	System.arraycopy(secretAndPassword, 0, secret, 0,secret.length);
    	System.arraycopy(secretAndPassword, delimeterIndex+1, password, 0,password.length);
    	
    	// Stored before the password change, so a failed store leaves the profile password
    	// untouched.
    	if(this.otpEngine.storeFingerprintData(this.profileName, new String(encryptedSecret))!=0)
		{
    		Arrays.fill(encryptedSecret,'0');    	
	    	Arrays.fill(secretAndPassword,'0');
	    	Arrays.fill(secret,'0');
	    	Arrays.fill(password,'0');
			
			Toast.makeText(getApplicationContext(), getString(R.string.failedtosetfp), Toast.LENGTH_LONG).show();
			return;
		}
    	
    	
    	 // Argument order matters: the typed password is the old one and the secret becomes the
    	 // new one.
    	 int res =  otpEngine.changeProfile(this.profileName,password,secret,"",0);
    	 Arrays.fill(encryptedSecret,'0');
    	 Arrays.fill(secretAndPassword,'0');
    	 Arrays.fill(secret,'0');
    	 Arrays.fill(password,'0');
    	
    	 switch(res)
    	 {
		      case -1:
		      {
		    	otpEngine.clearFingerprintData(this.profileName);
		    		
		    	Toast.makeText(getApplicationContext(), getString(R.string.failedtogetotpdata), Toast.LENGTH_LONG).show();
					
		    	break;
		      }
		      case -2:
		      {
		    		otpEngine.clearFingerprintData(this.profileName);
		   		
		    		Toast.makeText(getApplicationContext(), getString(R.string.invalidpassword), Toast.LENGTH_LONG).show();			
		    		
		  			break;
		      }
		      case -3:
		      {
		    		otpEngine.clearFingerprintData(this.profileName);
		    		
		    		Toast.makeText(getApplicationContext(), getString(R.string.failedtogetotpdata), Toast.LENGTH_LONG).show();
						
		    		break;
		      }
		      case -4 :
		      {						
		    		otpEngine.clearFingerprintData(this.profileName);
		    		
						Toast.makeText(getApplicationContext(), getString(R.string.errorupdate), Toast.LENGTH_LONG).show();
						
	    		 	break;
		      }
		      case 0 :
		      {
		  			Toast.makeText(getApplicationContext(), getString(R.string.pwdchtofp), Toast.LENGTH_LONG).show();
		    		 	
		  			this.finish();
		    		 	  
		    		 break;
		      }    	      
	    }
     }
     
    /**
     * Forwards results to EasyPermissions, which calls the PermissionCallbacks methods and
     * re-invokes the method annotated with a granted request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,int[] grantResults) 
	 {
		 super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		 EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults,this);
	 }
	 
	 @Override
	 public void onPermissionsGranted(int requestCode, List<String> list)
	 {
		 
	 }
    
	 /**
	  * Clamps the index to 0..2 (out-of-range becomes 0), draws every mode button white with black
	  * text and a dark stroke rectangle, then gives the chosen one a solid dark background with
	  * white text.
	  */
	 @SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	private void selectMode(int modeIndex)
		{
			int sdk_int = android.os.Build.VERSION.SDK_INT;
			
			selectedMode=modeIndex;
			
			if(selectedMode > 2 || selectedMode < 0 )
				selectedMode = 0;
			
			ShapeDrawable  OPrectangle= new ShapeDrawable(); 
			OPrectangle.setShape(new RectShape());
			OPrectangle.getPaint().setColor(Color.parseColor("#1d1d1d"));
			OPrectangle.getPaint().setStrokeWidth(5f);
			OPrectangle.getPaint().setStyle(Paint.Style.STROKE);
			
			for(int i=0;i< modeButtons.length;i++)
			{
				modeButtons[i].setTextColor(Color.parseColor("#000000"));
				modeButtons[i].setBackgroundColor(Color.parseColor("#FFFFFF"));
				
                // setBackground exists only from API 16, so older devices use the deprecated
                // setBackgroundDrawable.
                if(sdk_int<16) // API < 16
              	  modeButtons[i].setBackgroundDrawable(OPrectangle);
                else
                	modeButtons[i].setBackground(OPrectangle);
			}

			modeButtons[selectedMode].setBackgroundColor(Color.parseColor("#1d1d1d"));
			modeButtons[selectedMode].setTextColor(Color.parseColor("#FFFFFF"));
		}
	 
	 /**
	  * Collects a password twice for export. With mode 0 the pair is kept in pendingPassword and
	  * pendingConfirm and confirmAndSetPassword starts the export; mode 1 only clears the dialog
	  * flag. Storing the pair on the activity lets the export resume from onActivityResult.
	  */
	 private void showModeDialog(final int mode)
	    {
	    	LinearLayout layout = new LinearLayout(this);
	        layout.setOrientation(LinearLayout.VERTICAL);
	        LinearLayout.LayoutParams lp = new  LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
	        		LinearLayout.LayoutParams.WRAP_CONTENT);
	        
	        String message = getString(R.string.pleasefillepwd);
	        
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setTitle(R.string.otptoken)
			.setMessage(message)
			.setIcon(android.R.drawable.ic_dialog_info);

	        lp.setMargins(20, 20, 20, 5);
	        
	        passwordField1 = new EditText(this);
	        passwordField1.setTransformationMethod(PasswordTransformationMethod.getInstance());
	        passwordField1.setHint(getString(R.string.newpassword));
	        
	        passwordField1.setBackgroundResource(R.drawable.edittext_modified_states);
	        
	        limitLength(passwordField1, 20);
	        
	        layout.addView(passwordField1,lp);
	                
	        lp.setMargins(20, 5, 20, 20);
	        
	        passwordField2 = new EditText(this);
	        passwordField2.setTransformationMethod(PasswordTransformationMethod.getInstance());
	        passwordField2.setHint(getString(R.string.newpassword));
	        
	        passwordField2.setBackgroundResource(R.drawable.edittext_modified_states);
	        
	        limitLength(passwordField2, 20);
	        
	        layout.addView(passwordField2,lp);
	        
	        builder.setView(layout);
	           
	        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) 
	            {
	            	OTPTokenForm.this.pendingPassword = passwordField1.getText().toString().toCharArray();
	            	OTPTokenForm.this.pendingConfirm = passwordField2.getText().toString().toCharArray();
	            	
	            	dialog.dismiss();
	            	
	            	if(mode == 0)
	            	{
	            		OTPTokenForm.this.dialogOpened();
	            		confirmAndSetPassword(OTPTokenForm.this.pendingPassword, OTPTokenForm.this.pendingConfirm);
	            	}
	            	else if(mode == 1)
	            	{
	            		OTPTokenForm.this.dismiss();
	            	}
	            }
	        });
	        
	        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) 
				{
					OTPTokenForm.this.dismiss();
				}
	        	
	        });
	        
	        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) 
	            {
	                dialog.dismiss();
	                OTPTokenForm.this.dismiss();
	            }
	        });

	        // Set before showing, so a period boundary during input cannot close the screen.
	        dialogOpened();
	        
	        builder.create().show();
	    }
	 
	 /**
	  * Switches between the time-based display (0), computed at once and refreshed by ticks, and
	  * the challenge modes (1, 2), where ticking stops and the PIN is blanked until a value is
	  * generated. Every path resets attemptCount so the auto-close count starts over.
	  */
	 public void setDisplayMode(int mode)
		{
			selectMode(mode);
			
			if(mode == 0)
			{
				challengeView.setText("");
				challengeView.setEnabled(false);
				this.tickEnabled=1;
				
				// Same arguments TickHandler uses: seed, constant 1, period, digits, algorithm
				// index and 0.
				String currentPin=this.otpEngine.totpValue(this.tokenSeed, 1, this.timePeriod, this.otpDigits,
						this.algorithmIndex, 0);
				pinView.setText(currentPin);
				
				this.attemptCount=0;
				this.tickEnabled=1;
			}
			else if(mode == 1 || mode == 2)
			{
				this.attemptCount=0;
				this.tickEnabled=0;
				pinView.setText(this.blankPin);
				challengeView.setText("");
				challengeView.setEnabled(true);
			}
		}
	 
	 /**
	  * Click handlers bound from the layout for the three mode buttons.
	  */
	 public void changeSeg0(View view)
		{
			setDisplayMode(0);
		}
		
		public void changeSeg1(View view)
		{
			setDisplayMode(1);
		}
		
		public void changeSeg2(View view)
		{
			setDisplayMode(2);
		}
		
	 /**
	  * Three masked fields (old, new, confirm), each capped at 20 chars, feed changePassword,
	  * which reopens this dialog with a reason when a check fails.
	  */
	 public void showChangePasswordDialog(String message)
	    {
	    	LinearLayout layout = new LinearLayout(this);
	        layout.setOrientation(LinearLayout.VERTICAL);
	        LinearLayout.LayoutParams lp = new  LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
	        		LinearLayout.LayoutParams.WRAP_CONTENT);
	        
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setTitle(R.string.otptoken)
			.setMessage(message)
			.setIcon(android.R.drawable.ic_dialog_info);

					
	        lp.setMargins(20, 20, 20, 5);
	        
	        passwordField1 = new EditText(this);
	        passwordField1.setHint(getString(R.string.password));
	        passwordField1.setTransformationMethod(PasswordTransformationMethod.getInstance());
	        
	        passwordField1.setBackgroundResource(R.drawable.edittext_modified_states);
	        
	        limitLength(passwordField1, 20);
	        
	        layout.addView(passwordField1,lp);
	                
	        lp.setMargins(20, 5, 20, 5);
	        
	        passwordField2 = new EditText(this);
	        passwordField2.setTransformationMethod(PasswordTransformationMethod.getInstance());
	        passwordField2.setHint(getString(R.string.newpassword));
	        
	        passwordField2.setBackgroundResource(R.drawable.edittext_modified_states);
	        
	        limitLength(passwordField2, 20);
	        
	        layout.addView(passwordField2,lp);
	        
	        lp.setMargins(20, 5, 20, 20);
	        
	        passwordField3 = new EditText(this);
	        passwordField3.setTransformationMethod(PasswordTransformationMethod.getInstance());
	        passwordField3.setHint(getString(R.string.newpassword));
	        
	        passwordField3.setBackgroundResource(R.drawable.edittext_modified_states);
	        
	        limitLength(passwordField3, 20);
	        
	        layout.addView(passwordField3,lp);
	        
	        builder.setView(layout);
	           
	        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) 
	            {
	            	char[] oldPass= passwordField1.getText().toString().toCharArray();
	            	char[] newPass= passwordField2.getText().toString().toCharArray();
	            	char[] confirmPass= passwordField3.getText().toString().toCharArray();
	            	
	            	dialog.dismiss();
	            	dismiss();
	            	changePassword(oldPass,newPass,confirmPass);
	            }
	        });
	        
	        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) 
	            {
	                dialog.dismiss();
	                OTPTokenForm.this.dismiss();
	            }
	        });
	        
	        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) 
				{
					OTPTokenForm.this.dismiss();
				}
	        	
	        });

	        dialogOpened();
	        
	        AlertDialog alert = builder.create();
			
			alert.show();
	    }

	 /**
	  * Interprets ServerTask's string: text containing the localized errorword, compared
	  * lower-cased under Locale.US, is shown inside the serverretmsg template; otherwise the text
	  * is URL-decoded, and a non-empty result shows the datasent result dialog while an empty one
	  * reports no server response.
	  */
	 public void handleServerResponse(String responseMessage)
	    {
	    	String finalMessage =  responseMessage;    	    	
	    	
	    	if(responseMessage.toLowerCase(Locale.US).contains(getString(R.string.errorword).toLowerCase(Locale.US)))
	    	{
	    		String outMessage=getString(R.string.serverretmsg);
	    		
	    		outMessage=outMessage.replace("%s", responseMessage);
	    		
	    		showDialog(getString(R.string.otptoken), outMessage);
	    		
	    		return;
	    	}
	    	
	    	try
	    	{	    		
	    		// A decoding failure keeps the raw text.
	    		finalMessage = URLDecoder.decode(responseMessage, "UTF-8");	    		
	    	}
	    	catch (Exception e)
			{
			}
	    	
	        // Handle result
	        
	    	if(finalMessage !=null && !finalMessage.equalsIgnoreCase(""))
	            showResultDialog(getString(R.string.otptoken), getString(R.string.datasent));
	        else
	        	showDialog(getString(R.string.otptoken), getString(R.string.failedtogetserverresponse));
	    }
	 
	 /**
	  * Generates a challenge-response value from the challenge field, only for type-2 tokens and
	  * only in modes 1 (suiteChallenge) and 2 (suiteSign), then turns ticking back on so
	  * TickHandler recomputes it each period and counts toward auto-close.
	  */
	 public void generateOCRA(View view)
	    {	    	
	    	if(this.tokenType != 2)
	    		return;
	    	
	    	if(selectedMode==0)
	    	{
	    		showDialog(getString(R.string.otptoken), getString(R.string.pleaseselectocra));
	    		return;
	    	}
	    	
	    	if(this.challengeView.getText().toString().equalsIgnoreCase(""))
	    	{
	    		showDialog(getString(R.string.otptoken), getString(R.string.pleasefillchallenge));
	    		return;
	    	}
	    		    	
	    	if(selectedMode == 1)	    	
	            pinView.setText(otpEngine.ocraValue(this.tokenSeed, 1, this.suiteChallenge, challengeView.getText().toString(), 0));
		    else if(selectedMode == 2)
		    	 pinView.setText(otpEngine.ocraValue(this.tokenSeed, 1, this.suiteSign, challengeView.getText().toString(), 0));
	    	
	    	this.attemptCount=0;
			this.tickEnabled=1;
	    }
	 
	 public void closeScreen()
	    {		
			finish();			
	    }
	 
	 /**
	  * Masked password field plus a plain profile-name field, both capped at 20 chars; OK passes
	  * them to changeProfileName.
	  */
	 public void showChangeProfileDialog()
	    {
	    	LinearLayout layout = new LinearLayout(this);
	        layout.setOrientation(LinearLayout.VERTICAL);

	        
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setTitle(R.string.otptoken)
			.setMessage(getString(R.string.pleasefillthefollowing))
			.setIcon(android.R.drawable.ic_dialog_info);

		    LinearLayout.LayoutParams  lp;
		    lp= new  LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);			
            lp.setMargins(20, 5, 20, 20);
	    	
	    	passwordField1 = new EditText(this);
	    	passwordField1.setTransformationMethod(PasswordTransformationMethod.getInstance());
	    	passwordField1.setHint(getString(R.string.password));
	    	passwordField1.setBackgroundResource(R.drawable.edittext_modified_states);
	    	
	    	limitLength(passwordField1, 20);
            
            layout.addView(passwordField1,lp);
            
            lp.setMargins(20, 20, 20, 5);
            
            passwordField2 = new EditText(this);
            passwordField2.setHint(getString(R.string.newprofilename));
     	                     
            passwordField2.setBackgroundResource(R.drawable.edittext_modified_states);            
            
            limitLength(passwordField2, 20);
            
            layout.addView(passwordField2,lp);            
         
            builder.setView(layout);
            
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) 
				{
					OTPTokenForm.this.dismiss();
				}
            	
            });
            
            builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) 
                {
                	char[] password=passwordField1.getText().toString().toCharArray();
                	String newName=passwordField2.getText().toString();
                	
                	dialog.dismiss();
                	dismiss();
                	
                	changeProfileName(password,newName);
                }
            });
            
            builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) 
                {
                    dialog.dismiss();
                    OTPTokenForm.this.dismiss();
                }
            });
            
            dialogOpened();
			
            builder.create().show();	         
	    }
	 
	/**
	 * Dispatches on request code: ttsRequestCode for the TTS data check, 1 for a scan returning
	 * extra "result", 1000 for the chosen account, 1001 and 1002 for resuming the export, 2001 for
	 * restarting location updates.
	 */
	@Override
	    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	    {      
		if (requestCode == this.ttsRequestCode) 
		{
			if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) 
			{
				// Data exists, so we instantiate the TTS engine
				tts = new TextToSpeech(this, this);
				// ttsReady is set here as well as in onInit.
				ttsReady = 1;
			}
			else 
			{
				// Data doesn't exist, so we prompt the user to install it
				Intent installData = new Intent();
				installData.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
				startActivity(installData);
			}
		}
		else if (requestCode == 1) 
	    {
			if (resultCode == RESULT_OK) 
			{
				// Handle successful scan
	 			String contents = data.getStringExtra("result");
	 			
	 			// An empty scan string shows failedtoreadqr instead of being parsed.
	 			if(!contents.equalsIgnoreCase(""))
	 				handleQrResult(contents);
	 				 			
	 			else
	 				Toast.makeText(this.getApplicationContext(), getString(R.string.failedtoreadqr), Toast.LENGTH_LONG).show();
			} 
			
		    else if(resultCode==RESULT_CANCELED)
		    		Toast.makeText(this.getApplicationContext(), getString(R.string.requestcanceled), Toast.LENGTH_LONG).show();
		    		    
	    }
		else if (requestCode == 1000) 
	    {
			if (resultCode == RESULT_OK)
		    {
		        if (data != null && data.getExtras() != null)
		        {
		        	// The chosen name is saved under "accountName" in default preferences and
		        	// given to the Drive credential before the export is retried with the stored
		        	// passwords.
		        	String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
		        	
		        	if (accountName == null)
		        	{
		        	    return;
		        	}
		        	
		        	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		        	SharedPreferences.Editor editor = settings.edit();
		        	editor.putString("accountName", accountName);
		        	
		        	editor.apply();
		            
		        	driveManager.credential.setSelectedAccountName(accountName); //Set Account
		        	
		       	 	// Resumes the export that prepareAccount interrupted, reusing the passwords
		       	 	// kept from showModeDialog.
		       	 	if(passwordReady==1)
		       		 confirmAndSetPassword(this.pendingPassword,this.pendingConfirm);
		       	 
		        	return;
		        }
		    }
		}
		
		else if (requestCode == 1001)
	    {
			if (resultCode == RESULT_OK)
			{
				if(passwordReady==1)
					confirmAndSetPassword(this.pendingPassword,this.pendingConfirm);
			}
		}
		
		else if (requestCode == 1002)
		{
			if (resultCode == RESULT_OK)
			{
				if(passwordReady==1)
					confirmAndSetPassword(this.pendingPassword,this.pendingConfirm);
		    } 
			else 
		    {
		        // A non-OK result shows the requiregoogleplay message and leaves the export
		        // unfinished.
		        showDialog(getString(R.string.otptoken),getString(R.string.requiregoogleplay));
		    }
			
		}
		
		else if (requestCode == 2001)
		{
			if(resultCode==RESULT_OK)
			{
				// Restarts location updates once the 2001 request returns OK.
				locationHelper.startLocationUpdates();
			}
		}
	}
	 
	 /**
	  * Back simply finishes this screen.
	  */
	 @Override
	 public void onBackPressed() 
	 {
		 this.finish();
	 }
	 
	/**
	 * Builds the screen, loads the profile, starts the location, Drive and keystore helpers, shows
	 * the first PIN and starts the one-second timer. A QR payload from the extras is handled last,
	 * after mode 0 is set, so it can switch the display to a challenge mode.
	 */
	@Override
	    protected void onCreate(Bundle savedInstanceState) 
	    {	        
	        String qrData = "";
	        
	        super.onCreate(savedInstanceState);
	        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);  //Prevent Screen Sleep
	        // requestWindowFeature has to run before setContentView, which is why the window is
	        // configured first.
	        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,    WindowManager.LayoutParams.FLAG_FULLSCREEN);
	        setContentView(R.layout.activity_otptoken_form);
	        if(getSupportActionBar()!=null)	        
                getSupportActionBar().hide();
	        
	        ButterKnife.bind(this);
	         	        	        
	        serialView = (TextView) findViewById(R.id.otpserialtxt);
	        pinView = (TextView) findViewById(R.id.otptokenpin);
	        timeProgress = (ProgressBar)findViewById(R.id.timeprogressBar);
	        challengeView= (TextView) findViewById(R.id.challengetxt);
	        
	        this.modeButtons=new Button[3];
	        
	        this.modeButtons[0] = (Button) findViewById(R.id.toggleButton1);
	        this.modeButtons[1] = (Button) findViewById(R.id.toggleButton2);
	        this.modeButtons[2] = (Button) findViewById(R.id.toggleButton3);
	        
	        Button btnClose= (Button)findViewById(R.id.otpbackbutton);
	        
	        btnClose.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) 
	            {                    	
	            	OTPTokenForm.this.closeScreen();
	            }
	        });
	        		 		
			LayerDrawable layerDrawable = (LayerDrawable) this.timeProgress.getProgressDrawable();
			Drawable progressDrawable = layerDrawable.findDrawableByLayerId(android.R.id.progress);
			// Tints only the progress layer of the bar's LayerDrawable.
			progressDrawable.setColorFilter(Color.parseColor("#1d1d1d"), PorterDuff.Mode.SRC_IN);
			
			this.timeProgress.setVisibility(View.VISIBLE);
	        
	        // Reuses the store held statically by OTPList instead of creating one.
	        otpEngine= OTPList.tokenStore;
	        
	        // Check if data exist for Text-To-Speech
			Intent checkTTSIntent = new Intent();
			// The answer arrives in onActivityResult under ttsRequestCode (0).
			checkTTSIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
			// Start the activity and pass requests
			this.startActivityForResult(checkTTSIntent, this.ttsRequestCode);	        
	        
	        final View touchView = this.findViewById(R.id.tableLayoutotptoken);
	        
	        // Right swipe copies the PIN and left swipe reads it aloud.
	        touchView.setOnTouchListener(new SwipeTouchListener(getApplicationContext()) 
	        {
	            @Override
	            public void onSwipeRight(float X,float Y) 
	            {
	            	copyOtp();
	            }
	            
	            @Override
	            public void onSwipeLeft(float X,float Y) 
	            {
	            	speakOtp();
	            }
	        });

	        tokenTypeNames=new String[]{"Event-Based","Time-Based","Challenge-Response"};
			tokenTypeNamesAr=new String[]{"توكن حدثى","توكن زمنى","توكن تحدى - رد"};
			hashAlgorithms=new String[]{"SHA1","SHA256","SHA512"};	        
	        
	        Typeface font = Typeface.createFromAsset(getAssets(), "DS-DIGIT.TTF"); 
	        Typeface font2 = Typeface.createFromAsset(getAssets(), "BARCODEFONT.TTF"); 
	        pinView.setTypeface(font);
	        serialView.setTypeface(font2);
	        
	        serialView.setText("");
			pinView.setText(this.blankPin);
	        
	        pinView.setOnLongClickListener(new View.OnLongClickListener() {
				
				@Override
    			public boolean onLongClick(View v) 
                {
                    copyOtp();
                    
                    return true;
                }
            });
	        
	        
	        // Access the Intent
	        Bundle extras = getIntent().getExtras();	        
            
            if (extras != null) 
            {
            	// "params" is the nine-field record loadParams parses and "profname" the profile
            	// name used for every store call.
            	this.paramsString=extras.getString("params");
            	this.profileName=extras.getString("profname");
            	
            	// Check if we are opened from outside
            	
            	if(extras.getString("openURLretURL") !=null)
            	{
            		this.returnUrl=extras.getString("openURLretURL");
            	}
            	
            	if(extras.getString("openURLretURLParams") !=null)
            	{
            		this.returnUrlParams=extras.getString("openURLretURLParams");
            	}
            	
            	if(extras.getString("openURLOthers") !=null)
            	{
            		this.otherUrlParams=extras.getString("openURLOthers");
            	}
            	
            	if(extras.getString("qrparams") !=null)
            	{
            		qrData=extras.getString("qrparams");
            	}
            	
            	// A missing key leaves -1, the normal, non-intent mode.
            	this.openMode = extras.getInt("openByIntenetMethod",-1);	
            	
            }
            
            this.loadParams();
            
	         // A LocationTracker is created only when permission is already granted.
	         if(checkForLocationPermission())
			 locationHelper = new LocationTracker(this,this);

            driveManager= new DriveOtpManager(this, this,this);
            // Created before updateToolsFlag, which queries fingerprint hardware through it.
            keyStore= new KeystoreCipherHelper(this,this.getPackageName());
            
            // Check if we can use fingerprint
            
            this.updateToolsFlag();
            
            // Built on the UI thread, so ticks posted by TimerThread are handled there and may
            // update views.
            if(tickHandler == null)
    			tickHandler = new TickHandler(this);
            
            // Initial OTP Query
			
    		String initialPin=this.otpEngine.totpValue(this.tokenSeed, 1, this.timePeriod, this.otpDigits,
			algorithmIndex, 0);
    		// setDisplayMode(0) below computes the same value again with the same arguments.
    		pinView.setText(initialPin);
    		
    		// Start Timer            
			this.threadRunning=1;
			// threadRunning is already 1, otherwise run() would leave its loop at once.
			timerThread= new TimerThread(tickHandler);
			timerThread.start(); 
    		
    		this.setDisplayMode(0);	 
            
            if(qrData != null && !qrData.equalsIgnoreCase(""))
            	handleQrResult(qrData);	        
	    }
	 
	 /**
	  * Returns true without inflating anything, so no options menu items appear.
	  */
	 @Override
	    public boolean onCreateOptionsMenu(Menu menu) 
		 {
	        return true;
	    }
	 
	 /**
	  * Stops location, ends the timer loop and shuts speech down; the timer thread may still be
	  * sleeping and leaves its loop within about a second.
	  */
	 @Override
	    protected void onDestroy() 
	    {
	    	if(locationHelper!=null)
	    	{
	    		locationHelper.stop();
	    		locationHelper.destroy();
	    	}
	    	
	    	this.threadRunning=0;
			
			if(this.timerThread!=null)
			{
				this.timerThread.stopTimer();		
			}
			
	    	if (this.tts != null) 
	    	{
	    		tts.stop();
	            tts.shutdown();
	        }
	    	
	        super.onDestroy();
	    }
	 
	 /**
	  * Speech engine callback: on success uses US English at rate 0.8 and marks speech as ready;
	  * an error shows a toast.
	  */
	 @Override
	 public void onInit(int status) 
	    {
	        if (status == TextToSpeech.SUCCESS) 
	        {
	            tts.setLanguage(Locale.US);
	            tts.setSpeechRate((float) 0.8);
	            this.ttsReady=1;
	        } 
	        
	        
	        else if (status == TextToSpeech.ERROR) 
	        {
	            Toast.makeText(this.getApplicationContext(), this.getString(R.string.ttsfailed), Toast.LENGTH_LONG).show();                
	        }
	    }
	 
	 @Override
	    public boolean onOptionsItemSelected(MenuItem item) 
		 {
			 int id = item.getItemId();
			 
			 if (id == android.R.id.home) 
			 {		            
				 NavUtils.navigateUpFromSameTask(this);
				 return true;
			 }
			 
			 return super.onOptionsItemSelected(item);
		 }
	 
	 @Override
	    protected void onPause() 
	    {
	    	if(this.locationHelper!=null)
	    		this.locationHelper.stop();
	    	
	        super.onPause();
	    }
	 
	 @Override
	   protected void onResume() 
	    {
	    	// Only when a tracker exists; none is created here.
	    	if(locationHelper!=null)
	    		locationHelper.startLocationUpdates();
			
			super.onResume();
	    }
	 
	 @Override
	    protected void onStop() 
	    {
	    	if(this.locationHelper!=null)
	    		this.locationHelper.stop();
	    	
	        super.onStop();
	    }
	 	
	    // Refreshes the progress bar every second and the OTP at every period boundary
	    private static class TickHandler extends Handler 
	    {
	     	       
	     	OTPTokenForm owner;
	     	
	     	public TickHandler(OTPTokenForm owner)
	     	{
	     		this.owner=owner;
	     	}
	     	 
	     	/**
	     	 * msg carries the wall-clock second (0-59) from TimerThread. Only periods of 60 and 30
	     	 * are handled; any other period gets neither progress nor refresh.
	     	 */
	     	@Override
	     	public void handleMessage(Message msg) 
	     	{
	     		String currentPassword="";
	     		
	     		int curSec=msg.getData().getInt("seconds");
	     		
	     		if(owner.timePeriod == 60) // Testing Mode
				{				
	     			// The bar counts down through the minute: at second 45 it shows 60 - 45 = 15
	     			// of 60.
	     			owner.timeProgress.setProgress(owner.timePeriod-curSec);
	     			
	     			// The code below runs only at second 0, once a minute.
	     			if(curSec != 0)
	     				return;
	     			
	     			owner.attemptCount++;     			
	     			
	     			if(owner.selectedMode == 0)
	     				
	     				currentPassword=owner.otpEngine.totpValue(owner.tokenSeed, 1, owner.timePeriod, owner.otpDigits,
	     						owner.algorithmIndex, 0);
	     			
	     			else if(owner.selectedMode ==1)
	     	            currentPassword=owner.otpEngine.ocraValue(owner.tokenSeed, 1, owner.suiteChallenge,
	     	            		owner.challengeView.getText().toString(), 0);
	     		    else if(owner.selectedMode == 2)
	     		    	currentPassword=owner.otpEngine.ocraValue(owner.tokenSeed, 1,	owner.suiteSign,
	     		    				owner.challengeView.getText().toString(), 0);
	     			
	     			owner.pinView.setText(currentPassword);
	     			
	     			// With maxAttempts 3 the screen closes at the third minute boundary after
	     			// attemptCount was last reset, unless a dialog is open.
	     			if (owner.attemptCount >= owner.maxAttempts && owner.dialogOpen==0)
	     				owner.finish();     			
				}				
				else if(owner.timePeriod == 30) // Normal Mode
				{		
					// Folds the minute into two halves: second 47 becomes 17, so the bar shows 30
					// - 17 = 13, and seconds 0 and 30 both count as boundaries.
					if (curSec>=30)
						curSec=curSec-30;
					
					owner.timeProgress.setProgress(owner.timePeriod-curSec);
					
					if(curSec != 0)
						return;
					
					owner.attemptCount++;
					
					if(owner.selectedMode == 0)
	     				
	     				currentPassword=owner.otpEngine.totpValue(owner.tokenSeed, 1, owner.timePeriod, owner.otpDigits,
	     						owner.algorithmIndex, 0);
	     			
	     			else if(owner.selectedMode ==1)
	     	            currentPassword=owner.otpEngine.ocraValue(owner.tokenSeed, 1, owner.suiteChallenge,
	     	            		owner.challengeView.getText().toString(), 0);
	     		    else if(owner.selectedMode == 2)
	     		    	currentPassword=owner.otpEngine.ocraValue(owner.tokenSeed, 1,	owner.suiteSign,
	     		    				owner.challengeView.getText().toString(), 0);
					
	     			owner.pinView.setText(currentPassword);
					     			
	     			// Closes at the third 30-second boundary after a reset (attemptCount 3),
	     			// unless a dialog is open.
	     			if (owner.attemptCount > 2 && owner.dialogOpen==0)
	     				owner.finish();  
				}
	     		
	     	} 		
	    }	    
	    
	    /**
	     * Background loop that reads the clock each second and posts the second to the handler
	     * while tickEnabled is 1; it shares threadRunning and tickEnabled with the activity and
	     * stops once threadRunning is 0.
	     */
	    private class TimerThread extends Thread 
	    {
			Handler handler;

			TimerThread(Handler handler) 
			{
				super();
				this.handler = handler;			
			}
			
			/**
			 * Clears both flags; run() notices after its current sleep.
			 */
			public void stopTimer()
			{				
				OTPTokenForm.this.threadRunning=0;
				OTPTokenForm.this.tickEnabled=0;
			}

			@Override
			public void run() 
			{				
				while (OTPTokenForm.this.threadRunning==1) 
				{
					if(OTPTokenForm.this.tickEnabled==1)
					{
						// Uses the clock's second rather than a counter, so refreshes line up with
						// real minute and half-minute marks.
						int secVal=Calendar.getInstance().get(Calendar.SECOND);
						// obtainMessage takes a pooled Message already targeted at this handler.
						Message m = handler.obtainMessage();
						
						Bundle b = new Bundle();
						b.putInt("seconds", secVal);
						
						m.setData(b);
						handler.sendMessage(m);				
					}
					try {
						// An interrupt only cuts the sleep short; the loop then checks
						// threadRunning again.
						Thread.sleep(1 * 1000);
					} catch (InterruptedException e) {
						
					}
				}
			}
			
		}
	 
	 /**
	  * Shows the tools popup above the tools button. Without fingerprint hardware the basic menu
	  * is used; with it, menu2 when no fingerprint data is stored (offering to enable it) and
	  * menu3 when data exists (offering the fingerprint password change). Profile-name and
	  * password buttons are wired only in the first two layouts, export in all three.
	  */
	 public void showToolsMenu(View view)
	 {
		LayoutInflater inflater1 = (LayoutInflater) getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE);
		
		int resID = R.layout.otptoken_main_menu;
		
		if(this.showExtendedTools == 1)
		{
			String tempValue = otpEngine.readFingerprintData(this.profileName);
			
			if(tempValue.equalsIgnoreCase(""))
				resID=R.layout.otptoken_main_menu2;
			else
				resID=R.layout.otptoken_main_menu3;
		}
		
        View layoutmenu = inflater1.inflate(resID, null);
        
		Display display =getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int width = size.x;
		
		TableLayout tp=(TableLayout)layoutmenu.findViewById(R.id.tableLayoutO1);
		
		ViewGroup.LayoutParams layoutParams = tp.getLayoutParams();
		// The popup table takes 80% of the screen width, e.g. 864 of 1080 pixels.
		layoutParams.width = width * 80 / 100;
        
        Button btn0= (Button) findViewById(R.id.toolsbutton);
        int[] location0 = new int[2];
        btn0.getLocationOnScreen(location0);
        
        final PopupWindow popup = new PopupWindow(layoutmenu,WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, true);

		popup.setOutsideTouchable(true);
		popup.setFocusable(true);
		
		if(resID==R.layout.otptoken_main_menu || resID==R.layout.otptoken_main_menu2 )
		{
			Button btnProfile = (Button) layoutmenu.findViewById(R.id.changeprofilenamebtn);
			btnProfile.setOnClickListener(new View.OnClickListener()
              {
                  @Override
                  public void onClick(View v) 
                  {
                	  popup.dismiss();
                	  showChangeProfileDialog();
                  }
              });
			
			Button btnPassword = (Button) layoutmenu.findViewById(R.id.changepasswordbtn);
			btnPassword.setOnClickListener(new View.OnClickListener()
              {
                  @Override
                  public void onClick(View v) 
                  {
                	  popup.dismiss();
                	  showChangePasswordDialog(getString(R.string.pleasefillthefollowing));
                  }
              });
		}
		
		if(resID==R.layout.otptoken_main_menu2)
		{
			Button btnFingerPassword = (Button) layoutmenu.findViewById(R.id.changefpbtn);
			btnFingerPassword.setOnClickListener(new View.OnClickListener()
              {
                  @Override
                  public void onClick(View v) 
                  {
                	  popup.dismiss();
                	  showFingerprintPrompt();
                  }
              });
		}
		
		if(resID==R.layout.otptoken_main_menu3)
		{
			Button btnFingerChangePassword = (Button) layoutmenu.findViewById(R.id.changefppwdbtn);
			btnFingerChangePassword.setOnClickListener(new View.OnClickListener()
              {
                  @Override
                  public void onClick(View v) 
                  {
                	  popup.dismiss();
                	  startFingerprintChange();
                  }
              });
		}
		
		Button btnGoogleDrive = (Button) layoutmenu.findViewById(R.id.exportgooglebtn);
		btnGoogleDrive.setOnClickListener(new View.OnClickListener()
          {
              @Override
              public void onClick(View v) 
              {
            	  popup.dismiss();
            	  showModeDialog(0);
              }
          });
		
		Button btnCancel= (Button) layoutmenu.findViewById(R.id.opgobuttoncancel);
		
		btnCancel.setOnClickListener(new View.OnClickListener()
          {
              @Override
              public void onClick(View v) 
              {
            	  popup.dismiss();
              }
          });		
		
		View anchorView=view.getRootView();
		
		layoutmenu.measure(WindowManager.LayoutParams.WRAP_CONTENT,WindowManager.LayoutParams.WRAP_CONTENT);
		
		// Centres horizontally: (1080 - 864) / 2 = 108 from the left; y is the tools button's
		// screen top minus the measured popup height, so the popup's bottom meets the button.
		int x1=width-layoutParams.width;
		
		int y1 = layoutmenu.getMeasuredHeight();
		
		popup.showAtLocation(anchorView, Gravity.NO_GRAVITY, x1/2,location0[1]-y1);
	 }
	 
	/**
	 * API 21+ overload with an utterance id; QUEUE_ADD makes successive calls play in order.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP) 
	private void speakTextQueued(String message)
	{
        tts.speak(message, TextToSpeech.QUEUE_ADD, null, null); 
	}
	
	/**
	 * Older three-argument form, used below API 21.
	 */
	private void speakText(String message)
	{
		tts.speak(message, TextToSpeech.QUEUE_ADD, null);
	}
	
	/**
	 * Decrypts a scanned or passed-in QR payload with the token's own parameters and acts on it.
	 * The plain text is pipe-separated: serial, result type, action, challenge, then for type 0 a
	 * name and URL (six fields), for type 1 a message to sign, name and URL (seven fields). Action
	 * 0 hands the value to the caller when opened by intent; action 1 posts it to the URL.
	 */
	private void handleQrResult(String contents)
	{
		int action=0;
		int resultType=0;
		String message="",challenge="";
		String sigMessage="";
		
        // Clears the dialog flag before any new dialog opens.
        dismiss();
		
		if(contents == null || contents.equalsIgnoreCase(""))
 		{
 			Toast.makeText(this.getApplicationContext(), getString(R.string.failedtoreadqr), Toast.LENGTH_LONG).show();
 			return;
 		}
		
    	StringBuffer decryptedData= new StringBuffer();
    	   	
		// decryptQrData writes the plain text into decryptedData and returns non-zero on failure.
		if(otpEngine.decryptQrData(this.tokenSeed, 1, this.timePeriod, this.otpDigits,
				this.algorithmIndex, contents, decryptedData) !=0)
		{
			Toast.makeText(this.getApplicationContext(), 
					 getString(R.string.failedtodecryptdata), Toast.LENGTH_LONG).show();
			
			return;
		}
		
		final String []locParts=decryptedData.toString().split("\\|", -1);
		
		// split always yields at least one element, so the first field is always compared with
		// this token's serial; a payload for another token stops here.
		if(locParts.length>=1 && !locParts[0].equalsIgnoreCase(this.serialNumber))
		{
			Toast.makeText(this.getApplicationContext(), 
					 getString(R.string.invaliddata), Toast.LENGTH_LONG).show();
			
			return;
		}
		
		// With a single field resultType stays 0 and the six-field check below rejects it.
		if(locParts.length>=2)
		{
			resultType=Integer.parseInt(locParts[1]);
			
			if(resultType !=0 && resultType != 1)
			{
				Toast.makeText(this.getApplicationContext(), 
						 getString(R.string.invaliddata), Toast.LENGTH_LONG).show();
				
				return;
			}
		}
		
		if(resultType==0)
		{
			// Example of an accepted shape: "S|0|1|C|N|U", serial S, type 0, action 1, challenge
			// C, name N, URL U.
			if(locParts.length!=6)
			{
				Toast.makeText(this.getApplicationContext(), 
						 getString(R.string.invaliddata), Toast.LENGTH_LONG).show();
				
				return;
			}
			
			action=Integer.parseInt(locParts[2]);
			challenge=locParts[3];
			
			setDisplayMode(1);
			
			challengeView.setText(challenge);
        	
			// Perform Query
        	
        	pinView.setText(this.blankPin);
        	
        	this.challengeView.setText(challenge);
        	this.challengeView.setEnabled(true);
        	
            // Same computation generateOCRA does in mode 1, with the challenge read back from the
            // view.
            message=this.otpEngine.ocraValue(this.tokenSeed, 1, this.suiteChallenge,
            		this.challengeView.getText().toString(), 0);
            
            pinView.setText(message);
			this.attemptCount=0;
			this.tickEnabled=1;
			
			if(action==0)
			{			
				if(this.openMode >=0)// Open OTP Token By Intent
				{
					deliverOtp(message);	                     
				}
			}
			else if(action==1)
			{
	        	String rUrl=locParts[5];
	        	String cName=locParts[4];
	        	
	        	String msg=getString(R.string.sendingtoserver);
	        	
	        	// Field 4 is sent as the "s" parameter and the displayed PIN as the OTP.
	        	sendToServer(msg,rUrl,cName,pinView.getText().toString());
	            
			}
			
			else
				Toast.makeText(this.getApplicationContext(), 
						 getString(R.string.invaliddata), Toast.LENGTH_LONG).show();
				
		}
        else if(resultType==1)
		{
			if(locParts.length!=7)
			{
				Toast.makeText(this.getApplicationContext(), 
						 getString(R.string.invaliddata), Toast.LENGTH_LONG).show();
				
				return;
			}
			
			action=Integer.parseInt(locParts[2]);
			sigMessage=locParts[4];
			
			// Carets in the message become line breaks in the confirmation text.
			message = sigMessage.replace("^", "\n");
			
			final int finalAction=action;
			
			String tempMessage = getString(R.string.transwillbesigned).replace("%s", message);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.otptoken)).setMessage(
            		tempMessage).setIcon(android.R.drawable.ic_dialog_alert);
            
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

    			@Override
    			public void onDismiss(DialogInterface dialog) 
    			{
    				OTPTokenForm.this.dismiss();
    			}
            	
            });			

            builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                	OTPTokenForm.this.dismiss();
                	dialog.dismiss();
                }
            });
            
            // An unknown action is rejected before the dialog is shown, so nothing is signed.
            if(finalAction!=0 && finalAction!=1)
            {
            	Toast.makeText(this.getApplicationContext(), 
						 getString(R.string.invaliddata), Toast.LENGTH_LONG).show();
            	return;
            } 
			
			builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface dialog, int which)  
				{						
					// Signing with suiteSign (mode 2) happens only after the user confirms the
					// transaction text.
					String tempChallenge=locParts[3];
					
					setDisplayMode(2);
		        	
		        	challengeView.setText(tempChallenge);
		        	
					// Perform Query
		        	
					OTPTokenForm.this.tickEnabled=0;
		        	
		        	pinView.setText(OTPTokenForm.this.blankPin);
		        	
		        	challengeView.setText(tempChallenge);
		        	challengeView.setEnabled(true);
		        	
		        	String qMessage = otpEngine.ocraValue(tokenSeed, 1, suiteSign,
		        			OTPTokenForm.this.challengeView.getText().toString(), 0);
		            
		            pinView.setText(qMessage);
					OTPTokenForm.this.attemptCount=0;
					OTPTokenForm.this.tickEnabled=1;
					
					if(finalAction==0)
					{
						if(OTPTokenForm.this.openMode >=0)// Open OTP Token By Intent
						{
							deliverOtp(qMessage);	                     
						}
					}
					else if(finalAction==1)
					{
			        	// In type 1 the name and URL sit one position later, in fields 5 and 6.
			        	String rUrl=locParts[6];
			        	String cName=locParts[5];
			        	
			        	String msg=getString(R.string.sendingtoserver);
			        	
			        	sendToServer(msg,rUrl,cName,pinView.getText().toString());
			            
					}
					else
						Toast.makeText(OTPTokenForm.this.getApplicationContext(), 
								 getString(R.string.invaliddata), Toast.LENGTH_LONG).show();
				}
			});
			
			AlertDialog alert = builder.create();
			
			dialogOpened();
			alert.show();
			
		}
	}
	
	/**
	 * Returns the OTP to whatever opened this screen: openMode 0 copies it and finishes with
	 * RESULT_OK, openMode 1 returns it in extra "return" with "status" 0 and closes the task's
	 * activities with finishAffinity. Resetting openMode to -1 delivers the value once; other
	 * modes do nothing.
	 */
	private void deliverOtp(String otpMessage)
	{						
		if(this.openMode == 0)
		{
			android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			ClipData clip = ClipData.newPlainText("OTPVAL", otpMessage);
			clipboard.setPrimaryClip(clip);
			
			Toast.makeText(OTPTokenForm.this.getApplicationContext(), OTPTokenForm.this.getString(R.string.otpcopiedtoclipboard), Toast.LENGTH_SHORT).show();
			
			this.openMode = -1;
			this.setResult(RESULT_OK,null);
			finish();              
		}
		else if(this.openMode == 1)
		{
			Bundle conData = new Bundle();
			
	     	conData.putInt("status", 0);
	     	conData.putString("return", otpMessage);
	     	
	     	Intent result = new Intent();
	     	
	     	result.putExtras(conData);

	     	this.setResult(RESULT_OK, result);
	     	
	     	this.openMode = -1;
	     	this.finishAffinity();	
		}
	}

	/**
	 * Copies the displayed PIN; the eight-space placeholder is not empty and passes the check.
	 * Below API 11 the older text ClipboardManager is used.
	 */
	@SuppressLint("NewApi")
	public void copyOtp() 
		{
			if(!pinView.getText().toString().equalsIgnoreCase(""))
			{
				int sdk_int = android.os.Build.VERSION.SDK_INT;
				
				if(sdk_int<11)
				{
					@SuppressWarnings("deprecation")
					android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
					clipboard.setText(pinView.getText().toString());
				}
				else
				{
					android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
					ClipData clip = ClipData.newPlainText("OTP", pinView.getText().toString());
					clipboard.setPrimaryClip(clip);
				}
				
				// Show Toast for Success
				
				Toast.makeText(OTPTokenForm.this.getApplicationContext(), 
						OTPTokenForm.this.getString(R.string.otpcopiedtoclipboard), Toast.LENGTH_SHORT).show();
			}
		}

	/**
	 * Reads the PIN one character at a time so digits are spoken separately, e.g. "4821" as four
	 * queued utterances; does nothing before speech is ready or when the PIN is empty.
	 */
	public void speakOtp()
	{
		if(pinView.getText().toString().equalsIgnoreCase("")||this.ttsReady !=1)
			return;
		
		
		
		String tempPassword= pinView.getText().toString();
		
		for(int i=0;i<tempPassword.length();i++)
		{
			int temp=i+1;
			String currentValue=tempPassword.substring(i, temp);
			
			int sdk_int = android.os.Build.VERSION.SDK_INT;
			
			if(sdk_int<21)
			{
				speakText(currentValue);
			}
			else
			{
				// In Android 5.0 OR later use this code
				speakTextQueued(currentValue);
			}
		}
	}
	
	/**
	 * Plain info dialog used by this screen and its helpers; OK and any dismissal both clear the
	 * dialog flag.
	 */
	@Override
	public void showDialog(String title, String message)
    {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title).setMessage(message).setIcon(android.R.drawable.ic_dialog_info);
    	
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog)
			{
				OTPTokenForm.this.dismiss();
			}
        	
        });
        
        builder.setPositiveButton(this.getString(R.string.ok), new DialogInterface.OnClickListener() 
    	{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				OTPTokenForm.this.dismiss();
				dialog.dismiss();
			}
		});
        
        AlertDialog alert = builder.create();
		dialogOpened();
		alert.show();
    }
	
	/**
	 * Sets RESULT_OK when built, so the caller sees success even if the screen is left another
	 * way; OK finishes the screen when it was opened by intent.
	 */
	public void showResultDialog(String title, String message)
	    {
	    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setTitle(title).setMessage(message).setIcon(android.R.drawable.ic_dialog_info);	    	
	        
	        setResult(RESULT_OK, null);	        
	        
	        builder.setPositiveButton(this.getString(R.string.ok), new DialogInterface.OnClickListener() 
	    	{
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					OTPTokenForm.this.dismiss();
					dialog.dismiss();
					
					if(OTPTokenForm.this.openMode == 0 || OTPTokenForm.this.openMode == 1)
	            	{	            		
	            		setResult(RESULT_OK, null);	            		
	            		finish();
	            	}
				}
			});
	        
	        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog)
				{
					OTPTokenForm.this.dismiss();
				}
	        	
	        });
	        
	        AlertDialog alert = builder.create();
			dialogOpened();
			alert.show();
			
	    }
	 
	/**
	 * Failures reported by helpers appear as long toasts.
	 */
	@Override
	public void showFailure(String messageFail)
	    {    	
	    	Toast.makeText(getApplicationContext(), messageFail, Toast.LENGTH_LONG).show();
	    }
	 
	/**
	 * Runs the upload off the UI thread, passing URL, name and OTP in the order doInBackground
	 * indexes them.
	 */
	public void sendToServer(String message, String responseUrl, String profileName, String otpValue)
    {
    	new ServerTask().execute(responseUrl,profileName,otpValue);    	
    }
	 
	/**
	 * Replaces any existing input filters with a single length cap.
	 */
	public void limitLength(EditText text, int length)
	    {
	    	text.setFilters(new InputFilter[] {new InputFilter.LengthFilter(length)});
	    }
	 
	@Override
	 public void onLocationChanged(Location currentLocation) 
	 {
	  this.location=currentLocation;
	 }

  /**
   * Called from every dialog's dismiss path so TickHandler may finish the screen again.
   */
  @Override
  public void dismiss() 
  {
  	this.dialogOpen=0;
  }

  @Override
  public void dialogOpened() 
  {
      this.dialogOpen=1;
  }

  /**
   * Upload outcome: "ok" in any letter case means success; any other text is put into the
   * fileuploadfail template at %s.
   */
  @Override
  public void showMessage(String message) 
  {
	 String tempMessage = "";
	  
      if(message.equalsIgnoreCase("ok"))
      {          	  
    	  this.showDialog(this.getString(R.string.otptoken), this.getString(R.string.fileulpoadsuccess));
      }
      else
      {
    	  tempMessage=this.getString(R.string.fileuploadfail).replace("%s", message);
          this.showDialog(this.getString(R.string.otptoken), tempMessage);
      }
  }

/**
 * Keystore callback after fingerprint authentication. Mode 1 encrypts buffer with the
 * authenticated cipher and completes enabling via changeFingerprintPassword; mode 2 decrypts the
 * stored data and, when a change is pending, opens the new-password prompt with the decrypted
 * secret. Non-zero status or empty results are dropped without a message.
 */
@Override
public void onAuthenticated(int mode, Cipher cipher,char[] buffer, char[] bufferExtra)
{
	  KeystoreCipherHelper.CryptoResult res;

	  switch(mode)
      {
      	case 1:
      	{
          res = this.keyStore.encrypt(cipher, buffer,  bufferExtra);
          
          if(res.status == 0 && res.resultData !=null && res.resultData.length != 0)
          {
        	  changeFingerprintPassword(res.resultData,bufferExtra);
          }
      	}
      	break;
          
         case 2:
         {
    	     res = this.keyStore.decrypt(cipher, buffer,  bufferExtra);
    	  
         	if(res.status == 0 && res.resultData !=null && res.resultData.length != 0)
    		{
         		if(this.pendingFingerprintChange == 1)
        	    {
        	    	//Decryption Okay
        		   showPasswordPrompt(res.resultData,bufferExtra);
        	    }    		
    		}
         }
         break;
      }
	
}

/**
 * Same handling as onAuthenticated, for the helper's other success callback.
 */
@Override
public void onSuccess(int mode, Cipher cipher, char[] buffer, char[] bufferExtra) 
{
	KeystoreCipherHelper.CryptoResult res;

	  switch(mode)
      {
      	case 1:
      	{
          res = this.keyStore.encrypt(cipher, buffer,  bufferExtra);
          
          if(res.status == 0 && res.resultData !=null && res.resultData.length != 0)
          {
        	  changeFingerprintPassword(res.resultData,bufferExtra);
          }
      	}
      	break;
          
         case 2:
         {
    	     res = this.keyStore.decrypt(cipher, buffer,  bufferExtra);
    	  
         	if(res.status == 0 && res.resultData !=null && res.resultData.length != 0)
    		{
        	    if(this.pendingFingerprintChange == 1)
        	    {
        	    	//Decryption Okay
        		   showPasswordPrompt(res.resultData,bufferExtra);
        	    }
    		}
         }
         break;
      }
}

@Override
public void showWarning(String mWarning) {
	
}

@Override
public void showToast(String messageText) 
{
}


@Override
public void onHelp(int code, CharSequence msg) 
{
}


@Override
public void onError(int code, CharSequence msg) 
{
}


@Override
public void onFailed() 
{
}


@Override
public void onCancelled() {
	
}


@Override
public void onNegativeClick() {
}


public void closeDialog() {
	
}


@Override
public void onPermissionsDenied(int requestCode, List<String> list) {
	
}


/**
 * Starts the fingerprint password change: reads the stored encrypted secret, marks the change as
 * pending and asks for decryption with the profile name as extra data; the mode-2 branch of
 * onAuthenticated and onSuccess continues the flow.
 */
private void startFingerprintChange()
{
	String tempValue = otpEngine.readFingerprintData(this.profileName);
	
	this.pendingFingerprintChange = 1;
	
	this.keyStore.decrypt(null, tempValue.toCharArray(), this.profileName.toCharArray());
}

/**
 * Asks for the current password and passes it to enableFingerprint; an empty entry just closes,
 * and nothing happens without a profile name.
 */
private void showFingerprintPrompt()
{
	if(this.profileName.equalsIgnoreCase(""))
		return;
	
	LinearLayout layout = new LinearLayout(this);
    layout.setOrientation(LinearLayout.VERTICAL);
    
    String message = getString(R.string.enterpassword);
    
    AlertDialog.Builder builder = new AlertDialog.Builder(this);

	builder.setTitle(R.string.otptoken)
	.setMessage(message)
	.setIcon(android.R.drawable.ic_dialog_info);
	
    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

		@Override
		public void onDismiss(DialogInterface dialog) 
		{
			OTPTokenForm.this.dismiss();
		}
    	
    });
    
    passwordField1 = new EditText(this);
    passwordField1.setTransformationMethod(PasswordTransformationMethod.getInstance());
    passwordField1.setBackgroundResource(R.drawable.edittext_modified_states);
    passwordField1.setTextColor(Color.BLACK);
    
    limitLength(passwordField1, 20);
    
    LinearLayout.LayoutParams lp= new  LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
    lp.setMargins(20, 20, 20, 20);
    
    layout.addView(passwordField1,lp);
    builder.setView(layout);
    
    builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) 
        {
        	char[] password= passwordField1.getText().toString().toCharArray();
        	
        	dialog.dismiss();
        	dismiss();
        	
        	if(password==null || password.length==0)
        	{
        		if(password !=null)
        			Arrays.fill(password,'0');
        		
        		return;
        	}
        	
        	enableFingerprint(password);
        }
    });
    
    builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) 
        {
            dialog.dismiss();
            OTPTokenForm.this.dismiss();
        }
    });
    
    AlertDialog alert = builder.create();    
	dialogOpened();
	alert.show();
}

/**
 * Lets helpers start activities whose results come back to onActivityResult under the given
 * request code.
 */
@Override
public void launchIntent(Intent otpIntent, int requestCode) 
{
	this.startActivityForResult(otpIntent, requestCode);
	
}
    
    /**
     * Validates the export password pair and uploads the exported profile through the Drive
     * manager. passwordReady is set first and the pending arrays stay intact when prepareAccount
     * returns false, so onActivityResult can call this again after the account step; the other
     * exits after that check overwrite them.
     */
    public void confirmAndSetPassword(char[] password, char[] confirmPassword)
    {
    	this.passwordReady = 1;
    	
    	if(password ==null ||confirmPassword ==null||password.length==0 || confirmPassword.length==0) // Invalid Data , Notify User
    	{
    		if(this.pendingPassword !=null && 	this.pendingPassword.length >0)
    		{
    			Arrays.fill(this.pendingPassword,'0');
    			Arrays.fill(password,'0');
    		}
    		
    		if(this.pendingConfirm !=null && 	this.pendingConfirm.length >0)
    		{
    			Arrays.fill(this.pendingConfirm,'0');
    			Arrays.fill(confirmPassword,'0');
    		}
    		
    		this.showDialog(this.getString(R.string.otptoken), this.getString(R.string.emptypassword));
    		
    		return; 
    	}    		
    	
    	// false means account setup is still needed; the passwords are kept here for the retry.
    	if(!driveManager.prepareAccount())
    	{
    		this.dismiss();
    		this.showDialog(this.getString(R.string.otptoken), this.getString(R.string.tryagain));
    		
    		return;
    	}
    	
		if(!Arrays.equals(password, confirmPassword))
		{
			Arrays.fill(this.pendingPassword,'0');
    		Arrays.fill(password,'0');
    		Arrays.fill(this.pendingConfirm,'0');
    		Arrays.fill(confirmPassword,'0');
			
			this.showDialog(getString(R.string.otptoken), this.getString(R.string.newpasswordmismatch));
			return;
		}
		
		if(ValidateInput.checkPasswordStrength(password) < 3)
		{
			Arrays.fill(this.pendingPassword,'0');
    		Arrays.fill(password,'0');
    		Arrays.fill(this.pendingConfirm,'0');
    		Arrays.fill(confirmPassword,'0');
			
			this.showDialog(getString(R.string.otptoken), this.getString(R.string.weakpassword));
			return;
		}		
		
		StringBuffer otpData = new StringBuffer();
		
		String paramTemp = this.paramsString;
		
		// exportProfile writes the export into otpData; -1 to -3 are failures and any other value
		// goes on to upload.
		int res =otpEngine.exportProfile(this.profileName,password , 0 ,paramTemp,otpData);
		
		Arrays.fill(this.pendingPassword,'0');
		Arrays.fill(password,'0');
		Arrays.fill(this.pendingConfirm,'0');
		Arrays.fill(confirmPassword,'0');
		
		switch(res)
		{
			case -3:
			case -2:
			case -1:
			{
				this.dismiss();
				this.showDialog(getString(R.string.otptoken), getString(R.string.failedtogetotpdata));
			}
			break;
			
			default :
			{
				driveManager.uploadToken(this.profileName,otpData.toString());
			}			
	    }
    }
    
    //--------------SERVER TASK CODE-----------------
    
    @SuppressLint("TrulyRandom")
	class ServerTask  extends AsyncTask<String, Integer, String> 
	{
	   private ServerTask()
	   {
	   }

	   /**
	    * Builds a form body from the OTP, the location and the fields from buildUploadPayload,
	    * POSTs it over HTTPS and returns the first response line, or a string starting with the
	    * localized errorword on any failure, which handleServerResponse recognises.
	    */
	   @SuppressLint("TrulyRandom")
	@Override
	   protected String doInBackground(String... s) 
	   {
	       String responseUrl=s[0];
	       String profileName=s[1];
	       String otpValue=s[2];
	       
	 	   	try 
	 	   	{	 	   		
	 	   		String source = "s=";
	 	   		String param1=""; //Key
	 	   		String param2=""; // Hash
	 	   		String param3=""; // Enc Data
	 	   		
	 	   		StringBuffer outputData = new StringBuffer();
	 	   		
	 	   		// Coordinates use eight decimals under Locale.US so the separator is always a dot;
	 	   		// with no fix both are "0.00000000".
	 	   		if(location !=null)
	 	   		{
	 	   			latitude=String.format(Locale.US, "%.8f", location.getLatitude());
	 	   			longitude=String.format(Locale.US, "%.8f", location.getLongitude());
	 	   		}	 	   		
	 	   		else
	 	   		{
	 	   			latitude="0.00000000";
	 	   			longitude="0.00000000";
	 	   		}	 	   		
	 	   	
	 	   		int resVal = otpEngine.buildUploadPayload(tokenSeed,1, timePeriod,otpDigits,
	 	   				algorithmIndex,0,otpValue,longitude, latitude, outputData);       
	             
	 	   		// On failure the payload becomes "||", which splits into three empty strings so
	 	   		// the indexing below still works.
	 	   		if(resVal !=0)
	 	   			outputData.replace(0, outputData.length(), "||");
	 	   		
	 	   		String[] splitData = outputData.toString().split("\\|",-1);
	 	    		
	 	   		// Fields map to k, h and a; the body reads s=name&k=...&h=...&a=..., each value
	 	   		// URL-encoded as UTF-8. A payload with fewer than three fields throws here and
	 	   		// ends in the catch.
	 	   		param1=splitData[0];
	 	   		param2=splitData[1];
	 	   		param3=splitData[2];
	 	    		
	 	   		// Generate the source data to POST to server
	 	    		
	 	   		source+=URLEncoder.encode(profileName,"UTF-8")+"&k="+URLEncoder.encode(param1,"UTF-8")+"&h="+URLEncoder.encode(param2,"UTF-8")+
	 	   				"&a="+URLEncoder.encode(param3,"UTF-8");
	 	    		
	 	   		responseUrl=responseUrl.trim();
	 	    		
	 	   		URL url;
	 	   		
	 	   		url=new URL(responseUrl);
	 	    		
	 	   		// setDefaultSSLSocketFactory is static, so the TlsSocketFactory applies to every
	 	   		// HttpsURLConnection opened later in the process, not just this one.
	 	   		HttpsURLConnection.setDefaultSSLSocketFactory(new TlsSocketFactory());
	 	   		
	 	   		HttpsURLConnection connection=(HttpsURLConnection) url.openConnection();
	 	    		
	 	   		connection.setRequestProperty ( "Accept", "*/*" ); 
	 	   		// Redirects are not followed; a redirect status is not 200 and is reported as an
	 	   		// error.
	 	   		connection.setInstanceFollowRedirects ( false );
	 	   		connection.setRequestMethod ( "POST" ); 
	 	   		connection.setUseCaches ( false ); 
	 	   		connection.setDoOutput(true);
	 	   		connection.setDoInput(true);
	 	    		
	 	   		DataOutputStream wr = new DataOutputStream (connection.getOutputStream ());
	 	   		wr.writeBytes(source);
	 	   		wr.flush();
	 	   		wr.close();	 	    		
	 	    		
	 	   		// Get Response   	            
	 	   		int responseCode = connection.getResponseCode();
	 	    	    	    		
	 	   		String responseMessage="";
	 	    		
	 	   		// Only the first line of a 200 response is read; any other code becomes errorword,
	 	   		// a space and the code, e.g. errorword + " 404".
	 	   		if(responseCode==200)
	 	   		{
	 	   			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));    		
	 	   			responseMessage= reader.readLine();
	 	    				    		
	 	   			if(responseMessage == null)
	 	   				responseMessage="";
	 	    				
	 	   			reader.close();
	 	   		}
	 	   		else
	 	   		{
	 	   			responseMessage = getString(R.string.errorword)+" " +String.valueOf(responseCode);
	 	   		}
	 	    		
	 	   		return responseMessage;
	 	   	} 
	 	   	catch (Exception e) 
	 	   	{
	 	   		// No space separates errorword from the exception text in this branch.
	 	   		return getString(R.string.errorword)+e.getLocalizedMessage();
	 	   	} 	 	    	
	     }
	
		
		@Override
		protected void onProgressUpdate(Integer... progress)
		{
	    }
	 
		@Override
	    protected void onPreExecute() 
	    {
	    	// The flag stays set while the progress dialog shows, so ticks cannot close the screen
	    	// mid-request.
	    	OTPTokenForm.this.dialogOpened();		
			progressDialog = ProgressDialog.show(OTPTokenForm.this,getString(R.string.otptoken),
					getString(R.string.pleasewait), true);
	    }
	 
	    @Override
	    protected void onPostExecute(String result) 
	    {
	        handleResponse(result);        
	    }

		@Override
		protected void onCancelled() 
		{
			progressDialog.dismiss();
			OTPTokenForm.this.dismiss();
			Toast.makeText(OTPTokenForm.this.getApplicationContext(), OTPTokenForm.this.getString(R.string.requestcanceled), Toast.LENGTH_LONG).show();
		}
		
		
		/**
		 * Runs on the UI thread via onPostExecute: closes the progress dialog, clears the flag and
		 * interprets the result.
		 */
		protected void handleResponse(String response)
		{
			progressDialog.dismiss();
   		    OTPTokenForm.this.dismiss();
   		    handleServerResponse(response);		    
		}
	 
	}

	//--------------------- SERVER TASK-----------------

	public void updateToolsFlag()
	{
		// Only a 0 from checkFingerprintHardware enables the fingerprint menu layouts; nothing
		// here sets the flag back to 0.
		if(this.keyStore.checkFingerprintHardware()==0)
			this.showExtendedTools=1;
	}
	
}

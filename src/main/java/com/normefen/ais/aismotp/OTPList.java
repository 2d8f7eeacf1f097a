/*
 * Lists the stored OTP token profiles and lets the user open, delete or create them, or serves a
 * one-shot request from another app. refreshTokenList fills the ListView with one row per profile
 * plus a trailing "new token" row. Swipes on the list go to handleTokenTap or
 * handleTokenDeleteTap, and a long press on the last row opens the creation menu. A launch by
 * intent extras or by a VIEW URI sets opCode, subOpCode, qrParams and returnMode, and
 * dispatchOperation then sets state. The next token opened through handleOtpResult either goes to
 * OTPTokenForm or is turned into a value that is returned, opened as a URL or copied. onStop ends
 * the app unless activityLaunched marks a child activity started from here.
 */
package com.normefen.ais.aismotp;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.security.KeyChain;
import android.text.InputFilter;
import android.text.method.PasswordTransformationMethod;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

public class OTPList extends androidx.appcompat.app.AppCompatActivity
                     implements AuthListener, FingerprintDialogFragment.DialogCallback, EasyPermissions.PermissionCallbacks
{
/**
 * Static, so every instance shares one store. It stays null until the phone-state permission is
 * granted (see initStoreIfPermitted), and most token actions dereference it.
 */
static OtpDatabase tokenStore;
private EditText pinInput;
/**
 * Application context set at the start of onCreate. It is used for toasts, preferences and the
 * permission check, and exitApp does nothing while it is null.
 */
public static Context appContext;
private KeystoreCipherHelper cipherEngine;
/**
 * selectedToken holds the title of the row being acted on and is reset to "" after each outcome.
 * deviceId holds the formatted id shown by showDeviceId for its copy and send buttons.
 */
private String selectedToken="",deviceId="";
/**
 * dialogOpen is 1 while a token dialog is up, and the swipe handlers ignore input until a dismiss
 * path sets it back to 0. returnToCaller and returnClipboard are the two values returnMode takes
 * for launch requests.
 */
private int maxTrials=5, dialogOpen=0,returnToCaller=1,returnClipboard=0,state=0,opCode=-1,subOpCode=-1,returnMode=-1;
/**
 * Operation and state codes. opCode values come from the "op" extra or URI parameter, and state
 * records which operation the next tapped token serves.
 */
private int opCreateProfile=0,opGetValue=1,opTransaction=2,stateIdle=0,stateSelectForTransaction=2,stateSelectForValue=1;
/**
 * The numbers 0 to 2 are reused. They mean online, manual or offline when opCode is
 * opCreateProfile, and OTP, challenge-response or sign when opCode is opGetValue.
 */
private int subOnline=0,subManual=1,subOffline=2,subGetOtp=0,subChallengeResponse=1,subSign=2;
private ListView tokenList;
/**
 * Parameters of the current request; readLaunchExtras and readUriParams reset them all to ""
 * before parsing.
 */
private String returnUrl="", returnUrlParams="",qrParams="",othersParam="";
/**
 * activityLaunched is set to 1 just before each startActivityForResult here and cleared in
 * onActivityResult, so onStop can tell a child screen from leaving the app. The cipher callbacks
 * hand on a decrypted password only while pendingDecrypt is 0.
 */
private int opNone=-1,subNone=-1,activityLaunched=0,pendingDecrypt=0;
/**
 * noReturnMode (-1) resets returnMode after a request is served. firstLaunch is per instance, so
 * each new activity instance runs the update check once.
 */
private int noReturnMode=-1,firstLaunch=0;

	/**
	 * Fetches this package's app store page on a worker thread and, back on the main thread,
	 * passes the listed version to showUpdateDialog.
	 */
	private class VersionCheckTask extends AsyncTask
	{
		private Document document;
		String currentVersion="";
		/**
		 * Runs on the worker thread with a 30-second timeout. Any exception returns null, which
		 * makes showStoredVersion do nothing.
		 */
		protected Document fetchStorePage(String... prm)
		{
			currentVersion=prm[0];
			try
			{
				String url="https://play.google.com/store/apps/details?id="+getPackageName()+"&hl=en";
				document= Jsoup.connect(url).timeout(30000).userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) " +
						"Gecko/20070725 Firefox/2.0.0.6").referrer("http://www.google.com").get();
				return document;
			}
			catch (Exception e)
			{
				return null;
			}
		}

		/**
		 * Looks for the div whose own text is exactly "Current Version" and takes the first span
		 * under that div's parent as the latest version. If any step finds nothing, it quietly
		 * stops.
		 */
		protected void showStoredVersion(Document document)
		{
			if (document==null) return;
			org.jsoup.nodes.Element versionDiv=document.select("div:matchesOwn(^Current Version$)").first();
			org.jsoup.nodes.Element versionSpan=versionDiv==null ? null : versionDiv.parent().select("span").first();
			if (versionSpan==null) return;
			String latestVersion=versionSpan.text();
			showUpdateDialog(latestVersion,currentVersion);
		}

		/**
		 * The task uses raw types, so the parameters arrive as Object[]. checkForUpdate passes a
		 * String[], which becomes the varargs array itself, so the cast holds.
		 */
		@Override
		protected Object doInBackground(Object[] prm) {
			return fetchStorePage((String[]) prm);
		}


		/**
		 * Runs on the main thread, which is why the dialog can be built from here.
		 */
		@Override
		protected void onPostExecute(Object result) {
			showStoredVersion((Document) result);
		}
	}


	/**
	 * Right-swipe handler. It finds the swiped row and then either asks the keystore helper to
	 * decrypt a stored password, whose result comes back through onSuccess or onAuthenticated, or
	 * asks the user for the password.
	 */
	private void handleTokenTap(float x, float y)
	{
		// Listview Clicked item index
		int position=tokenList.pointToPosition((int) x, (int) y);
		// pointToPosition returns a negative value when the point is over no row.
		if (position < 0 || position > (tokenList.getAdapter().getCount()-1)) return;
		if (dialogOpen==1) return;
		// The last row is the "new token" entry added by refreshTokenList. For example, with 3
		// profiles the adapter holds 4 rows, so positions 0 to 2 go on and position 3 returns
		// here.
		if (position >= (tokenList.getAdapter().getCount()-1)) return;

		// getChildAt counts only visible children, so the first visible position is subtracted.
		// For example, position 7 with first visible 5 gives child 2.
		View checkView1 = tokenList.getChildAt(position - tokenList.getFirstVisiblePosition());
		TextView listText=(TextView)checkView1.findViewById(R.id.cl_title);

		selectedToken = listText.getText().toString();

		String fingerprintData;

		fingerprintData=tokenStore.readFingerprintData(selectedToken);

		// A stored password is decrypted through the keystore, otherwise the user is asked for it
		if (!fingerprintData.equalsIgnoreCase("")) {
			char[] charCryptedValue = fingerprintData.toCharArray();
			char[] charKey = selectedToken.toCharArray();
			pendingDecrypt = 0;
			// Passes null as the cipher and gives no result here. pendingDecrypt is cleared first
			// so the later callback goes on to decryptAndHandle.
			cipherEngine.decrypt(null, charCryptedValue, charKey);
		}
		else
		{
			// profileRemoved returns 0 for any value below 1, so any non-zero value refuses the
			// token with the locked message.
			if (profileRemoved(selectedToken)!=0) {
				String mmsg = getString(R.string.tokenwillbelocked);
				mmsg = mmsg.replace("%s", selectedToken);
				Toast toast1 = Toast.makeText(appContext, mmsg, Toast.LENGTH_LONG);
				toast1.show();
				selectedToken = "";
				return;
			}

			// A negative count means the store failed, and readTrialCount has already shown the
			// error toast.
			int trial=readTrialCount(selectedToken);
			if (trial<0) return;

			LinearLayout layout = new LinearLayout(this);
			layout.setOrientation(LinearLayout.VERTICAL);
			String mmsg= getString(R.string.trialnum);
			mmsg=mmsg.replace("%s", selectedToken);
			// The message shows the next attempt number. For example, trial 2 with maxTrials 5
			// puts "3" in %d1 and "5" in %d2.
			mmsg=mmsg.replace("%d1", String.valueOf(trial+1));
			mmsg=mmsg.replace("%d2",String.valueOf(maxTrials));

			AlertDialog.Builder alert = new AlertDialog.Builder(OTPList.this);
			alert.setTitle(getString(R.string.otptoken)).setMessage(mmsg).setIcon(android.R.drawable.ic_dialog_info);
			alert.setOnDismissListener(new DialogInterface.OnDismissListener()
			{
				@Override
				public void onDismiss(DialogInterface dialog)
				{
					dialogOpen=0;
				}
			});

			// Kept in a field so the OK listener can read the typed text after the dialog is
			// built.
			pinInput = new EditText(this);
			pinInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
			pinInput.setBackgroundResource(R.drawable.edittext_modified_states);
			pinInput.setTextColor(Color.BLACK);

			setMaxLength(pinInput, 20);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.setMargins(20, 20, 20, 20);
			layout.addView(pinInput, lp);
			alert.setView(layout);

			alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					char[] editedPassword;
					editedPassword = pinInput.getText().toString().toCharArray();
					dialog.dismiss();
					dialogOpen=0;
					// Empty input closes the dialog without trying to open the profile.
					if (editedPassword == null || editedPassword.length == 0) {
						if (editedPassword != null) Arrays.fill(editedPassword, '0');

						return;
					}

					// The typed characters go through tokenStore.passwordForm, and an empty result
					// stops here.
					char[] passwordForm=tokenStore.passwordForm(editedPassword).toCharArray();

					if (passwordForm == null || passwordForm.length == 0) {
						if (passwordForm != null) Arrays.fill(passwordForm, '0');

						return;
					}

					// The typed copy is wiped before opening. handleOtpResult wipes passwordForm
					// itself.
					Arrays.fill(editedPassword, '0');
					handleOtpResult(passwordForm);
				}
			});

			alert.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
					dialogOpen=0;
				}
			});

			AlertDialog alertDialog=alert.create();
			// Set before show so that swipes made while the dialog is up are ignored. The dismiss
			// listener clears it again.
			dialogOpen=1;
			alertDialog.show();
		}
	}

	/**
	 * Long-press handler. It acts only on the trailing "new token" row and shows a popup with
	 * manual, online, offline, import and cancel buttons.
	 */
	private void showNewProfileMenu(View coverView, int position, long id)
	{
		// Only the last item ("new token") opens the menu
		if (position != (tokenList.getAdapter().getCount()-1)) return;

		LayoutInflater layoutInflater
				= (LayoutInflater) getBaseContext()
				.getSystemService(LAYOUT_INFLATER_SERVICE);
		
		View popupView = layoutInflater.inflate(R.layout.new_otp_menu_layout, null);

		Display d = getWindowManager().getDefaultDisplay();


		Point p = new Point();
		d.getSize(p);
		int width = p.x;

		TableLayout tr2= (TableLayout) popupView.findViewById(R.id.tableLayoutO1);
		LayoutParams tlp=tr2.getLayoutParams();
		// Sets the table width and keeps the same value for centring. For example, a 1080-pixel
		// screen gives 756, so paramX is (1080-756)/2 = 162.
		int width1=tlp.width=width*70/100;

		View vf=coverView;
		
		int[] location = new int[2];
		vf.getLocationOnScreen(location);
		
		// The popup is focusable and outside touches are enabled, so tapping elsewhere dismisses
		// it.
		final PopupWindow popup = new PopupWindow(popupView,LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT,true);
		popup.setOutsideTouchable(true);
		popup.setFocusable(true);
		
		Button b=(Button) popupView.findViewById(R.id.newmanualprofilebtn);
		b.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				popup.dismiss();

				Intent intent = new Intent(OTPList.this, CreateManualOTPProfile.class);
				activityLaunched=1;
				// Request code 1200 only clears activityLaunched in onActivityResult; what the
				// child returns is ignored.
				startActivityForResult(intent, 1200);
			}
		});

		b=(Button) popupView.findViewById(R.id.newonlineprofilebtn);
		b.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				popup.dismiss();
				Intent intent = new Intent(OTPList.this, CreateOnlineOTPProfile.class);
				activityLaunched=1;
				startActivityForResult(intent, 1200);
			}
		});
		
		b=(Button) popupView.findViewById(R.id.newofflineprofilebtn);
		b.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				popup.dismiss();
				Intent intent = new Intent(OTPList.this, CreateOfflineOTPProfile.class);
				activityLaunched=1;
				startActivityForResult(intent, 1200);
			}
		});

		b=(Button) popupView.findViewById(R.id.importfromgoogledrivebtn);
		b.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				popup.dismiss();
				openFileSelector();
			}
		});

		b=(Button) popupView.findViewById(R.id.opgobuttoncancel);
		b.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				popup.dismiss();
			}
		});

		// The popup's top edge is placed at the vertical middle of the pressed row.
		int paramY= location[1]+coverView.getHeight()/2;

		vf=vf.getRootView();

		int paramX=(width-width1)/2;

		popup.showAtLocation(vf,Gravity.NO_GRAVITY,paramX,paramY);
	}
	
	/**
	 * Opens the selected profile with the given password and acts on the result according to
	 * state. openProfile returns either a single error code or a code followed by pipe-separated
	 * profile data.
	 */
	private void handleOtpResult(char[] passwordForm)
	{
		String[] retCodeList = tokenStore.openProfile(appContext,passwordForm,
				selectedToken);
		// The password is wiped right after the open call, whatever the outcome.
		Arrays.fill(passwordForm, '0');

		if (retCodeList==null || retCodeList.length<=0)
		{
			Toast toast1 = Toast.makeText(appContext, getString(R.string.failedtogetotpdata), Toast.LENGTH_LONG);
			toast1.show();
			
			selectedToken = "";
			return;
		}
		
		// One element means an error code: -1 invalid password, -2 locked, and -3, -4 or -10 a
		// generic failure. Any other code clears the selection without a message, and a
		// non-numeric code also shows the generic failure.
		if (retCodeList.length==1)
		{
			Toast toast1 ;
			String mmsg;
			int errCode=-10;
			try {
				errCode=Integer.parseInt(retCodeList[0]);
			}
			catch (Exception e)
			{
				toast1= Toast.makeText(appContext, getString(R.string.failedtogetotpdata), Toast.LENGTH_LONG);
				toast1.show();
				selectedToken = "";
				return;
			}
			
			if (errCode == -1)
			{
				toast1 = Toast.makeText(appContext, "Invalid password", Toast.LENGTH_LONG);
				toast1.show();
			}
			else if (errCode==-2)
			{
				mmsg = getString(R.string.tokenwillbelocked);
				mmsg = mmsg.replace("%s", selectedToken);
				toast1 = Toast.makeText(appContext, mmsg, Toast.LENGTH_LONG);
				toast1.show();
			}
			else if (errCode==-3 || errCode==-4 || errCode==-10)
			{
				toast1 = Toast.makeText(appContext, getString(R.string.failedtogetotpdata), Toast.LENGTH_LONG);
				toast1.show();
			}
			 
			selectedToken = "";
			
			return;
		}
		
		String otpData=retCodeList[1],otpDataStr[];
		int folMode;
		int errCode;
		
		// The limit of -1 keeps trailing empty fields. For example, "a|b||" splits into 4 elements
		// rather than 2.
		otpDataStr=retCodeList[1].split("\\|",-1);
		
		errCode=0;
		
		// If the first element does not parse, errCode stays 0 and the data is used as a normal
		// result.
		try {
			errCode=Integer.parseInt(retCodeList[0]);
		}
		catch (Exception e)
		{}

		// An idle tap, or a tap that completes a transaction request, opens OTPTokenForm. Code -5
		// first asks the user to confirm with the notsafe message.
		if ((state==stateIdle || (state==stateSelectForTransaction && opCode==opTransaction)))
		{
			if (errCode==-5)
			{
				// Copied into a final local so the anonymous listener can use it.
				final String tokenParams=otpData;

				AlertDialog.Builder alert = new AlertDialog.Builder(OTPList.this);
				alert.setTitle(getString(R.string.otptoken)).setMessage(getString(R.string.notsafe))
						.setIcon(android.R.drawable.ic_dialog_alert);

				alert.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent();
						Bundle bundle = new Bundle();
						bundle.putString("params", tokenParams);
						bundle.putString("profname", selectedToken);
						// The request parameters and return settings are forwarded only for a
						// transaction, so OTPTokenForm can serve the caller.
						if (state==stateSelectForTransaction && opCode==opTransaction) {
							bundle.putString("qrparams", qrParams);
							bundle.putInt("openByIntenetMethod",returnMode);
							bundle.putString("openURLretURL",returnUrl);
							bundle.putString("openURLretURLParams",returnUrlParams);
							bundle.putString("openURLOthers",othersParam);
						}
						intent.putExtras(bundle);
						intent.setClass(OTPList.this, OTPTokenForm.class);
						dialog.dismiss();

						// A plain open uses request 1200. A transaction uses 1100, whose OK result
						// onActivityResult passes back to the caller before finishing. Either way
						// state and returnMode are reset before launching.
						if (state!=stateSelectForTransaction || opCode!=opTransaction) {
							state=stateIdle;
							returnMode=noReturnMode;
							activityLaunched=1;
							startActivityForResult(intent,1200);
							return;
						}
						state=stateIdle;
						returnMode=noReturnMode;
						activityLaunched=1;
						startActivityForResult(intent,1100);
					}
				});

				alert.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				});

				alert.setOnDismissListener(new DialogInterface.OnDismissListener()
				{
					@Override
					public void onDismiss(DialogInterface dialog)
					{
						dialogOpen=0;
					}
				});

				AlertDialog alertDialog = alert.create();

				alertDialog.show();
				return;
			}

			// Same launch as the confirmed branch above, used when no confirmation is needed.
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putString("params", otpData);
			bundle.putString("profname", selectedToken);
			if (state==stateSelectForTransaction && opCode==opTransaction) {
				bundle.putString("qrparams", qrParams);
				bundle.putInt("openByIntenetMethod",returnMode);
				bundle.putString("openURLretURL",returnUrl);
				bundle.putString("openURLretURLParams",returnUrlParams);
				bundle.putString("openURLOthers",othersParam);
			}
			intent.putExtras(bundle);
			intent.setClass(this, OTPTokenForm.class);

			if (state!=stateSelectForTransaction || opCode!=opTransaction) {
				state=stateIdle;
				returnMode=noReturnMode;
				activityLaunched=1;
				startActivityForResult(intent,1200);
				return;
			}

			state=stateIdle;
			returnMode=noReturnMode;
			activityLaunched=1;
			startActivityForResult(intent,1100);
			return;
		}

		// Get-value request: the selected profile's fields produce a single value. Index 3 is
		// passed to both generators, indices 4 to 6 give the TOTP parameters, and index 7
		// (challenge-response) or 8 (sign) must be non-empty together with qrParams.
		if (state==stateSelectForValue && opCode==opGetValue)
		{
			state = stateIdle;
			otpData="";

			if (subOpCode==subGetOtp) {
				folMode = Integer.parseInt(otpDataStr[5]);
				int offset = Integer.parseInt(otpDataStr[4]);
				int gmtAlt = Integer.parseInt(otpDataStr[6]);

				otpData = tokenStore.totpValue(otpDataStr[3], 1, folMode, offset, gmtAlt,0);
			}
			else if (subOpCode==subChallengeResponse)
			{
				if (qrParams.equalsIgnoreCase("") || otpDataStr[7].equalsIgnoreCase(""))
				{
					Toast toast1 = Toast.makeText(appContext, getString(R.string.invaliddata), Toast.LENGTH_LONG);
					toast1.show();
					state = stateIdle;
					returnMode=noReturnMode;
					return;
				}
				otpData = tokenStore.ocraValue(otpDataStr[3], 1, otpDataStr[7], qrParams,0);
			}
			else if (subOpCode==subSign)
			{
				if (qrParams.equalsIgnoreCase("") || otpDataStr[8].equalsIgnoreCase(""))
				{
					Toast toast1 = Toast.makeText(appContext, getString(R.string.invaliddata), Toast.LENGTH_LONG);
					toast1.show();
					state = stateIdle;
					returnMode=noReturnMode;
					return;
				}
				otpData = tokenStore.ocraValue(otpDataStr[3], 1, otpDataStr[8], qrParams,0);
			}

			// Clipboard mode comes from URI launches. With both returnUrl and returnUrlParams set,
			// the value is sent back by opening a URL; otherwise it is copied to the clipboard.
			if (returnMode== returnClipboard)
			{
				String returnVal;

				returnVal=otpData;

				if (!returnUrl.equalsIgnoreCase("") && !returnUrlParams.equalsIgnoreCase("")) {
					try {
						// If encoding fails, the raw value is used.
						returnVal= URLEncoder.encode(otpData,"UTF-8");
					}
					catch (Exception e)
					{}
					try {
						returnVal = returnUrl + "?" + URLEncoder.encode(returnUrlParams,"UTF-8") + "=" + returnVal;
						if (!othersParam.equalsIgnoreCase("")) returnVal = returnVal + "&others=" + URLEncoder.encode(othersParam,"UTF-8");
					}
					catch (Exception e)
					{}
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(returnVal));
					startActivity(intent);
				} else {
					android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
					android.content.ClipData clip = android.content.ClipData.newPlainText("OTPVAL", otpData);
					clipboard.setPrimaryClip(clip);

					Toast msgBox = Toast.makeText(appContext, getString(R.string.otpcopiedtoclipboard), Toast.LENGTH_SHORT);
					msgBox.show();
				}
				selectedToken="";
			}
			else if (returnMode== returnToCaller)
			{
				Bundle bundle = new Bundle();
				bundle.putInt("status",0);
				bundle.putString("return", otpData);
				Intent returnIntent = new Intent();
				returnIntent.putExtras(bundle);
				setResult(Activity.RESULT_OK, returnIntent);
			}
			else return;
			state = stateIdle;
			returnMode=noReturnMode;
			finish();
			return;
		}
	}

	/**
	 * Receives the password decrypted by the keystore helper and follows the same path as the
	 * typed password, wiping the decrypted and key buffers before opening the profile.
	 */
	private void decryptAndHandle(char[] decryptedPassword,char[] key)
	{
		char[] passwordForm=tokenStore.passwordForm(decryptedPassword).toCharArray();

		if (passwordForm == null || passwordForm.length == 0) {
			if (passwordForm != null) Arrays.fill(passwordForm, '0');

			return;
		}

		Arrays.fill(decryptedPassword, '0');
		Arrays.fill(key, '0');
		handleOtpResult(passwordForm);
	}

	/**
	 * Decodes only strings that contain '%', and returns the input if decoding fails. For example,
	 * "a%20b" gives "a b", "a+b" stays "a+b", and "a+b%21" gives "a b!".
	 */
	private String urlDecodeSafe(String x)
	{
		String rv=x;
		if (x.contains("%"))
		{
			try {
				rv = URLDecoder.decode(x, "UTF-8");
			}
			catch (Exception e) {}
		}
		return rv;
	}

	/**
	 * Left-swipe handler. It resolves the row the same way handleTokenTap does, refuses locked
	 * tokens, and calls deleteToken after a yes/no confirmation.
	 */
	private void handleTokenDeleteTap(float x, float y)
	{
		// Listview Clicked item index
		int position= tokenList.pointToPosition((int) x, (int) y);

		if (position < 0 || position > (tokenList.getAdapter().getCount()-1)) return;

		if (dialogOpen==1) return;

		if (position >= (tokenList.getAdapter().getCount()-1)) return;

		View checkView1 = tokenList.getChildAt(position - tokenList.getFirstVisiblePosition());
		TextView listText=(TextView)checkView1.findViewById(R.id.cl_title);
		selectedToken = listText.getText().toString();

		if (profileRemoved(selectedToken)!=0) {
			String mmsg = getString(R.string.tokenwillbelocked);
			mmsg = mmsg.replace("%s", selectedToken);
			Toast toast1 = Toast.makeText(appContext, mmsg, Toast.LENGTH_LONG);
			toast1.show();
			selectedToken = "";
			return;
		}
		
		String mmsg= getString(R.string.tokenwillbedeleted);
		mmsg=mmsg.replace("%s", selectedToken);

		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle( getString(R.string.otptoken)).setMessage(mmsg).setIcon(android.R.drawable.ic_dialog_info);

		alert.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialog)
			{
				dialogOpen=0;
			}
		});

		alert.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener()
		{
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					dialogOpen=0;
					deleteToken();
				}
		});

		alert.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				dialogOpen=0;
			}
		});

		AlertDialog alertDialog=alert.create();
		dialogOpen=1;
		alertDialog.show();
	}

	/**
	 * URL-decodes and then parses the value, and returns -1 on any failure, which matches opNone
	 * and subNone. For example, "2" and "%32" both give 2, and "x" gives -1.
	 */
	private int parseIntSafe(String x)
	{
		int rv=-1;
		try {
			rv=Integer.parseInt(URLDecoder.decode(x,"UTF-8"));
		}
		catch (Exception e)
		{
			rv=-1;
		}
		return rv;
	}

	/**
	 * Starts the request set up by readLaunchExtras or readUriParams, and sets returnMode from
	 * apiMode. Create requests launch a profile-creation screen right away. Get-value and
	 * transaction requests only set state, so the next token opened completes them in
	 * handleOtpResult.
	 */
	private void dispatchOperation(int apiMode)
	{
		returnMode=apiMode;

		if (opCode==opCreateProfile)
		{
			if (subOpCode==subOnline)
			{
				// Online and manual creation need non-empty qrParams, but offline creation is
				// launched even with an empty value.
				if (qrParams != null && !qrParams.equalsIgnoreCase("")) {
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putString("params", qrParams);
					intent.putExtras(bundle);
					intent.setClass(this, CreateOnlineOTPProfile.class);
					activityLaunched=1;
					startActivityForResult(intent,1200);
					return;
				}
				else
				{
					String mmsg= getString(R.string.obiinvalidprofiledata);
					showMessageDialog( getString(R.string.otptoken), mmsg);
					state = stateIdle;
					return;
				}
			}
			else if (subOpCode==subManual)
			{
				if (qrParams != null && !qrParams.equalsIgnoreCase("")) {
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putString("params", qrParams);
					intent.putExtras(bundle);
					intent.setClass(this, CreateManualOTPProfile.class);
					activityLaunched=1;
					startActivityForResult(intent,1200);
					return;
				}
				else
				{
					String mmsg= getString(R.string.obiinvalidprofiledata);
					showMessageDialog( getString(R.string.otptoken), mmsg);
					state = stateIdle;
					return;
				}
			}
			else if (subOpCode==subOffline)
			{
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("params", qrParams);
				intent.putExtras(bundle);
				intent.setClass(this, CreateOfflineOTPProfile.class);
				activityLaunched=1;
				startActivityForResult(intent,1200);
				return;
			}
			else
			{
				String mmsg= getString(R.string.obiinvalidprofiledata);
				showMessageDialog( getString(R.string.otptoken), mmsg);
				state = stateIdle;
				return;
			}
		}
		else if (opCode==opGetValue)
		{
			// In onCreate this runs before refreshTokenList sets an adapter, so the count is 0 and
			// the store is asked for profile names directly.
			if (tokenList.getCount()<=0)
			{
				String names[]=tokenStore.listProfiles();
				if (names==null || names.length<=0) {

					Toast toast1 = Toast.makeText(appContext, getString(R.string.obinoprofiles), Toast.LENGTH_LONG);
					toast1.show();
					// With no profiles, clipboard mode only goes idle. Caller mode returns status
					// -1 and finishes.
					if (returnMode== returnClipboard)
					{
						state = stateIdle;
						return;
					}

					if (returnMode == returnToCaller)
					{
						Bundle bundle = new Bundle();
						bundle.putInt("status", -1);
						bundle.putString("return", "No profiles found");
						Intent returnIntent = new Intent();
						returnIntent.putExtras(bundle);
						setResult(Activity.RESULT_OK, returnIntent);
						finish();
						return;
					}
				}
			}
			// Reached when profiles exist. The toast asks the user to pick one, and the choice is
			// handled in handleOtpResult.
			state=stateSelectForValue;
			Toast toast1 = Toast.makeText(appContext, getString(R.string.obipleaseselectprofile), Toast.LENGTH_LONG);
			toast1.show();
			return;
		}
		else if (opCode==opTransaction)
		{
			if (tokenList.getCount()<=0)
			{
				String names[]=tokenStore.listProfiles();
				if (names==null || names.length<=0) {

					Toast toast1 = Toast.makeText(appContext, getString(R.string.obinoprofiles), Toast.LENGTH_LONG);
					toast1.show();
					if (returnMode== returnClipboard)
					{
						state = stateIdle;
						return;
					}

					if (returnMode == returnToCaller)
					{
						Bundle bundle = new Bundle();
						bundle.putInt("status", -1);
						bundle.putString("return", "Failed to open database");
						Intent returnIntent = new Intent();
						returnIntent.putExtras(bundle);
						setResult(Activity.RESULT_OK, returnIntent);
						finish();
						return;
					}
				}
			}
			// Same pattern for transactions; the chosen token then opens OTPTokenForm with request
			// code 1100.
			state=stateSelectForTransaction;
			Toast toast1 = Toast.makeText(appContext, getString(R.string.obipleaseselectprofile), Toast.LENGTH_LONG);
			toast1.show();
			return;
		}
	}

	/**
	 * Handles a launch by the custom action. It reads the extras of getIntent(), not the intent
	 * parameter, and answers a launch without extras with RESULT_CANCELED and status -1.
	 */
	private void readLaunchExtras(Intent intent)
	{
		state=stateIdle;
		returnUrl="";
		returnUrlParams="";
		qrParams="";
		othersParam="";

		Bundle params = this.getIntent().getExtras();
		if (params == null) {
			Bundle bundle = new Bundle();
			bundle.putInt("status", -1);
			bundle.putString("return", "invalid data");
			Intent returnIntent = new Intent();
			returnIntent.putExtras(bundle);
			setResult(Activity.RESULT_CANCELED, returnIntent);
			finish();
			return;
		}

		try {
			// Bundle.getInt returns 0 for a missing key, so an absent "op" selects opCreateProfile
			// and an absent "subop" selects sub-operation 0. The catch fallbacks apply only when
			// an exception is thrown.
			opCode=params.getInt("op");
		}
		catch (Exception e)
		{
			opCode=opNone;
		}

		try {
			subOpCode=params.getInt("subop");
		}
		catch (Exception e)
		{
			subOpCode=subNone;
		}

		// This path sets no othersParam, so it stays "".
		if (params.getString("msg")!=null) qrParams=params.getString("msg");

		if (params.getString("returl")!=null) returnUrl=params.getString("returl");
		if (params.getString("returlparams")!=null) returnUrlParams=params.getString("returlparams");

		dispatchOperation(returnToCaller);
	}

	/**
	 * Returns true when the permission is already held. Otherwise it starts a request with code
	 * 1004 and returns false, and the annotation lets EasyPermissions call this method again once
	 * the permission is granted.
	 */
	@AfterPermissionGranted(1004)
	private boolean checkForPhoneStatePermission()
	{
		if (EasyPermissions.hasPermissions(appContext, Manifest.permission.READ_PHONE_STATE))
		{
			return true;
		}
		else
		{
			EasyPermissions.requestPermissions(this, getString(R.string.requestphonestatepermission),
					1004, Manifest.permission.READ_PHONE_STATE);
		}
		return false;
	}
	
	/**
	 * Returns the count that tokenStore.clearFingerprintData gives for the token, and shows the
	 * database error toast when that count is negative.
	 */
	private int readTrialCount(String selectedToken)
	{
		int trial=0;
		trial=tokenStore.clearFingerprintData(selectedToken);
		
		if (trial<0)
		{
			Toast toast1 = Toast.makeText(appContext, getString(R.string.dbopenerror), Toast.LENGTH_LONG);
			toast1.show();
		}
		return trial;
	}

	/**
	 * Handles a VIEW launch whose URI has the aismotp scheme and the /params path. It pulls six
	 * parameters out of the raw query by position, not by splitting on '&', and then starts the
	 * request in clipboard mode.
	 */
	private void readUriParams(Intent intent)
	{
		state=stateIdle;
		returnUrl="";
		returnUrlParams="";
		qrParams="";
		othersParam="";

		Uri data=intent.getData();

		String scheme=data.getScheme();
		String path=data.getPath();

		String query=data.getQuery();

		if (scheme==null) scheme="";
		if (path==null) path="";
		if (query==null) query="";

		// The URI key is "returlparam" (singular), while the extras key in readLaunchExtras is
		// "returlparams".
		String searchKeys[] = { "op=", "&subop=", "&msg=", "&returl=", "&returlparam=", "&others="};
		int searchKeysPos[] = new int[searchKeys.length];
		String searchValues[] = new String[searchKeys.length];

		if (scheme.equalsIgnoreCase("aismotp") && path.equalsIgnoreCase("/params")) {

			for (int i=0; i< searchKeys.length;i++)
			{
				searchKeysPos[i]=query.indexOf(searchKeys[i]);
			}

			// sort the keys by their position in the query
			for (int i=0;i<searchKeysPos.length;i++)
			{
				int targetPos;
				String targetKey;
				targetPos = searchKeysPos[i];
				for (int j=i+1;j<searchKeysPos.length;j++){
					if (targetPos > searchKeysPos[j])
					{
						searchKeysPos[i] = searchKeysPos[j];
						searchKeysPos[j] = targetPos;
						targetPos = searchKeysPos[i];
						targetKey = searchKeys[i];
						searchKeys[i]=searchKeys[j];
						searchKeys[j]=targetKey;
					}
				}
			}

			// Example: "op=1&msg=abc&subop=0" puts op at 0, msg at 4 and subop at 12. This gives
			// op = substring(3,4) = "1", msg = substring(9,12) = "abc" and subop = substring(19) =
			// "0". The absent keys get "".
			for (int i=0; i< searchKeys.length;i++){
				if ( i < (searchKeys.length-1))
				{
					if (searchKeysPos[i] >= 0)
					{
						if (searchKeysPos[i+1] >= 0)
							searchValues[i] = query.substring(searchKeysPos[i] + searchKeys[i].length(), searchKeysPos[i+1]);
						else
							searchValues[i] = query.substring(searchKeysPos[i] + searchKeys[i].length(), query.length());
					}
					else
					{
						searchValues[i] = "";
					}
				}
				else
				{
					if (searchKeysPos[i] >= 0)
						searchValues[i] = query.substring(searchKeysPos[i] + searchKeys[i].length());
					else
						searchValues[i] = "";
				}
			}

			// The numeric fields go through parseIntSafe. The text fields are decoded only when
			// they contain '%', and are then trimmed.
			for (int i=0; i< searchKeys.length;i++){
				if (searchKeys[i].equalsIgnoreCase("op=")) opCode=parseIntSafe(searchValues[i]);
				else if (searchKeys[i].equalsIgnoreCase("&subop=")) subOpCode=parseIntSafe(searchValues[i]);
				else if (searchKeys[i].equalsIgnoreCase("&msg=")) qrParams=urlDecodeSafe(searchValues[i]).trim();
				else if (searchKeys[i].equalsIgnoreCase("&returl=")) returnUrl=urlDecodeSafe(searchValues[i]).trim();
				else if (searchKeys[i].equalsIgnoreCase("&returlparam=")) returnUrlParams=urlDecodeSafe(searchValues[i]).trim();
				else if (searchKeys[i].equalsIgnoreCase("&others=")) othersParam=urlDecodeSafe(searchValues[i]).trim();
			}

		}
		else
		{
			// Any other scheme or path is ignored and no request starts.
			return;
		}

		dispatchOperation(returnClipboard);
	}


	/**
	 * Static, so the other screens can call it. It does nothing until an OTPList instance has set
	 * appContext.
	 */
	public static void exitApp()
	{
		if (appContext !=null)
		{
			FAct.exit(appContext);
		}
	}
	
	/**
	 * Creates the shared store only after the permission check passes, and reuses an existing
	 * instance. It returns whether the permission is held.
	 */
	private boolean initStoreIfPermitted()
	{
		boolean toret=false;
		if (checkForPhoneStatePermission())
		{
			if (tokenStore==null)
			{
				tokenStore=new OtpDatabase(this);
			}
			toret=true;
		}
		else
			toret=false;
		return toret;
	}

	/**
	 * Scans the system CA store for a certificate whose issuer name contains the expected root CA
	 * label. Any exception counts as not found.
	 */
	private boolean hasAisRootCert()
	{
		boolean retval=false;
		KeyStore keystore;

		try
		{
			keystore = KeyStore.getInstance("AndroidCAStore");
			if (keystore != null)
			{
				// The system CA keystore is loaded with no stream and no password.
				keystore.load(null, null);
				Enumeration<String> aliases = keystore.aliases();
				while (aliases.hasMoreElements())
				{
					String cert=aliases.nextElement();
					X509Certificate certific = (X509Certificate) keystore.getCertificate(cert);
					if (certific.getIssuerDN().getName().contains("AISRootCA"))
					{
						retval=true;
						break;
					}
				}
			}
		}
		catch (Exception ex)
		{
			retval=false;
		}
		return retval;
	}

	/**
	 * Reads the bundled certificate asset, parses it as X.509 and starts the system install screen
	 * with request code 10. Any failure is swallowed, and no screen opens.
	 */
	private void installRootCert()
	{
		BufferedInputStream buf=null;

		try
		{
			buf = new BufferedInputStream(getAssets().open("aisrootca.cer"));
			byte[] bytes = new byte[buf.available()];
			java.security.cert.Certificate realCert = null;
			buf.read(bytes);

			realCert = java.security.cert.CertificateFactory.getInstance("X.509").generateCertificate(new java.io.ByteArrayInputStream(bytes));


			Intent intent = KeyChain.createInstallIntent();
			intent.putExtra(KeyChain.EXTRA_CERTIFICATE, realCert.getEncoded());
			intent.putExtra(KeyChain.EXTRA_NAME, "AISRootCA");
			activityLaunched=1;
			startActivityForResult(intent, 10);
		}
		catch (Exception ex)
		{

		}
	}

	/**
	 * Right swipes open a token, left swipes delete one, and long presses go to
	 * showNewProfileMenu, which ignores every row but the last.
	 */
	private void setupListListeners()
	{

			tokenList.setOnTouchListener(new SwipeTouchListener(appContext)
			{
				@Override
				public void onSwipeRight(float x, float y)
				{
					handleTokenTap(x, y);
				}

				@Override
				public void onSwipeLeft(float x, float y)
				{
					handleTokenDeleteTap(x,y);
				}
			});

			AdapterView.OnItemLongClickListener longClickListener=new AdapterView.OnItemLongClickListener()
			{
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
				{
					showNewProfileMenu(view, position, id);
					// Returning true consumes the long press, so no click follows it.
					return true;
				}
			};

			tokenList.setOnItemLongClickListener(longClickListener);

	}

	/**
	 * Rebuilds the adapter from the store. There is one row per profile name, plus the "new token"
	 * row at the end, which the row position checks in the swipe and long-press handlers rely on.
	 */
	private void refreshTokenList()
	{
		String[] names = loadTokenNames();
		List<Map<String, String>> dataList= new ArrayList<Map<String, String>>();
		String[] columns = { "listview_image", "listview_title", "listview_discription" };
		Map<String, String> showitem = null;
		for(int i = 0; i < names.length; i ++)
		{
			showitem = new HashMap<String, String>();
			showitem.put(columns[1], names[i]);
			showitem.put(columns[2],getResources().getString(R.string.swipemsgon));
			// The icon is stored as the resource id in text form. SimpleAdapter treats a numeric
			// string bound to an ImageView as a resource id.
			showitem.put(columns[0],Integer.toString(R.mipmap.token_icon));
			dataList.add(showitem);
		}
		
		showitem = new HashMap<String, String>();
		showitem.put(columns[1], getResources().getString(R.string.newtoken));
		showitem.put(columns[2],getResources().getString(R.string.swipemsgoff));
		showitem.put(columns[0],Integer.toString(R.mipmap.add_icon));
		dataList.add(showitem);

		SimpleAdapter adapter = new SimpleAdapter(getBaseContext(), dataList,
				R.layout.cell_layout, columns, new int[]
						{ R.id.cl_image, R.id.cl_title, R.id.cl_description });
		tokenList.setAdapter(adapter);
	}

	/**
	 * Returns an empty array while the store is null (permission not granted), so the list shows
	 * only the "new token" row.
	 */
	private String[] loadTokenNames()
	{
		return tokenStore==null ? new String[0] : tokenStore.listProfiles();
	}

	/**
	 * Removes the saved "accountName" preference. commit writes it synchronously.
	 */
	@SuppressLint("CommitPrefEdits")
	private void clearSavedAccount()
	{
		SharedPreferences.Editor prefs;

		prefs = PreferenceManager.getDefaultSharedPreferences(appContext)
				.edit();

		prefs.remove("accountName");
		prefs.commit();
	}

	/**
	 * Shows the device id from the store in a dialog with copy and send actions. It needs the
	 * phone-state permission and returns early while the request is pending.
	 */
	private void showDeviceId()
	{
		if (!checkForPhoneStatePermission()) return;

		String showvalue = tokenStore.getDeviceId();
		// Groups a non-empty id into four blocks of four, e.g. "0123456789abcdef" becomes "0123
		// 4567 89ab cdef". An empty id is shown as it is.
		if (!showvalue.equalsIgnoreCase(""))
			showvalue = showvalue.substring(0, 4) + " " + showvalue.substring(4, 8) + " " + showvalue.substring(8,12) + " " +
					showvalue.substring(12,16);
		deviceId = showvalue;

		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle( getString(R.string.devid)).setMessage(showvalue).setIcon(android.R.drawable.ic_dialog_info);

		alert.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialog)
			{
				dialogOpen=0;
			}
		});

		alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		alert.setNegativeButton(getString(R.string.copy), new DialogInterface.OnClickListener()
		{
			@Override
			@SuppressLint("NewApi")
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();

				// Devices below Honeycomb use the older text clipboard class.
				if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
					android.text.ClipboardManager clipboard = (android.text.ClipboardManager)
							getSystemService(Context.CLIPBOARD_SERVICE);
					clipboard.setText(deviceId);
				} else {
					android.content.ClipboardManager clipboard = (android.content.ClipboardManager)
							getSystemService(Context.CLIPBOARD_SERVICE);
					android.content.ClipData clip = android.content.ClipData.newPlainText("TOKENID", deviceId);
					clipboard.setPrimaryClip(clip);
				}

				Toast toast1 = Toast.makeText(appContext, getString(R.string.devidcopied), Toast.LENGTH_SHORT);
				toast1.show();
			}
		});
		
		alert.setNeutralButton(getString(R.string.send), new DialogInterface.OnClickListener() {
			@Override
			@SuppressLint("NewApi")
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();

					// Builds a mail draft whose body holds the id with the grouping spaces
					// removed. The mailto data limits the choice to mail apps.
					Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
					emailIntent.setType("text/plain");
					emailIntent.putExtra(Intent.EXTRA_SUBJECT, "OTP Device ID");
					String textmsg="Dear Sir:"+
					"\n\nPlease find below my Device ID: "+deviceId.replace(" ","")+
					"\nAccount Name:    \n\n\nRegards";
					emailIntent.putExtra(Intent.EXTRA_TEXT, textmsg);
				emailIntent.setData(Uri.parse("mailto:otpactivation@"));
					emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(emailIntent);
			}
		});
		
		AlertDialog alertDialog=alert.create();
		alertDialog.show();
	}

	/**
	 * Deletes the selected profile, passing an empty password. -1 and -2 show a failure, 1 shows
	 * invalid password, 2 shows locked, and any other result counts as success and rebuilds the
	 * list.
	 */
	private void deleteToken()
	{
		char[] chPassword="".toCharArray();
		int result=tokenStore.deleteProfile(selectedToken, chPassword);
		Arrays.fill(chPassword, '0');

		if (result==-1 || result==-2)
		{
			Toast toast1 = Toast.makeText(appContext, getString(R.string.failedtogetotpdata), Toast.LENGTH_LONG);
			toast1.show();
			selectedToken = "";
			return;
		}

		if (result==1) {
			Toast toast1 = Toast.makeText(appContext, getString(R.string.invalidpassword), Toast.LENGTH_LONG);
			toast1.show();
			selectedToken = "";
			return;
		}

		if (result==2)
		{
			String mmsg = getString(R.string.tokenwillbelocked);
			mmsg = mmsg.replace("%s", selectedToken);
			Toast toast1 = Toast.makeText(appContext, mmsg, Toast.LENGTH_LONG);
			toast1.show();
			selectedToken = "";
			return;
		}

		String mmsg2 = getString(R.string.profiledeletedsuccess);
		mmsg2 = mmsg2.replace("%s", selectedToken);
		Toast toast2 = Toast.makeText(appContext, mmsg2, Toast.LENGTH_LONG);
		toast2.show();
		selectedToken = "";
		refreshTokenList();
	}

	/**
	 * Reads this package's versionName and, if it is present and non-empty, starts
	 * VersionCheckTask with it.
	 */
	private void checkForUpdate()
	{
		String currentVersion="";
		// Fetching version currentVersion name.
		PackageManager manager = appContext.getPackageManager();
		PackageInfo info;
		try {
			info = manager.getPackageInfo(
					appContext.getPackageName(), 0);

			currentVersion = info.versionName;

		} catch (PackageManager.NameNotFoundException e1) {
			return;
		}
		if (currentVersion.equalsIgnoreCase("")) return;
		OTPList.VersionCheckTask task = new OTPList.VersionCheckTask();
		task.execute(new String[]{currentVersion});
	}
	
	/**
	 * Shows the main menu popup at 80% of the screen width, centred horizontally, with its bottom
	 * edge at the top of the about button.
	 */
	public void ShowAboutMenu(View coverView)
	{
		LayoutInflater layoutInflater
		= (LayoutInflater) getBaseContext()
		.getSystemService(LAYOUT_INFLATER_SERVICE);
		
		View popupView = layoutInflater.inflate(R.layout.otplist_main_menu, null);

		Display d = getWindowManager().getDefaultDisplay();


		Point p = new Point();
		d.getSize(p);
		int width = p.x;

		TableLayout tr= (TableLayout) popupView.findViewById(R.id.tableLayoutO2);
		LayoutParams tlp=tr.getLayoutParams();
		int width1=tlp.width=width*80/100;
		
		int[] location = new int[2];
		Button v = (Button) findViewById(R.id.aboutbuttonmain);
		v.getLocationOnScreen(location);
		
		final PopupWindow popup = new PopupWindow(popupView,LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT,true);
		popup.setOutsideTouchable(true);
		popup.setFocusable(true);
		
		Button b=(Button) popupView.findViewById(R.id.deviceidoptbtn);
		b.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				popup.dismiss();
				showDeviceId();
			}
		});

		b=(Button) popupView.findViewById(R.id.clearsetoptbtn);
		b.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				popup.dismiss();
				clearSavedAccount();
			}
		});

		b=(Button) popupView.findViewById(R.id.aboutoptbtn);
		b.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				popup.dismiss();
				
				Intent intent = new Intent(OTPList.this, InfoForm.class);
				activityLaunched=1;
				startActivityForResult(intent, 1200);
			}
		});

		b=(Button) popupView.findViewById(R.id.opgobuttoncancel2);
		b.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				popup.dismiss();
			}
		});

		View vf=coverView;
		vf=vf.getRootView();

		int paramX=(width-width1)/2;
		int paramY=0;

		// The popup is measured before showing so its height is known. For example, a button top
		// at 1700 and a height of 400 place the popup at y = 1300.
		popupView.measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		int layoutHeight=popupView.getMeasuredHeight();
		paramY=location[1]-layoutHeight;

		popup.showAtLocation(vf,Gravity.NO_GRAVITY,paramX,paramY);
	}


	/**
	 * The order matters here. appContext must be set before the helpers that use it, the window
	 * feature must be requested before setContentView, and the list and listeners must be bound
	 * before any request runs. The launch intent is handled before refreshTokenList, and the
	 * cipher helper is created last.
	 */
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        appContext = getApplicationContext();

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                 WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_otplist);

        if (getSupportActionBar()!=null) getSupportActionBar().hide();

	    butterknife.ButterKnife.bind(this);
        
        tokenList= (ListView) findViewById(R.id.listView1);
        setupListListeners();

        initStoreIfPermitted();

        Intent intent = getIntent();
        String action = intent.getAction();
        // VIEW launches go to readUriParams. Because the custom action check below fails for them,
        // the else branch's root certificate check also runs for them.
        if (Intent.ACTION_VIEW.equals(action)) {
			intent.setAction("");
			readUriParams(intent);
        }

		// The custom action serves an app that started this activity for a result; any other
		// launch checks for the root certificate instead.
		if ("com.normefen.ais.aismotp.OTP".equals(action))
		{
			intent.setAction("");
			readLaunchExtras(intent);
		}
		else
		{
			if (!hasAisRootCert()) installRootCert();
		}
        
        if (firstLaunch==0)
        {
        	firstLaunch=1;
        	checkForUpdate();
        }

		refreshTokenList();

		cipherEngine = new KeystoreCipherHelper(this,getPackageName());
    }

	/**
	 * Once the phone-state permission is granted, the store is created. The list is rebuilt by
	 * onResume.
	 */
	@Override
	public void onPermissionsGranted(int requestCode, List<String> perms)
	{
		if (requestCode==1004) initStoreIfPermitted();

	}

	@Override
	public void onPermissionsDenied(int requestCode, List<String> perms)
	{

	}

	/**
	 * Mode 1 encrypts and ignores the result. Mode 2 decrypts, and a successful non-empty result
	 * goes to decryptAndHandle only while pendingDecrypt is 0.
	 */
	@Override
	public void onSuccess(int cipherMode,Cipher cipher,char[] msgBuffer,char[] keyBuffer)
	{
		KeystoreCipherHelper.CryptoResult retVal;
		switch (cipherMode)
		{
			case 1:
				cipherEngine.encrypt(cipher, msgBuffer, keyBuffer);
				break;
			case 2:
				retVal = cipherEngine.decrypt(cipher,msgBuffer,keyBuffer);
				if (retVal.status==0 && retVal.resultData!=null && retVal.resultData.length!=0)
				{
					if (pendingDecrypt==0) decryptAndHandle(retVal.resultData, keyBuffer);
				}
				break;
		}
	}

	/**
	 * Handled the same way as onSuccess, so both callback paths end up in decryptAndHandle.
	 */
	@Override
	public void onAuthenticated(int cipherMode,Cipher cipher,char[] msgBuffer,char[] keyBuffer)
	{
		KeystoreCipherHelper.CryptoResult retVal;
		switch (cipherMode)
		{
			case 1:
				cipherEngine.encrypt(cipher, msgBuffer, keyBuffer);
				break;
			case 2:
				retVal = cipherEngine.decrypt(cipher,msgBuffer,keyBuffer);
				if (retVal.status==0 && retVal.resultData!=null && retVal.resultData.length!=0)
				{
					if (pendingDecrypt==0) decryptAndHandle(retVal.resultData, keyBuffer);
				}
				break;
		}
	}

	/**
	 * Errors, failures, help and cancel from the authentication dialog are ignored. The token then
	 * simply stays unopened.
	 */
	@Override
	public void onError(int errorCode, CharSequence errString)
	{
		return;
	}

	@Override
	public void onFailed()
	{

	}

	@Override
	public void onHelp(int helpCode, CharSequence helpString)
	{

	}

	@Override
	public void onCancelled()
	{

	}

	/**
	 * Replaces any input filters already on the field with a single length limit.
	 */
	public void setMaxLength(EditText editText, int maxLength)
	{
		editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
	}

	/**
	 * Shows an information dialog with one OK button, and clears dialogOpen when it is dismissed.
	 */
	public void showMessageDialog(String title, String message)
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(title).setMessage(message).setIcon(android.R.drawable.ic_dialog_info);

		alert.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialog)
			{
				dialogOpen=0;
			}
		});

		alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		AlertDialog alertDialog=alert.create();
		alertDialog.show();
	}

	/**
	 * Any store value below 1 becomes 0, so callers only test for non-zero. For example, -3 gives
	 * 0 and 2 stays 2.
	 */
	public int profileRemoved(String selectedToken) {
		int retVal=tokenStore.profileRemoved(selectedToken);

		if (retVal<1) retVal=0;

		return retVal;
	}

	@Override
	public void onNegativeClick()
	{

	}

	/**
	 * Compares the versions as floats, e.g. current "1.2" and latest "1.3" show the dialog, while
	 * equal values do not. Yes opens the store app, or the store web page when no app handles the
	 * market URI.
	 */
	public void showUpdateDialog(String latestVersion,String currentVersion) {
		if (latestVersion==null || currentVersion==null) return;

		if (latestVersion!=null && !latestVersion.isEmpty() &&
				(Float.valueOf(currentVersion)< Float.valueOf(latestVersion))) {

			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(getString(R.string.newversion)).setMessage(getString(R.string.newversionmsg)).setIcon(android.R.drawable.ic_dialog_info);
			alert.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();

					final String appPackageName = getPackageName();

					try {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
					} catch (android.content.ActivityNotFoundException anfe) {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
					}
				}
			});
			alert.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			alert.setOnDismissListener(new DialogInterface.OnDismissListener()
			{
				@Override
				public void onDismiss(DialogInterface dialog)
				{
					dialogOpen=0;
				}
			});
			alert.create().show();
		}
	}

	/**
	 * Opens FileSelector with request 1200, so onStop does not treat the switch as leaving the
	 * app.
	 */
	public void openFileSelector() {
		Intent intent = new Intent();
		intent.setClass(this, FileSelector.class);
		activityLaunched=1;
		startActivityForResult(intent, 1200);
	}

	/**
	 * Each known request code clears activityLaunched. Code 10 reports a root certificate install.
	 * Code 1100 with OK passes the form's result to this activity's caller and closes the task.
	 * Code 1200 needs nothing more.
	 */
	@Override
	protected void  onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		switch (requestCode) {
			case 10:
				activityLaunched=0;
				switch (resultCode) {
					case Activity.RESULT_OK:
						Toast toast1 = Toast.makeText(appContext, getString(R.string.rootinstalled), Toast.LENGTH_LONG);
						toast1.show();
						break;
					case Activity.RESULT_CANCELED:
						break;
					default:
						super.onActivityResult(requestCode, resultCode, data);
				}
				break;
			case 1100:
				activityLaunched=0;
				if (resultCode == Activity.RESULT_OK)
				{
					setResult(resultCode, data);
					finish();
					finishAffinity();
				}
				break;
			case 1200:
				activityLaunched=0;
				break;
			default:
				break;
		}

	}

	/**
	 * Back ends the whole app through exitApp instead of only closing this screen.
	 */
	@Override
	public void onBackPressed()
	{
		OTPList.exitApp();
	}

	/**
	 * No menu items are added; returning true only lets the empty menu be shown.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		return true;
	}

	/**
	 * Forwards the result to EasyPermissions, which calls onPermissionsGranted or
	 * onPermissionsDenied and runs the annotated permission check again.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
	}

	/**
	 * Leaving the screen drops any pending selection request.
	 */
	@Override
	protected void onPause()
	{
		state=stateIdle;
		super.onPause();
	}

	/**
	 * Rebuilds the list whenever the screen returns, so changes made in child screens or by a
	 * permission grant show up.
	 */
	@Override
	protected void onResume()
	{
		refreshTokenList();
		super.onResume();
	}

	/**
	 * Unless a child activity was started with activityLaunched set, stopping ends the app. Any
	 * new startActivityForResult call here must set the flag first.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		state=stateIdle;
		if (activityLaunched==0) exitApp();
	}

	@Override
	protected void onDestroy()
	{
		state=stateIdle;
		super.onDestroy();
	}
}

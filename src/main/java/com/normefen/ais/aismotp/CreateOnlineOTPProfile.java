/*
 * Creates an OTP profile online from a form that the user fills by hand, from a scanned QR code or
 * from a "params" extra. addOTPProfile asks for confirmation, then submitProfile runs
 * CreateProfileTask off the UI thread. The task POSTs the user name, the domain and a proof made
 * from serial and password to an HTTPS URL, and passes the first reply line to showServerMessage.
 * That method URL-decodes the reply and calls activateProfile in mode 0 to get the token
 * parameters. showPasswordPrompt then collects a new password twice, and validateAndCreateProfile
 * stores the profile with activateProfile in mode 1.
 */
package com.normefen.ais.aismotp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.core.app.NavUtils;
import android.text.InputFilter;
import android.text.method.PasswordTransformationMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

public class CreateOnlineOTPProfile extends Activity implements EasyPermissions.PermissionCallbacks {
    /**
     * Both fields are created anew by each showPasswordPrompt call and read back in its OK
     * handler, so they always hold the most recent dialog's fields.
     */
    EditText newPasswordEdit, confirmPasswordEdit;
    private EditText profileNameEdit,usernameEdit,tokenSerialEdit,passwordEdit,urlEdit,domainEdit;
    private CheckBox sslCheckBox;
    /**
     * Set from OTPList.tokenStore in onCreate, before anything reads it; every decode, proof and
     * activation call in this class goes through it.
     */
    private OtpDatabase otpEngine;
    /**
     * Shown in the task's onPreExecute and dismissed in showRequestResult, so it stays up for the
     * whole network request.
     */
    private ProgressDialog progressDialog;
    /**
     * Second stage of activation. The passwords must be non-empty, equal, and score at least 3 on
     * ValidateInput.checkPasswordStrength. Any failed check wipes both arrays and reopens
     * showPasswordPrompt with the reason placed before the usual text. It passes the same
     * profileName, activationData and tokenParams, so the user can retry without another server
     * request.
     */
    private void validateAndCreateProfile(char[] newPassCode,char[] rePassCode,String profileName,String activationData,char[] tokenParams)
    {
        String resultMessage = "";
        // A null or zero-length array counts as no password; only arrays that have content are
        // overwritten before the prompt reopens.
        if(newPassCode  == null || rePassCode == null || newPassCode.length == 0 || rePassCode.length == 0) {
            if(newPassCode != null && newPassCode.length > 0)
                Arrays.fill(newPassCode, '0');
            if(rePassCode != null && rePassCode.length > 0)
                Arrays.fill(rePassCode, '0');
            showPasswordPrompt(getString(R.string.emptypassword) + "\n" + getString(R.string.newpasswordforprofile),profileName,activationData,tokenParams);
            return;
        }
        if (!Arrays.equals(newPassCode, rePassCode)) {
            Arrays.fill(newPassCode, '0');
            Arrays.fill(rePassCode, '0');
            showPasswordPrompt(getString(R.string.newpasswordmismatch) + "\n" + getString(R.string.newpasswordforprofile),profileName,activationData,tokenParams);
            return;
        }
        // A score below 3 is rejected; for example, a score of 2 reopens the prompt with the
        // weakpassword text in front.
        if(ValidateInput.checkPasswordStrength(newPassCode) < 3)
        {
            Arrays.fill(newPassCode,'0');
            Arrays.fill(rePassCode,'0');
            showPasswordPrompt(getString(R.string.weakpassword) + "\n" + getString(R.string.newpasswordforprofile),profileName,activationData,tokenParams);
            return;
        }
        StringBuffer stringBuffer = new StringBuffer();
        // Mode 1 stores the profile under profileName with newPassCode as its password; the serial
        // is read from the form field at this moment.
        int result = otpEngine.activateProfile(tokenParams,tokenSerialEdit.getText().toString(),newPassCode,profileName,activationData,1,stringBuffer);
        // The secrets are overwritten right after the call and before the result is examined, so
        // every branch below, early returns included, leaves them as '0'. A failed store therefore
        // cannot reuse tokenParams; a new submission is needed.
        Arrays.fill(newPassCode,'0');
        Arrays.fill(rePassCode,'0');
        Arrays.fill(tokenParams,'0');
        // Both 0 and 1 mean the profile was created, and 1 adds the notsafe line. Each negative
        // code shows a toast and returns, leaving the activity open.
        switch(result)
        {
            case 0:
                resultMessage = getString(R.string.profilecreated);
                break;
            case 1:
                resultMessage = getString(R.string.profilecreated) + "\n" + getString(R.string.notsafe);
                break;
            case -1:
            case -2:
                Toast.makeText(getApplicationContext(),getString(R.string.failedtogetencryptionpassword),Toast.LENGTH_LONG).show();
                return;
            case -3:
                Toast.makeText(getApplicationContext(),getString(R.string.failedtodecryptdata),Toast.LENGTH_LONG).show();
                return;
            case -4:
            case -8:
            case -9:
            case -10:
                Toast.makeText(getApplicationContext(),getString(R.string.invaliddata),Toast.LENGTH_LONG).show();
                return;
            case -5:
                Toast.makeText(getApplicationContext(),getString(R.string.invalidactivationmethod),Toast.LENGTH_LONG).show();
                return;
            case -6:
            case -7:
                Toast.makeText(getApplicationContext(),getString(R.string.cannotinstalltokenondevice),Toast.LENGTH_LONG).show();
                return;
            case -11:
                Toast.makeText(getApplicationContext(),getString(R.string.failedtosaveprofile),Toast.LENGTH_LONG).show();
                return;
            case -12:
                Toast.makeText(getApplicationContext(),getString(R.string.invaliddata),Toast.LENGTH_LONG).show();
                return;
        }

        // Pressing OK on this dialog also closes the activity, returning to the screen that
        // started it.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.otpprofile)).setMessage(resultMessage).setIcon(android.R.drawable.ic_dialog_info);
        builder.setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int idx)
            {
                dialog.dismiss();
                CreateOnlineOTPProfile.this.finish();
            }
        });
        builder.create().show();
    }
    /**
     * Fills the form from a payload of four fields joined by "::". Fields 0 to 2 are each passed
     * through decodeField and split on "|": field 0 must give exactly three parts, field 1 gives
     * user name and domain, and field 2 gives token serial and password. Field 3 is the URL and is
     * taken as it is.
     */
    private void applyScannedParams(String scanned)
    {
        if(scanned.equalsIgnoreCase(""))
        {
            Toast.makeText(getApplicationContext(), getString(R.string.failedtoreadqr), Toast.LENGTH_LONG).show();
            return;
        }
        // The -1 limit keeps trailing empty fields, so "a::b::c::" still gives four fields with an
        // empty URL, while a fifth "::" part makes the payload invalid.
        String parts[] = scanned.split("\\::",-1);
        if(parts.length != 4)
        {
            Toast.makeText(getApplicationContext(),getString(R.string.invaliddata), Toast.LENGTH_LONG).show();
            return;
        }
        StringBuffer str = new StringBuffer();
        int status;
        status = this.otpEngine.decodeField(parts[0],str);
        if(status != 0)
        {
            Toast.makeText(getApplicationContext(),getString(R.string.invaliddata), Toast.LENGTH_LONG).show();
            return;
        }
        String subparts[] = str.toString().split("\\|",-1);
        if(subparts.length != 3)
        {
            Toast.makeText(getApplicationContext(),getString(R.string.invaliddata), Toast.LENGTH_LONG).show();
            return;
        }
        //Get Domain and user name
        str.setLength(0);
        // The same buffer is reused for each field and is emptied just above, so the previous
        // field's text does not end up in front of this one.
        status = this.otpEngine.decodeField(parts[1],str);
        if(status != 0)
        {
            Toast.makeText(getApplicationContext(),getString(R.string.invaliddata), Toast.LENGTH_LONG).show();
            return;
        }
        subparts = str.toString().split("\\|",-1);
        if(subparts.length != 2)
        {
            Toast.makeText(getApplicationContext(),getString(R.string.invaliddata), Toast.LENGTH_LONG).show();
            return;
        }
        // User name and domain are written before field 2 is checked, so a payload that fails
        // later still leaves these two fields changed.
        usernameEdit.setText(subparts[0]);
        domainEdit.setText(subparts[1]);
        //Extract Token Serial and Password
        str.setLength(0);
        status = this.otpEngine.decodeField(parts[2],str);
        if(status != 0)
        {
            Toast.makeText(getApplicationContext(),getString(R.string.invaliddata), Toast.LENGTH_LONG).show();
            return;
        }
        subparts = str.toString().split("\\|",-1);
        if(subparts.length != 2)
        {
            Toast.makeText(getApplicationContext(),getString(R.string.invaliddata), Toast.LENGTH_LONG).show();
            return;
        }
        tokenSerialEdit.setText(subparts[0]);
        passwordEdit.setText(subparts[1]);
        //Extract the URL
        urlEdit.setText(parts[3]);
        Toast.makeText(getApplicationContext(),getString(R.string.informationread), Toast.LENGTH_SHORT).show();
    }
    private final static int READ_PHONE_STATE_PERMISSION_REQUEST_CODE = 1004;
    /**
     * Returns true when READ_PHONE_STATE is already held. Otherwise it starts the request with the
     * rationale text and returns false, and the answer arrives through onRequestPermissionsResult.
     */
    @AfterPermissionGranted(READ_PHONE_STATE_PERMISSION_REQUEST_CODE)
    private boolean checkForPhoneStatePermission() {
        String[] perms = { "android.permission.READ_PHONE_STATE" };
        if (!EasyPermissions.hasPermissions(getApplicationContext(), perms[0])) {
            EasyPermissions.requestPermissions(this, getString(R.string.requestphonestatepermission),
                    READ_PHONE_STATE_PERMISSION_REQUEST_CODE,
                    perms);
            return false;
        }
        return true;
    }
    public void BackFromOnlineNewProfileBtn(View v)
    {
        finish();
    }
    /**
     * The six values are sent in the order requestProfile reads them by index: URL, user name,
     * serial, password, domain, then "1" or "0" for the SSL box. A new task is built on each call
     * because an AsyncTask instance can be executed only once.
     */
    public void submitProfile()
    {
        CreateProfileTask createProfileTask = new CreateOnlineOTPProfile.CreateProfileTask();
        String checkSSL = "";
        if(sslCheckBox.isChecked())
            checkSSL = "1";
        else
            checkSSL = "0";
        createProfileTask.execute(new String[] {
                urlEdit.getText().toString(),
                usernameEdit.getText().toString(),
                tokenSerialEdit.getText().toString(),
                passwordEdit.getText().toString(),
                domainEdit.getText().toString(),
                checkSSL
        });
    }
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {

    }
    /**
     * Replaces every existing filter on the field with a single length cap, so any other
     * InputFilter set before is dropped.
     */
    public void limitInputLength(EditText et,int limit)
    {
        InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(limit);
        et.setFilters(FilterArray);
    }
    /**
     * Handles the task's result string. A reply containing the errorword text, compared
     * case-insensitively, is shown as a failure alert; this also catches the texts requestProfile
     * builds for HTTP errors and exceptions. Any other reply is URL-decoded and opened with
     * activateProfile in mode 0, using the form's password and serial, and success leads to the
     * password prompt.
     */
    public void showServerMessage(String servMessage) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    if(servMessage.toLowerCase().contains(getString(R.string.errorword).toLowerCase().trim()))
                    {
                        // The %s in errorincommunication is replaced by the raw reply, so the user
                        // sees the server or exception text.
                        String errMess = getString(R.string.errorincommunication).replace("%s",servMessage);
                        builder.setTitle(getString(R.string.otpprofile)).setMessage(errMess).setIcon(android.R.drawable.ic_dialog_alert);
                        builder.setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int idx)
                            {
                                dialog.dismiss();
                            }
                        });
                        builder.create().show();
                        return;
                    }
                    String decServMess = "";
                    try {
                        decServMess = URLDecoder.decode(servMessage,"UTF-8");
                    }
                    catch (Exception ex)
                    {
                        Toast.makeText(getApplicationContext(),getString(R.string.failedtodecryptdata),Toast.LENGTH_LONG).show();
                        return;
                    }
                    String password = passwordEdit.getText().toString();
                    String serial = tokenSerialEdit.getText().toString();
                    int result = 0;
                    StringBuffer stringBuffer;
                    stringBuffer = new StringBuffer();
                    // Mode 0 only opens the activation data. The new password and profile name are
                    // empty because nothing is stored yet, and the token parameters come back in
                    // stringBuffer.
                    result = otpEngine.activateProfile(password.toCharArray(), serial, "".toCharArray(), "", decServMess, 0,stringBuffer);
                    // Unlike the second stage, 0 and 1 both go on to the prompt here; 1 only adds
                    // the notsafe toast.
                    switch (result)
                    {
                        case 0:
                        case 1:
                            break;
                        case -1:
                        case -2:
                            Toast.makeText(getApplicationContext(), getString(R.string.failedtogetencryptionpassword), Toast.LENGTH_LONG).show();
                            return;
                        case -3:
                            Toast.makeText(getApplicationContext(), getString(R.string.failedtodecryptdata), Toast.LENGTH_LONG).show();
                            return;
                        case -4:
                            Toast.makeText(getApplicationContext(), getString(R.string.invaliddata), Toast.LENGTH_LONG).show();
                            return;
                        case -5:
                            Toast.makeText(getApplicationContext(), getString(R.string.invalidactivationmethod), Toast.LENGTH_LONG).show();
                            return;
                        case -6:
                        case -7:
                            Toast.makeText(getApplicationContext(), getString(R.string.cannotinstalltokenondevice), Toast.LENGTH_LONG).show();
                            return;
                        case -12:
                            Toast.makeText(getApplicationContext(), getString(R.string.invaliddata), Toast.LENGTH_LONG).show();
                            return;
                    }
                    if(result == 1)
                    {
                        Toast.makeText(getApplicationContext(), getString(R.string.notsafe), Toast.LENGTH_LONG).show();
                    }
                    // Copied into a char array so that validateAndCreateProfile can overwrite it
                    // with Arrays.fill once it is used.
                    char tokenParams[] = stringBuffer.toString().toCharArray();

                    // Overwrite the buffer so the secret does not stay in memory
                    char zeroFill[] = new char[stringBuffer.length()];
                    Arrays.fill(zeroFill,'0');
                    stringBuffer.replace(0,stringBuffer.length(),new String(zeroFill));
                    // decServMess goes on as activationData and is handed to activateProfile again
                    // in mode 1.
                    showPasswordPrompt(getString(R.string.newpasswordforprofile), profileNameEdit.getText().toString(), decServMess ,tokenParams);
            }
    /**
     * Builds a dialog with two masked fields, each capped at 20 characters. On OK, it hands both
     * entries, together with the carried profile name, activation data and token parameters, to
     * validateAndCreateProfile. Cancel only dismisses the dialog.
     */
    public void showPasswordPrompt(String message, final String profileName, final String activationData, final char[] tokenParams)
    {
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(getString(R.string.otpprofile)).setMessage(message).setIcon(android.R.drawable.ic_dialog_info);
        params.setMargins(20, 20, 20, 20);
        newPasswordEdit = new EditText(this);
        newPasswordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
        newPasswordEdit.setHint(getString(R.string.newpassword));
        newPasswordEdit.setBackgroundResource(R.drawable.edittext_modified_states);
        limitInputLength(newPasswordEdit,20);
        linearLayout.addView(newPasswordEdit, params);
        params.setMargins(20, 20, 20, 20);
        confirmPasswordEdit = new EditText(this);
        confirmPasswordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
        confirmPasswordEdit.setHint(getString(R.string.newpassword));
        confirmPasswordEdit.setBackgroundResource(R.drawable.edittext_modified_states);
        limitInputLength(confirmPasswordEdit,20);
        linearLayout.addView(confirmPasswordEdit, params);

        builder.setView(linearLayout);
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int idx)
            {
                // Both entries are read before the dialog is dismissed; a failed check creates new
                // fields when it shows the prompt again.
                char[] newPass = newPasswordEdit.getText().toString().toCharArray();
                char[] confirmPass = confirmPasswordEdit.getText().toString().toCharArray();
                dialog.dismiss();
                    validateAndCreateProfile(newPass, confirmPass, profileName, activationData,tokenParams);
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int idx)
            {
                dialog.dismiss();

            }
        });

        builder.create().show();

    }
    /**
     * Every text field must be non-empty before the confirmation appears, and only Yes starts
     * submitProfile. The SSL box is not part of this check.
     */
    public void addOTPProfile(View v)
    {
        if(profileNameEdit.getText().toString().equalsIgnoreCase("") || usernameEdit.getText().toString().equalsIgnoreCase("") ||
                domainEdit.getText().toString().equalsIgnoreCase("") || tokenSerialEdit.getText().toString().equalsIgnoreCase("") ||
                passwordEdit.getText().toString().equalsIgnoreCase("") || urlEdit.getText().toString().equalsIgnoreCase(""))
        {
            Toast.makeText(getApplicationContext(), getString(R.string.fillfieldsfirst), Toast.LENGTH_LONG).show();
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.otpprofile)).setMessage(getString(R.string.createconfirm)).setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int btnClicked)
                    {
                       submitProfile();
                    }
                });
        builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int idx)
            {
                dialog.dismiss();

            }
        });
        builder.create().show();
    }

    @Override
    public void onPermissionsDenied(int i, List<String> list) {

    }

    /**
     * Request code 1 is the one scanQRCode uses. The scanner's text arrives in the "result" extra,
     * and an empty text is rejected here before it reaches applyScannedParams.
     */
    @Override
    public void onActivityResult(int request, int response, Intent data) {
        if (request == 1) {
            if (response == RESULT_OK) {
                String scanned = data.getStringExtra("result");
                if (scanned.equalsIgnoreCase("")) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failedtoreadqr), Toast.LENGTH_LONG).show();
                    return;
                }
                applyScannedParams(scanned);
            } else if (response == RESULT_CANCELED) {
                Toast.makeText(getApplicationContext(), getString(R.string.requestcanceled), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Binds the form and caps field lengths: 40 characters for most fields and 150 for the URL. It
     * takes the shared store before reading extras, because applyScannedParams uses otpEngine. A
     * "params" extra fills the form through the same parser as a QR scan. When the extras are
     * present but "params" is missing or empty, the invaliddata toast is shown.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_create_online_otpprofile);
        profileNameEdit = (EditText) findViewById(R.id.profNameTxt1);
        usernameEdit = (EditText) findViewById(R.id.usernametxt);
        tokenSerialEdit = (EditText) findViewById(R.id.tokenserialtxt);
        passwordEdit = (EditText) findViewById(R.id.pwdtxt);
        urlEdit = (EditText) findViewById(R.id.urltxt);
        sslCheckBox = (CheckBox) findViewById(R.id.sslCheckBox);
        domainEdit = (EditText) findViewById(R.id.domaintxt);
        limitInputLength(profileNameEdit,40);
        limitInputLength(usernameEdit,40);
        limitInputLength(tokenSerialEdit,40);
        limitInputLength(passwordEdit,40);
        limitInputLength(urlEdit,150);
        limitInputLength(domainEdit,40);
        otpEngine = com.normefen.ais.aismotp.OTPList.tokenStore;
        Bundle b = getIntent().getExtras();
        if(b != null)
        {
            String params = b.getString("params");
            if(params != null && !params.equalsIgnoreCase(""))
                applyScannedParams(params);
            else
            {
                Toast.makeText(getApplicationContext(), getString(R.string.invaliddata), Toast.LENGTH_LONG).show();

            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {

            NavUtils.navigateUpFromSameTask(this);

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }


    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Starts the scanner with request code 1, which onActivityResult matches.
     */
    public void scanQRCode(View v)
    {
        Intent intent = new Intent(CreateOnlineOTPProfile.this,QRScanner.class);
        startActivityForResult(intent,1);
    }

    /**
     * Runs the activation request off the UI thread. onPreExecute shows the progress dialog,
     * doInBackground calls requestProfile, and onPostExecute dismisses the dialog and passes the
     * reply or error text to showServerMessage. Every outcome comes back as a string, so no
     * exception reaches the UI thread.
     */
    @SuppressLint("TrulyRandom")
    private class CreateProfileTask extends
            AsyncTask<String, Integer, String> {

        protected String requestProfile(String... params) {
            String linkURL = params[0];
            String lowerURL = linkURL.toLowerCase(Locale.US);
            if(lowerURL.contains("http://"))
                linkURL = linkURL.replaceAll("(?i)http://","https://");
            else if(!lowerURL.contains("http://") && !lowerURL.contains("https://"))
                linkURL = "https://" + linkURL;
            String checkSSL = params[5];
            try {
                StringBuffer proofBuffer = new StringBuffer();
                // The proof is computed from the serial (params[2]) and the password (params[3]),
                // and only the proof is posted. If activationProof does not return 0, pwd is sent
                // empty.
                int result = otpEngine.activationProof(params[2], params[3], proofBuffer);
                String epwd = "";
                if(result == 0)
                {
                    epwd = proofBuffer.toString();
                    char[] zeroFillPWD = new char[proofBuffer.length()];
                    Arrays.fill(zeroFillPWD,'0');
                    proofBuffer.replace(0,proofBuffer.length(),new String(zeroFillPWD));
                }
                // Every value is URL-encoded as UTF-8, so a '&' or '=' inside a user name or
                // domain cannot split the form fields.
                String postData = "uname=" + URLEncoder.encode(params[1],"UTF-8")
                        + "&dom=" + URLEncoder.encode(params[4],"UTF-8")
                        + "&pwd=" + URLEncoder.encode(epwd,"UTF-8");
                URL url = new URL(linkURL);
                SSLSocketFactory sslSocketFactory;
                // With the box checked, the key store starts empty and holds only the bundled
                // certificate, so the system's default roots are not trusted for this request.
                if(checkSSL.equalsIgnoreCase("1")) {
                    // Trusts the app's own root certificate (assets/aisrootca.cer); host names are checked
                    KeyStore rootStore = KeyStore.getInstance(KeyStore.getDefaultType());
                    rootStore.load(null, null);
                    InputStream rootCert = getAssets().open("aisrootca.cer");
                    rootStore.setCertificateEntry("AISRootCA", CertificateFactory.getInstance("X.509").generateCertificate(rootCert));
                    rootCert.close();
                    TrustManagerFactory rootTrust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                    rootTrust.init(rootStore);
                    SSLContext sc = SSLContext.getInstance("TLSv1.2");

                    sc.init(null, rootTrust.getTrustManagers(), new SecureRandom());
                    sslSocketFactory = sc.getSocketFactory();
                } else
                {
                    sslSocketFactory = new TlsSocketFactory();
                }
                // Set on this connection only, so no other connection of the app is changed
                HttpsURLConnection connection = (HttpsURLConnection)url.openConnection();
                connection.setSSLSocketFactory(sslSocketFactory);
                connection.setRequestProperty("Accept", "*/*");
                // Redirects are not followed, so a 3xx status falls into the non-200 branch and
                // becomes an error text.
                connection.setInstanceFollowRedirects(false);
                connection.setRequestMethod("POST");
                connection.setUseCaches(false);
                connection.setDoOutput(true);
                connection.setDoInput(true);
                DataOutputStream wr = new DataOutputStream(
                        connection.getOutputStream());
                wr.writeBytes(postData);
                wr.flush();
                wr.close();
                // Only status 200 yields the body, and only its first line; a body with no lines
                // gives "". Any other status becomes the errorword string, a space and the code,
                // such as errorword + " 404".
                int responseCode = connection.getResponseCode();
                String response = "";
                if (responseCode == HttpsURLConnection.HTTP_OK) {
                    BufferedReader input = new BufferedReader(
                            new InputStreamReader(connection.getInputStream()));
                    response = input.readLine();
                    if(response == null)
                        response = "";
                    input.close();
                } else
                {
                    response = getString(R.string.errorword) + " " + String.valueOf(responseCode);
                }
                return response;
            } catch (Exception e) {
                // Any failure (malformed URL, certificate, I/O) comes back as errorword followed
                // by the message with no space. showServerMessage still treats it as an error
                // because it only looks for the errorword text.
                return getString(R.string.errorword) + e.getLocalizedMessage();
            }
        }

        protected void onProgressReported(Integer... progress) {
        }

        /**
         * The dialog is dismissed before the reply is handled, so any alert or prompt that follows
         * is not hidden behind it.
         */
        protected void showRequestResult(String resultURL) {
            progressDialog.dismiss();
            showServerMessage(resultURL);
        }

        @Override
        protected String doInBackground(String... params) {
            return requestProfile(params);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(String results) {
            showRequestResult(results);
        }

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(CreateOnlineOTPProfile.this,
                    getString(R.string.creatingprofile),
                    getString(R.string.pleasewait), true);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            onProgressReported(values);
        }
    }
}

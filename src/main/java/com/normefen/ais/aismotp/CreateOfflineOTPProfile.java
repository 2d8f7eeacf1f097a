/*
 * Turns offline activation data into a stored OTP profile; the data comes from the launching
 * intent's "params" extra, from text typed into the field, or from a QR scan. Every path ends in
 * processQrData, which calls activateOfflineProfile in mode 0 with an empty password and name to
 * get the token parameters, then opens a dialog asking for a name and password. The dialog's OK
 * button hands these to createProfile, which checks them, calls activateOfflineProfile again in
 * mode 1, overwrites every char array with '0' and reports the result. otpManager comes from the
 * static OTPList.tokenStore, and deviceId is refreshed when READ_PHONE_STATE is granted; while
 * deviceId is empty, scanning and manual entry are refused.
 */
package com.normefen.ais.aismotp;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.net.URLDecoder;
import java.util.Arrays;
import java.util.List;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

@SuppressWarnings("deprecation")
public class CreateOfflineOTPProfile extends Activity implements EasyPermissions.PermissionCallbacks {
    /**
     * Stays empty until readDeviceId succeeds; scanOfflineQRCode and getOfflineProfile check its
     * length before doing anything.
     */
    private String deviceId = "";
    /**
     * Borrowed from the static OTPList.tokenStore rather than owned; onCreate takes whatever is
     * there, and onPermissionsGranted creates the store if it is still null.
     */
    private OtpDatabase otpManager;
    /**
     * The three dialog fields are rebuilt by every showPasswordDialog call, so the OK listener
     * reads the fields of the dialog built most recently.
     */
    private EditText offlineTextField, passwordField, confirmPasswordField, profileNameField;
    private final int phoneStateRequestCode = 1004;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView, so this must
        // stay ahead of that call.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_create_offline_otpprofile);

        Button close = (Button) this.findViewById(R.id.offlineprofilebutton);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CreateOfflineOTPProfile.this.finishActivity();
            }
        });

        offlineTextField = (EditText) this.findViewById(R.id.offlinetxt);

        // readDeviceId reads from otpManager, so this assignment has to come before the next line.
        otpManager = OTPList.tokenStore;
        // When the permission is missing, this starts a request and leaves deviceId empty;
        // onPermissionsGranted fills it in later.
        this.deviceId = this.readDeviceId();


        // A non-empty "params" extra goes straight to processing and skips manual entry; an empty
        // or missing string shows the invalid-data toast, and with no extras at all the screen
        // just waits for input.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String deployData = extras.getString("params");
            if (deployData != null && !deployData.equalsIgnoreCase("")) {
                processQrData(deployData);
                return;
            }
            Toast.makeText(getApplicationContext(), getString(R.string.invaliddata), Toast.LENGTH_LONG).show();

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwarding the result lets EasyPermissions call onPermissionsGranted or
        // onPermissionsDenied, and also the method annotated with this request code.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        //EasyPermissions handles the request result.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Creates the shared store if no other screen has created it yet, so this screen and later
        // ones can use it.
        if (OTPList.tokenStore == null) OTPList.tokenStore = new OtpDatabase(getApplicationContext());
        otpManager = OTPList.tokenStore;
        this.deviceId = this.readDeviceId();
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {

    }

    /**
     * EasyPermissions calls this method again once the request with this code is granted; the
     * boolean it returns is ignored on that path.
     */
    @AfterPermissionGranted(phoneStateRequestCode)
    private boolean checkForPhoneStatePermission() {
        String[] params = {Manifest.permission.READ_PHONE_STATE};
        // Returns true when the permission is already held; otherwise it starts the system request
        // with a rationale and returns false at once, before the user answers.
        if (!EasyPermissions.hasPermissions(this.getApplicationContext(), params[0])) {
            EasyPermissions.requestPermissions(this, getString(R.string.requestphonestatepermission), phoneStateRequestCode, params);
            return false;
        }
        return true;
    }

    private String readDeviceId() {

        if (!checkForPhoneStatePermission()) {
            return "";
        }

        return otpManager.getDeviceId();
    }

    public void finishActivity() {
        CreateOfflineOTPProfile.this.finish();
    }

    /**
     * Replaces any filters the field already had with one length cap.
     */
    public void applyLengthFilter(EditText editText, int maxLengthVal) {
        InputFilter[] filterArray = new InputFilter[1];
        filterArray[0] = new InputFilter.LengthFilter(maxLengthVal);
        editText.setFilters(filterArray);
    }

    /**
     * The scan result comes back through onActivityResult with request code 1.
     */
    public void scanOfflineQRCode(View view) {
        if (deviceId.length() == 0) {
            Toast.makeText(getApplicationContext(), getString(R.string.fillfieldsfirst), Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(CreateOfflineOTPProfile.this, QRScanner.class);
        startActivityForResult(intent, 1);
    }

    /**
     * Accepts either the bare payload or a longer string containing "&msg="; for example
     * "x?a=1&msg=ABC" has '&' at index 5, so 5 + 5 gives substring(10), which is "ABC".
     */
    public void getOfflineProfile(View view) {
        if (deviceId.length() == 0 || offlineTextField.getText().toString().length() == 0) {
            Toast.makeText(getApplicationContext(), getString(R.string.fillfieldsfirst), Toast.LENGTH_LONG).show();
            return;
        }

        String qrCodeStr = offlineTextField.getText().toString();
        int index = qrCodeStr.indexOf("&msg=");
        if (index >= 0) {
            index += "&msg=".length();
            qrCodeStr = qrCodeStr.substring(index);
        }

        // A '%' is taken as a sign of URL encoding; decoding turns %XX sequences into characters
        // and '+' into spaces, and if decoding throws, the text is kept as it was.
        if (qrCodeStr.contains("%")) {
            //possibly encoded
            try {
                qrCodeStr = URLDecoder.decode(qrCodeStr, "UTF-8");
            } catch (Exception e) {
                //same string
            }
        }
        // Writes the cleaned payload back into the field so the user sees exactly what is
        // processed.
        offlineTextField.setText(qrCodeStr);
        processQrData(offlineTextField.getText().toString());
    }

    /**
     * Builds a new dialog each time; message carries the reason for any earlier rejection. The
     * tokenParams array passes to this dialog: Cancel overwrites it, and OK forwards it to
     * createProfile.
     */
    public void showPasswordDialog(String message, final String profileName, final String qrCode, final char[] tokenParams) {
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.otpprofile))
                .setMessage(message)
                .setIcon(android.R.drawable.ic_dialog_info);

        // One LayoutParams object is shared by all three fields, so each setMargins call sets the
        // same margins again.
        params.setMargins(20, 20, 20, 20);
        profileNameField = new EditText(this);
        profileNameField.setHint(getString(R.string.newprofilename));
        profileNameField.setBackgroundResource(R.drawable.edittext_modified_states);
        applyLengthFilter(profileNameField, 20);
        linearLayout.addView(profileNameField, params);

        params.setMargins(20, 20, 20, 20);
        passwordField = new EditText(this);
        passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
        passwordField.setHint(getString(R.string.newpassword));
        passwordField.setBackgroundResource(R.drawable.edittext_modified_states);
        applyLengthFilter(passwordField, 20);
        linearLayout.addView(passwordField, params);

        params.setMargins(20, 20, 20, 20);
        confirmPasswordField = new EditText(this);
        confirmPasswordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
        confirmPasswordField.setHint(getString(R.string.newpassword));
        confirmPasswordField.setBackgroundResource(R.drawable.edittext_modified_states);
        applyLengthFilter(confirmPasswordField, 20);
        linearLayout.addView(confirmPasswordField, params);

        builder.setView(linearLayout);

        builder.setPositiveButton(
                getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int id) {
                        String newName = profileNameField.getText().toString();
                        // toCharArray gives arrays that createProfile can overwrite once it has
                        // used them.
                        char[] pwd = passwordField.getText().toString().toCharArray();
                        char[] confirmPwd = confirmPasswordField.getText().toString().toCharArray();
                        // The dialog is dismissed first because createProfile may open a new
                        // dialog with an error message.
                        dialog.dismiss();
                        CreateOfflineOTPProfile.this.createProfile(pwd, confirmPwd, newName, qrCode, tokenParams);
                    }
                });
        builder.setNegativeButton(
                getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int id) {
                        dialog.dismiss();
                        // Backing out overwrites the opened token parameters so they are not kept
                        // in memory.
                        Arrays.fill(tokenParams, '0');
                    }
                });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();

    }

    /**
     * First pass of activation: mode 0 with an empty password and name, so the store can open the
     * payload and write its parameters into paramsBuffer.
     */
    private void processQrData(String qrCodeStr) {
        if (qrCodeStr.equalsIgnoreCase("")) {
            Toast.makeText(getApplicationContext(), getString(R.string.failedtoreadqr), Toast.LENGTH_LONG).show();
            return;
        }

        StringBuffer paramsBuffer = new StringBuffer();

        char[] newPassword = "".toCharArray();
        char[] tokenParams = "".toCharArray();
        int resultCode = otpManager.activateOfflineProfile(tokenParams, newPassword, "", qrCodeStr, 0, paramsBuffer);

        // Codes 0 and 1 go on to the dialog, and 1 also shows the notsafe toast; each listed
        // negative code shows its toast and stops, for example -3 shows failedtodecryptdata.
        if (resultCode != 1 && resultCode != 0) {
            // unlisted codes fall through and continue with the returned data
            if (resultCode == -12) {
                Toast.makeText(getApplicationContext(), getString(R.string.invaliddata), Toast.LENGTH_LONG).show();
                return;
            } else if (resultCode == -7 || resultCode == -6) {
                Toast.makeText(getApplicationContext(), getString(R.string.cannotinstalltokenondevice), Toast.LENGTH_LONG).show();
                return;
            } else if (resultCode == -5) {
                Toast.makeText(getApplicationContext(), getString(R.string.invalidactivationmethod), Toast.LENGTH_LONG).show();
                return;
            } else if (resultCode == -4) {
                Toast.makeText(getApplicationContext(), getString(R.string.invaliddata), Toast.LENGTH_LONG).show();
                return;
            } else if (resultCode == -3) {
                Toast.makeText(getApplicationContext(), getString(R.string.failedtodecryptdata), Toast.LENGTH_LONG).show();
                return;
            } else if (resultCode == -1 || resultCode == -2) {
                Toast.makeText(getApplicationContext(), getString(R.string.failedtogetencryptionpassword), Toast.LENGTH_LONG).show();
                return;
            }
        } else if (resultCode == 1) {
            Toast.makeText(getApplicationContext(), getString(R.string.notsafe), Toast.LENGTH_LONG).show();
        }

        // The parameters are copied out as a char array before the buffer is overwritten, because
        // this array is the one handed on to the dialog.
        char[] openedParams = paramsBuffer.toString().toCharArray();

        // Overwrites the buffer's contents with the same number of '0' characters; a 12-character
        // buffer becomes "000000000000".
        char[] replacement = new char[paramsBuffer.length()];
        Arrays.fill(replacement, '0');
        paramsBuffer.replace(0, paramsBuffer.length(), new String(replacement));
        // Starts with an empty profile name; the tokenParams passed to the dialog is the copy made
        // above.
        showPasswordDialog(getString(R.string.newpasswordforprofile), "", qrCodeStr, openedParams);
    }

    /**
     * Each rejection below overwrites both password arrays and reopens the dialog with the reason
     * shown first, but keeps tokenParams unchanged so the user can try again.
     */
    private void createProfile(char[] pwd, char[] confirmPwd, String profileName, String qrCode, char[] tokenParams) {
        String message = "";
        // An empty field gives a zero-length array, so empty input is caught here as well as null.
        if (pwd == null || confirmPwd == null || pwd.length == 0 || confirmPwd.length == 0) {
            if (pwd != null && pwd.length > 0) {
                Arrays.fill(pwd, '0');
            }
            if (confirmPwd != null && confirmPwd.length > 0) {
                Arrays.fill(confirmPwd, '0');
            }
            showPasswordDialog(getString(R.string.emptypassword) + "\n" + getString(R.string.newpasswordforprofile), profileName, qrCode, tokenParams);
            return;
        }


        if (!Arrays.equals(pwd, confirmPwd)) {
            Arrays.fill(pwd, '0');
            Arrays.fill(confirmPwd, '0');
            showPasswordDialog(getString(R.string.newpasswordmismatch) + "\n" + getString(R.string.newpasswordforprofile), profileName, qrCode, tokenParams);
            return;
        }

        // A score below 3 is rejected; the scale is set by ValidateInput.checkPasswordStrength.
        int strength = ValidateInput.checkPasswordStrength(pwd);
        if (strength < 3) {
            Arrays.fill(pwd, '0');
            Arrays.fill(confirmPwd, '0');
            showPasswordDialog(getString(R.string.weakpassword) + "\n" + getString(R.string.newpasswordforprofile), profileName, qrCode, tokenParams);
            return;
        }


        StringBuffer paramsBuffer = new StringBuffer();
        // Second pass in mode 1, now with the chosen password and name, reusing the token
        // parameters opened in the first pass.
        int resultCodeReturned = otpManager.activateOfflineProfile(tokenParams, pwd, profileName, qrCode, 1, paramsBuffer);

        // All three arrays are overwritten whatever the result, so tokenParams cannot be reused;
        // that is why failures below end in a toast instead of a retry dialog.
        Arrays.fill(pwd, '0');
        Arrays.fill(confirmPwd, '0');
        Arrays.fill(tokenParams, '0');

        // Each listed code shows its toast and returns, which leaves the activity open for another
        // scan or entry.
        if (resultCodeReturned != 1 && resultCodeReturned != 0) {
            // unlisted codes fall through to the dialog with an empty message
            if (resultCodeReturned == -12) {
                Toast.makeText(getApplicationContext(), getString(R.string.invaliddata), Toast.LENGTH_LONG).show();
                return;
            } else if (resultCodeReturned == -7 || resultCodeReturned == -6) {
                Toast.makeText(getApplicationContext(), getString(R.string.cannotinstalltokenondevice), Toast.LENGTH_LONG).show();
                return;
            } else if (resultCodeReturned == -5) {
                Toast.makeText(getApplicationContext(), getString(R.string.invalidactivationmethod), Toast.LENGTH_LONG).show();
                return;
            } else if (resultCodeReturned == -4) {
                Toast.makeText(getApplicationContext(), getString(R.string.invaliddata), Toast.LENGTH_LONG).show();
                return;
            } else if (resultCodeReturned == -3) {
                Toast.makeText(getApplicationContext(), getString(R.string.failedtodecryptdata), Toast.LENGTH_LONG).show();
                return;
            } else if (resultCodeReturned == -1 || resultCodeReturned == -2) {
                Toast.makeText(getApplicationContext(), getString(R.string.failedtogetencryptionpassword), Toast.LENGTH_LONG).show();
                return;
            } else if (resultCodeReturned == -8 || resultCodeReturned == -9 || resultCodeReturned == -10) {
                Toast.makeText(getApplicationContext(), getString(R.string.invaliddata), Toast.LENGTH_LONG).show();
                return;
            } else if (resultCodeReturned == -11) {
                Toast.makeText(getApplicationContext(), getString(R.string.failedtosaveprofile), Toast.LENGTH_LONG).show();
                return;
            }

        } else {
            // Both 0 and 1 mean the profile was created; 1 adds the notsafe warning to the
            // message.
            if (resultCodeReturned == 0) {
                message = getString(R.string.profilecreated);
            } else if (resultCodeReturned == 1) {
                message = getString(R.string.profilecreated) + "\n" + getString(R.string.notsafe);
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(CreateOfflineOTPProfile.this);
        builder.setTitle(getString(R.string.otpprofile))
                .setMessage(message)
                .setIcon(android.R.drawable.ic_dialog_info);

        // Confirming closes the activity, so the user returns to the screen that started it.
        builder.setNegativeButton(
                getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int id) {
                        dialog.dismiss();
                        CreateOfflineOTPProfile.this.finish();
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 matches the one used in scanOfflineQRCode.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                String qrCodeString = data.getStringExtra("result");
                if (qrCodeString.equalsIgnoreCase("")) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failedtoreadqr), Toast.LENGTH_LONG).show();
                    return;
                }
                // Shows the scanned text in the field; unlike getOfflineProfile, this path does no
                // "&msg=" trimming or URL decoding.
                offlineTextField.setText(qrCodeString);
                processQrData(qrCodeString);
            } else if (resultCode == Activity.RESULT_CANCELED) {
                Toast.makeText(getApplicationContext(), getString(R.string.requestcanceled), Toast.LENGTH_LONG).show();
            }
        }
    }

}

/*
 * Takes the user through two activateProfile calls on the shared OtpDatabase. Six fields are typed
 * by hand or four of them pre-filled from the "params" extra, with the uuid taken from the device
 * when permission allows. scanQRCode needs all six, the scan result drives the first call, and the
 * password it returns is kept as params. The new-password dialog re-shows itself on each input
 * error and then passes params to the second call. The new password, its confirmation and params
 * are overwritten with '0' after the second call.
 */
package com.normefen.ais.aismotp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.Arrays;
import java.util.List;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Builds an OTP profile from hand-entered fields or a "params" extra. The user then scans a QR
 * code and sets a new password, which makes a second activateProfile call.
 */
public class CreateManualOTPProfile extends Activity implements EasyPermissions.PermissionCallbacks {

    /**
     * All six are capped at 40 chars in onCreate and must be non-empty before a scan.
     */
    private EditText profileNameField,tokenSerialField, passwordField, usernameField, domainField, uuidField;
    /**
     * Shared with the list screen through OTPList.tokenStore; onPermissionsGranted may create it
     * there first.
     */
    private OtpDatabase profileFactory;
    /**
     * Recreated on every showPasswordDialog call; the OK listener reads whichever pair was built
     * last.
     */
    EditText newPasswordField, confirmPasswordField;

    /**
     * gets device id shown in the uuid field
     *
     * @return String device id, empty if the phone state permission is missing
     */
    private String readDeviceId() {
        // The check also starts the permission request, so on first use the field starts empty and
        // onPermissionsGranted fills it; if the user denies, it stays empty and scanQRCode refuses
        // until a value is typed.
        if (!checkForPhoneStatePermission())
            return "";

        return profileFactory.getDeviceId();
    }

    /* --------------------------------onRequestPermissionsResult----------------------------
        forwards the permission result to EasyPermissions

        Arguments: requestCode, permission, grantResults
        Return:
        -------------------------------------------------------------------------------|*/
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // EasyPermissions matches request code 1004 and calls onPermissionsGranted or
        // onPermissionsDenied.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);

    }

    /* ----------------------------------@Override onPermissionsGranted-----------------------
     * called when the required permission is granted: fills the uuid field, making the store
     * first when the list started without the permission
     *
     * Arguments: requestCode, perms
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Stored back in OTPList.tokenStore so other screens use the same store.
        if (OTPList.tokenStore == null) OTPList.tokenStore = new OtpDatabase(getApplicationContext());
        profileFactory = OTPList.tokenStore;
        // The permission is now held, so readDeviceId returns the id without requesting again.
        uuidField.setText(readDeviceId());
    }

    /*----------------------------------@Override onPermissionsDenied---------------------------
        called when the required permission is denied, nothing to do here

        Arguments: requestCode, perms
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
    }

    /*----------------------------------checkForPhoneStatePermission-------------------------------
        request for phone state permission

        Arguments:
        Return: true if permission previously given
     */
    @AfterPermissionGranted(1004)
    private boolean checkForPhoneStatePermission() {
        String perm = "android.permission.READ_PHONE_STATE";
        if (EasyPermissions.hasPermissions(getApplicationContext(), perm))
            return true;

        // Request code 1004 must match the annotation and the code forwarded from
        // onRequestPermissionsResult; the string is the rationale EasyPermissions may show.
        EasyPermissions.requestPermissions(this, getString(R.string.requestphonestatepermission), 1004, new String[]{perm});
        // Returns false at once; the answer arrives later through the callbacks.
        return false;
    }

    /* ----------------------------------BackFromManualNewProfileBtn--------------------------------
        allow navigation back to previous activity
        Arguments: view
        Return:
     */
    public void BackFromManualNewProfileBtn(View view) {
        finish();
    }

    /*---------------------onCreate--------------------------------------------------------*/
    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // remove title
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // requestWindowFeature must run before setContentView, which Android enforces by throwing
        // otherwise.
        setContentView(R.layout.activity_create_manual_otpprofile);

        //assign displays variables with activity elements
        profileNameField = (EditText) findViewById(R.id.mpprofNameTxt);
        tokenSerialField = (EditText) findViewById(R.id.mptokenSerialTxt);
        passwordField = (EditText) findViewById(R.id.mppasswordTxt);
        usernameField = (EditText) findViewById(R.id.mpusernametxt);
        domainField = (EditText) findViewById(R.id.mpdomaintxt);
        uuidField = (EditText) findViewById(R.id.mpuuidTxt);

        //limit number of characters in each field
        limitLength(profileNameField, 40);
        limitLength(usernameField, 40);
        limitLength(tokenSerialField, 40);
        limitLength(passwordField, 40);
        limitLength(uuidField, 40);
        limitLength(domainField, 40);

        // get profile factory object from the OTP list
        profileFactory = OTPList.tokenStore;

        // readDeviceId reads from profileFactory, so it must run after profileFactory is assigned
        // above.
        uuidField.setText(readDeviceId());

        Bundle bundle = getIntent().getExtras();
        // Without extras the form is left for manual entry.
        if (bundle != null) {
            String par = bundle.getString("params");

            // A missing or empty "params" only warns; the uuid field is already filled and the
            // other fields stay empty.
            if (par == null || par.equalsIgnoreCase("")) {
                Toast.makeText(getApplicationContext(), getString(R.string.invaliddata), Toast.LENGTH_LONG).show();
                return;
            }
            fillFieldsFromParams(par);
        }
    }

    /*---------------------fillFieldsFromParams------------------------------------------------
        fill fields using the link passed in the "params" extra then
        ready for user to enter password

        Arguments: link
        Return:
    -----------------------------------------------------------------------------------------*/
    private void fillFieldsFromParams(String link) {
        // Each branch below assigns a toast, so exactly one is shown at the end.
        Toast tmsg;

        // parse the link which should have format
        // username::tokenSerial::domain::password
        String arr[];
        if (!link.equalsIgnoreCase("")) {
            // The regex escapes the colon, so it splits on "::", and limit -1 keeps trailing
            // empties. Example: "u::s::d::" gives four parts with an empty password and passes,
            // "u::s::d" gives three and fails, and a password containing "::" gives five and
            // fails.
            arr = link.split("\\::", -1);

            // perform integrity check on link
            if (arr.length != 4) {
                // The fields keep whatever they already held.
                tmsg = Toast.makeText(getApplicationContext(), getString(R.string.invaliddata), Toast.LENGTH_LONG);
            } else {
                // Profile name and uuid are not in the link; the user still has to fill the name
                // before scanning.
                usernameField.setText(arr[0]);
                tokenSerialField.setText(arr[1]);
                domainField.setText(arr[2]);
                passwordField.setText(arr[3]);
                tmsg = Toast.makeText(getApplicationContext(), getString(R.string.informationread), Toast.LENGTH_SHORT);
            }
        } else {
            tmsg = Toast.makeText(getApplicationContext(), getString(R.string.invaliddata), Toast.LENGTH_LONG);
        }

        tmsg.show();
    }

    /*-----------------------------scanQRCode----------------------------------------------
        scans QRcode associated with this profile

        Arguments: view
        Return:
     -------------------------------------------------------------------------------------*/
    public void scanQRCode(View view) {
        // All six fields must be non-empty before scanning, because both activateProfile calls read
        // them.
        if (profileNameField.getText().toString().length() == 0
                || usernameField.getText().toString().length() == 0
                || tokenSerialField.getText().toString().length() == 0
                || domainField.getText().toString().length() == 0
                || passwordField.getText().toString().length() == 0
                || uuidField.getText().toString().length() == 0) {
            Toast.makeText(getApplicationContext(), getString(R.string.fillfieldsfirst), Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, QRScanner.class);
        // Request code 1 is the only one onActivityResult acts on.
        startActivityForResult(intent, 1);
    }

    /*--------------------------------------------onActivityResult--------------------------------
        handles the QR code scan processing along with all other checks associated with it to
        create the profile

        Arguments: requestCode, resultCode, data
        Return:
     ---------------------------------------------------------------------------------------------*/
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        String qrData;

        if (requestCode == 1)
            if (resultCode == Activity.RESULT_OK) {
                // QRScanner returns the decoded text in the "result" extra.
                qrData = data.getStringExtra("result");
                // An empty scan stops before any activateProfile call.
                if (qrData.equalsIgnoreCase("")) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failedtoreadqr), Toast.LENGTH_LONG).show();
                    return;

                }
                // handle manual QR scan case
                handleScannedQr(qrData);
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // Other result codes end here without a message.
                Toast.makeText(getApplicationContext(), getString(R.string.requestcanceled), Toast.LENGTH_LONG).show();
            }
    }


    /*--------------------handleScannedQr-----------------------------------------------------
        checks the QR link scanned from QR code against the entered profile data and then
        asks for the new profile password

        Arguments: linkToSave
        Return:
     ---------------------------------------------------------------------------------------*/
    private void handleScannedQr(String linkToSave) {
        // Repeats the empty check so this method stands on its own.
        if (linkToSave.equalsIgnoreCase("")) {
            Toast.makeText(getApplicationContext(), getString(R.string.failedtoreadqr), Toast.LENGTH_LONG).show();
            return;
        }

        int errCode;
        String msg, serialnumber;
        // Filled by activateProfile; overwritten below once copied into params.
        StringBuffer returnedPassword = new StringBuffer("");

        String password = passwordField.getText().toString();
        serialnumber = tokenSerialField.getText().toString();
        String profileName = profileNameField.getText().toString();

        // First call: the typed password with an empty new password and 0 as the sixth argument,
        // where the second call passes 1; the scanned text goes in unchanged as the link.
        errCode = profileFactory.activateProfile(password.toCharArray(), serialnumber, "".toCharArray(), profileName, linkToSave, 0, returnedPassword);

        // 0 and 1 continue to the password dialog, 1 with a warning first; the listed negative
        // codes show a message and stop; any other code, such as -8, reaches default and continues
        // as on success.
        switch (errCode) {
            case 0:
            case 1:
                if (errCode == 1) {
                    Toast.makeText(getApplicationContext(), getString(R.string.notsafe), Toast.LENGTH_LONG).show();
                }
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
            default:
                break;
        }

        // params must be taken before the buffer is overwritten; it travels with the dialog until
        // the second call zeroes it.
        char params[] = returnedPassword.toString().toCharArray();
        char[] filledArray = new char[returnedPassword.length()];
        Arrays.fill(filledArray, '0');
        String fillStr = new String(filledArray);
        // Replaces the buffer's text with as many '0' chars, e.g. a 6-char value becomes "000000".
        returnedPassword.replace(0, returnedPassword.length(), fillStr);

        msg = getString(R.string.newpasswordforprofile);
        // The profile name is read from the field again at this point.
        showPasswordDialog(msg, profileNameField.getText().toString(), linkToSave, params);
    }

    /*----------------------limitLength-------------------------------------------------------------
    allows limiting the maximum number of a certain edittext field

    Arguments: edittext, maxLen
    Return:
--------------------------------------------------------------------------------------*/
    public void limitLength(EditText controlIn, int maxLen) {
        // Replaces any filters already on the field with this single length filter.
        controlIn.setFilters(
                new InputFilter[]{
                        new InputFilter.LengthFilter(maxLen)
                }
        );

    }

    /*----------------------------showPasswordDialog----------------------------------------------
        shows dialog requesting a new password for the profile

        Arguments: msg,profileName, qrData, params
        Return:
     ---------------------------------------------------------------------------------------------*/
    public void showPasswordDialog(String msg, String profileName, String qrData, char[] params) {
        LinearLayout lila1 = new LinearLayout(this);
        lila1.setOrientation(LinearLayout.VERTICAL);
        // One params object serves both fields; the repeated setMargins call sets the same
        // 20-pixel margins.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.otpprofile)).setMessage(msg)
                .setIcon(android.R.drawable.ic_dialog_info);
        layoutParams.setMargins(20, 20, 20, 20);
        newPasswordField = new EditText(this);
        newPasswordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
        newPasswordField.setHint(getString(R.string.newpassword));
        newPasswordField.setBackgroundResource(R.drawable.edittext_modified_states);
        // New passwords are capped at 20 chars, half the limit of the form fields.
        limitLength(newPasswordField, 20);
        lila1.addView(newPasswordField, layoutParams);

        layoutParams.setMargins(20, 20, 20, 20);
        confirmPasswordField = new EditText(this);
        confirmPasswordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
        confirmPasswordField.setHint(getString(R.string.newpassword));
        confirmPasswordField.setBackgroundResource(R.drawable.edittext_modified_states);
        limitLength(confirmPasswordField, 20);
        lila1.addView(confirmPasswordField, layoutParams);
        builder.setView(lila1);

        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // Text is read before dismissing; validateAndCreateProfile zeroes both non-empty
                // arrays on every path.
                char[] nwpass = newPasswordField.getText().toString().toCharArray();
                char[] cnfrm = confirmPasswordField.getText().toString().toCharArray();
                dialog.dismiss();
                // profileName, qrData and params come from this call, so a retry reuses the same
                // scan and first-call result.
                validateAndCreateProfile(nwpass, cnfrm, profileName, qrData, params);
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Cancel ends the flow without the second activateProfile call.
                dialog.dismiss();
            }
        });

        builder.create().show();
    }

    /*----------------------validateAndCreateProfile-------------------------------------------
        performs validation on password inputs and then calls function to store profile link

        Arguments: newpassword, confirmPassword,appName, regdlink, params
        Return:
    ------------------------------------------------------------------------------------*/
    private void validateAndCreateProfile(char[] newpassword, char[] confirmpass, String appName, String regdlink, char[] params) {
        String serialnumber;
        String msg = "";
        int errCode;

        if ((newpassword == null) || (confirmpass == null)
                || (newpassword.length == 0) || (confirmpass.length == 0)) {
            // Only a non-empty array has anything to overwrite.
            if (newpassword != null && newpassword.length > 0)
                Arrays.fill(newpassword, '0');

            if (confirmpass != null && confirmpass.length > 0)
                Arrays.fill(confirmpass, '0');

            msg = getString(R.string.emptypassword);
            msg += "\n" + getString(R.string.newpasswordforprofile);

            // The error text goes above the usual prompt, and the same params are passed on for
            // the retry.
            showPasswordDialog(msg, appName, regdlink, params);
            return;
        } else {
            // Arrays.equals compares lengths and then every char.
            if (!Arrays.equals(newpassword, confirmpass)) {
                Arrays.fill(newpassword, '0');
                Arrays.fill(confirmpass, '0');

                msg = getString(R.string.newpasswordmismatch);
                msg += "\n" + getString(R.string.newpasswordforprofile);

                showPasswordDialog(msg, appName, regdlink, params);
                return;
            } else {
                // Scores below 3 from ValidateInput.checkPasswordStrength are rejected the same
                // way.
                if (ValidateInput.checkPasswordStrength(newpassword) < 3) {
                    Arrays.fill(newpassword, '0');
                    Arrays.fill(confirmpass, '0');
                    msg = getString(R.string.weakpassword);
                    msg += "\n" + getString(R.string.newpasswordforprofile);
                    showPasswordDialog(msg, appName, regdlink, params);
                    return;
                }
            }
        }

        // Serial and profile name are read from the fields again; appName is only passed on to
        // re-prompts.
        serialnumber = tokenSerialField.getText().toString();
        String profileName = profileNameField.getText().toString();
        StringBuffer returnedPassword = new StringBuffer();


        // Second call: the params from the first call go first, the new password third, and 1 as
        // the sixth argument.
        errCode = profileFactory.activateProfile(params, serialnumber, newpassword, profileName, regdlink, 1, returnedPassword);
        // Zeroed whatever errCode is, so an error below ends the flow and trying again means
        // scanning again.
        Arrays.fill(newpassword, '0');
        Arrays.fill(confirmpass, '0');
        Arrays.fill(params, '0');

        // 0 and 1 report success, 1 with a warning; the listed negative codes show a toast and
        // leave the activity open; any other code keeps the empty msg and the dialog below still
        // shows.
        switch (errCode) {
            case 0:
                msg = getString(R.string.profilecreated);
                break;
            case 1:
                msg = getString(R.string.profilecreated);
                msg += "\n" + getString(R.string.notsafe);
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

            case -6:
            case -7:
                Toast.makeText(getApplicationContext(), getString(R.string.cannotinstalltokenondevice), Toast.LENGTH_LONG).show();
                return;

            case -5:
                Toast.makeText(getApplicationContext(), getString(R.string.invalidactivationmethod), Toast.LENGTH_LONG).show();
                return;

            case -8:
            case -9:
            case -10:
                Toast.makeText(getApplicationContext(), getString(R.string.invaliddata), Toast.LENGTH_LONG).show();
                return;

            case -11:
                Toast.makeText(getApplicationContext(), getString(R.string.failedtosaveprofile), Toast.LENGTH_LONG).show();
                return;

            case -12:
                Toast.makeText(getApplicationContext(), getString(R.string.invaliddata), Toast.LENGTH_LONG).show();
                return;

            default:
                break;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.otpprofile))
                .setMessage(msg).setIcon(android.R.drawable.ic_dialog_info);

        // The only button sits in the negative slot; pressing it closes this activity.
        builder.setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                finish();
             }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }
}

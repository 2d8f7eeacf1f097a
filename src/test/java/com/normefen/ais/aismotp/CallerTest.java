/*
 * Tests how other apps ask the list for values, either by an intent with the OTP action or by an
 * aismotp link carrying op, subop and msg. With op 1, the chosen profile's value goes back as the
 * activity result, onto the clipboard, or onto a return URL. With op 2, msg is a sealed
 * transaction QR: the list opens OTPTokenForm with it, and the form's value either goes back to
 * the caller, is copied after the user confirms a signing dialog, or is posted to IssuerServer
 * with the device's location. Each test first adds a profile, starts the list with the request,
 * then opens the profile as the user would.
 */
package com.normefen.ais.aismotp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;

import com.sun.net.httpserver.HttpsServer;

import issuer.IssuerServer;

import org.junit.Test;

import java.net.URLEncoder;

/** Other apps ask for values by intent or link, and transaction QRs go back or to the server. */
public class CallerTest extends AppTest {
    /**
     * The action that callers put on the intent to reach the list.
     */
    static final String ACTION = "com.normefen.ais.aismotp.OTP";

    /** Opens the profile from the list as the user does, once the caller has asked. */
    static void pick(OTPList list) {
        TokenListTest.swipeRow(list, true);
        // Every profile in these tests uses STRONG as its password, so the password dialog that
        // follows the swipe is answered with it.
        answer(DialogInterface.BUTTON_POSITIVE, STRONG);
    }

    static String clipboard() {
        // Reads the first item of the primary clip; if nothing was copied, this throws instead of
        // returning.
        return ((ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void intentGetsEachKindOfValue() throws Exception {
        addProfile("bank", STRONG, PARAMS);
        // subop 1 uses the SHA1 suite, whose value for question 00000000 is 237653; subop 2 uses
        // the SHA512 signing suite. subop 0 is time-based, so its slot is null and it is checked
        // against live values.
        String[] expected = {null, "237653", issuer.Issuer.ocra(SEED20, "OCRA-1:HOTP-SHA512-8:QN08", "00000000")};
        for (int subop = 0; subop < 3; subop++) {
            // Taking the value before the request and again afterwards covers a 30-second boundary
            // crossed while the list runs.
            String before = totp(SEED20, 30, 6, "HmacSHA1");
            OTPList list = startList(new Intent(ACTION).putExtra("op", 1).putExtra("subop", subop).putExtra("msg", "00000000"));
            assertEquals("Please select token profile to complete the process", toast());
            pick(list);
            assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
            Intent result = shadowOf(list).getResultIntent();
            assertEquals(0, result.getIntExtra("status", -1));
            String value = result.getStringExtra("return");
            // Either value passes, because the period may roll over during the request.
            if (subop == 0) assertTrue(value.equals(before) || value.equals(totp(SEED20, 30, 6, "HmacSHA1")));
            else assertEquals(expected[subop], value);
        }
    }

    @Test
    public void intentWithoutExtrasIsRefused() {
        OTPList list = startList(new Intent(ACTION));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(list).getResultCode());
        // A request without op, subop or msg is refused with status -1 and RESULT_CANCELED.
        assertEquals(-1, shadowOf(list).getResultIntent().getIntExtra("status", 0));
    }

    @Test
    public void linkCopiesTheValueOrOpensTheReturnUrl() throws Exception {
        addProfile("bank", STRONG, PARAMS);
        OTPList list = startList(new Intent(Intent.ACTION_VIEW, Uri.parse("aismotp://x/params?op=1&subop=1&msg=11111111")));
        pick(list);
        // Without returl, the value is copied to the clipboard; 243178 is the SHA1 suite's value
        // for 11111111.
        assertEquals("243178", clipboard());
        assertEquals("Current OTP value was copied to clipboard.", toast());
        list = startList(new Intent(Intent.ACTION_VIEW, Uri.parse(
                "aismotp://x/params?op=1&subop=1&msg=22222222&returl=" + URLEncoder.encode("https://shop.example/done", "UTF-8") + "&returlparam=otp&others=order7%26paid")));
        pick(list);
        // The value is added to returl under the name in returlparam, and the others text is
        // appended still encoded; 653583 is the value for 22222222.
        assertEquals("https://shop.example/done?otp=653583&others=order7%26paid", shadowOf(list).getNextStartedActivity().getDataString());
    }

    /** op 2: the chosen profile opens the form with the transaction QR; returns what the list sends back. */
    private Intent transaction(OTPList list) {
        pick(list);
        // The list starts OTPTokenForm for a result; starting that form here stands in for the
        // system.
        Intent form = shadowOf(list).getNextStartedActivityForResult().intent;
        OTPTokenForm token = start(OTPTokenForm.class, form);
        idle();
        // Packs the form's finishing state, result code and result intent into its own intent, so
        // a test can both read them and pass them back to the list.
        return form.putExtra("finishing", token.isFinishing()).putExtra("code", shadowOf(token).getResultCode())
                .putExtra("result", shadowOf(token).getResultIntent());
    }

    @Test
    public void transactionValueGoesBackToTheCaller() throws Exception {
        addProfile("bank", STRONG, PARAMS);
        // With both numeric flags 0 and no URL, the form hands its value back as its result;
        // 740991 is the SHA1 suite's value for 33333333.
        String qr = tokenIssuer.transactionQr("SN1001", 0, 0, "33333333", "", "shop", "");
        OTPList list = startList(new Intent(ACTION).putExtra("op", 2).putExtra("subop", 0).putExtra("msg", qr));
        Intent form = transaction(list);
        Intent result = form.getParcelableExtra("result");
        assertEquals("740991", result.getStringExtra("return"));
        // Returning the form's result to the list makes the list pass the same value on to its own
        // caller.
        shadowOf(list).receiveResult(form, form.getIntExtra("code", 0), result);
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        assertEquals("740991", shadowOf(list).getResultIntent().getStringExtra("return"));

        // With the first flag set to 1, the form asks for approval first and shows each '^' in the
        // text as a line break, as the message below shows.
        qr = tokenIssuer.transactionQr("SN1001", 1, 0, "44444444", "Pay 100^to shop", "shop", "");
        list = startList(new Intent(Intent.ACTION_VIEW, Uri.parse("aismotp://x/params?op=2&subop=0&msg=" + URLEncoder.encode(qr, "UTF-8"))));
        pick(list);
        OTPTokenForm token = start(OTPTokenForm.class, shadowOf(list).getNextStartedActivityForResult().intent);
        AlertDialog sign = dialog();
        assertEquals("The following transaction will be approved and signed:\nPay 100\nto shop", message(sign));
        sign.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Once approved, the value comes from the SHA512 signing suite, is copied to the
        // clipboard, and the form closes.
        assertEquals(issuer.Issuer.ocra(SEED20, "OCRA-1:HOTP-SHA512-8:QN08", "44444444"), clipboard());
        assertTrue(token.isFinishing());
    }

    @Test
    public void transactionQrErrors() throws Exception {
        addProfile("bank", STRONG, PARAMS);
        addProfile("shop", STRONG, PARAMS.replace("SN1001", "SN2002"));
        String forShop = tokenIssuer.transactionQr("SN1001", 0, 0, "1", "", "x", "");
        OTPList list = startList(new Intent(ACTION).putExtra("op", 2).putExtra("msg", issuer.Issuer.seal(SEED20, "SN2002|0|0|1|x|")));
        transaction(list);
        assertEquals("Invalid data received.", toast());
        // The same valid QR sealed again under another key cannot be opened, which gives a
        // different toast from a payload that opens but is then refused.
        list = startList(new Intent(ACTION).putExtra("op", 2).putExtra("msg", issuer.Issuer.seal("00", forShop)));
        transaction(list);
        assertEquals("Failed to decrypt data.", toast());
    }

    @Test
    public void transactionValueIsPostedWithTheLocation() throws Exception {
        // Port 0 lets the server take any free port; the URL below reads the port it actually got.
        HttpsServer server = IssuerServer.start(tokenIssuer, 0);
        try {
            addProfile("bank", STRONG, PARAMS);
            String url = "https://localhost:" + server.getAddress().getPort() + "/transaction";
            String qr = tokenIssuer.transactionQr("SN1001", 0, 1, "55555555", "", "shop", url);
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(30.0444);
            fix.setLongitude(31.2357);
            // The fix is set before the list starts, so a location is available when the value is
            // posted.
            shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
            OTPList list = startList(new Intent(ACTION).putExtra("op", 2).putExtra("msg", qr));
            transaction(list);
            assertEquals("Data sent to server.", message(awaitDialog(null)));
            // The server records longitude first, then latitude, each with 8 decimals.
            assertEquals("31.23570000,30.04440000", IssuerServer.lastLocation);

            // After this call, the issuer's latest transaction for SN1001 asks 66666666, while the
            // QR built below still carries 55555555; the server answers with its error text.
            tokenIssuer.transactionQr("SN1001", 0, 1, "66666666", "", "shop", url);
            qr = issuer.Issuer.seal(SEED20, "SN1001|0|1|55555555|shop|" + url);
            list = startList(new Intent(ACTION).putExtra("op", 2).putExtra("msg", qr));
            // Remembering the "Data sent" dialog makes awaitDialog wait for the next one and not
            // return the old one.
            AlertDialog sent = dialog();
            transaction(list);
            assertEquals("Server returned the following message. Error: wrong value.", message(awaitDialog(sent)));
        } finally {
            // stop(0) closes the server at once, even when an assertion failed.
            server.stop(0);
        }
    }
}

/*
 * Generates time-based one-time passwords. GetTOTP turns the current UTC time into a step counter,
 * and GetHOTP signs that counter with an HMAC keyed by the hex-decoded secret, then truncates the
 * digest to a decimal code. Key, step, digit count and algorithm are fixed by the constructor.
 */
package com.normefen.ais.aismotp;

import java.lang.reflect.UndeclaredThrowableException;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class OTPToken {
    /**
     * Indexed by digit count, so DIGITS_POWER[6] is 1000000 and the remainder keeps exactly six
     * digits.
     */
    private final int[] DIGITS_POWER
    = {1,10,100,1000,10000,100000,1000000,10000000,100000000 };
    private String Hexkey;
    /**
     * hashAlg 0 selects HMAC-SHA1, 1 selects SHA-256, 2 selects SHA-512, and any other value falls
     * back to SHA-1.
     */
    private int step,ndigits,hashAlg;
     public OTPToken(String newHexkey,int newstep,int newdigits,int newalg)
        {
            Hexkey=newHexkey;
            step=newstep;
            ndigits=newdigits;
            hashAlg=newalg;
        }

    String GetTOTP()
        {
           String str="";
           // Only 6 or 8 digits with a 30 or 60 second step are accepted; otherwise, or with an
           // empty key, the empty string is returned.
           if(! Hexkey.equalsIgnoreCase("") &&
                 (ndigits==6 || ndigits==8) &&
                  ((step==30) || (step==60)))
           {
               Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
               long epTime= (c.getTimeInMillis()/1000);
               // With step 30 and 90 seconds since the epoch, the counter is 3, shared by every
               // call within that window.
               long counter=epTime/step;
               str=GetHOTP(Hexkey,counter,ndigits,hashAlg);
           }
            return str;
        } //end GetTOTP
     private String GetHOTP(String Hexkey,long curcounter,int ndigits,int hashAlg)
        {
           byte[] tosign=new byte[8];
           byte[] KeyBytes=hexToBytes(Hexkey);
           // Writes the counter big-endian from the last byte backwards, so counter 3 becomes
           // seven zero bytes then 3.
           for (int i = tosign.length - 1; i >= 0; i--) {
            tosign[i] = (byte) ( curcounter & 0xFF);
            curcounter >>= 8;
           }
           byte[] hash = hmacSha(KeyBytes, tosign,hashAlg);
           // The low four bits of the last digest byte choose an offset of 0 to 15, and the four
           // bytes there form a 31-bit value whose top bit is masked so it stays positive.
           int offset = hash[hash.length - 1] & 0xf;
           long bincode =( ((long)(hash[offset] & 0x7f)) << 24
           | ((hash[offset + 1] & 0xff) << 16)
           | ((hash[offset + 2] & 0xff) << 8)
           | (hash[offset + 3] & 0xff) );
           String result = Long.toString(bincode % DIGITS_POWER[ndigits]);
           while (result.length() < ndigits)
           {
            // Left-pads with zeros, so a remainder of 42 with 6 digits becomes 000042.
            result = "0" + result;
           }
           return result;
    }//end GetHOTP
  private static byte[] hexToBytes(String hexInputString) {
    // Each pair of hex characters gives one byte; an odd trailing character is dropped and a
    // non-hex pair throws NumberFormatException.
    byte[] bts = new byte[hexInputString.length() / 2];
    for (int i = 0; i < bts.length; i++) {
        bts[i] = (byte) Integer.parseInt(
                hexInputString.substring(2 * i, 2 * i + 2), 16);
    }
    return bts;
}//end hexToBytes
 private byte[] hmacSha(byte[] seed,byte[] counter,int hashAlg) {
    try {
     Mac mac = null;
     if(hashAlg==0)
     {

	    try {
		    mac = Mac.getInstance("HmacSHA1");

	    } catch (NoSuchAlgorithmException nsae) {
		    mac = Mac.getInstance("HMAC-SHA-1");
	    }
     }//end  if hashAlg=0
     else
        if(hashAlg==1)
        {
            try{
           mac = Mac.getInstance("HmacSHA256");
            } catch (NoSuchAlgorithmException nsae) {
		    mac = Mac.getInstance("HMAC-SHA-256");
	    }
        }
        else if(hashAlg==2)
        {
           try{
            mac = Mac.getInstance("HmacSHA512");
            } catch (NoSuchAlgorithmException nsae) {
		    mac = Mac.getInstance("HMAC-SHA-512");
	    }
        }
     else
        {
             try {
                    mac = Mac.getInstance("HmacSHA1");
	                } catch (NoSuchAlgorithmException nsae) {
				mac = Mac.getInstance("HMAC-SHA-1");
                   }
        }


	      SecretKeySpec macKey = new SecretKeySpec(seed, "RAW");

	      // Initialize the Mac object with the key
	      mac.init(macKey);

	      // Process the message
	      byte[] res = mac.doFinal(counter);
          return res;
	    } catch (GeneralSecurityException gse) {
	      // Key or algorithm failures are rethrown unchecked, so GetTOTP declares no checked
	      // exception.
	      throw new UndeclaredThrowableException(gse);
	    }
 }
}

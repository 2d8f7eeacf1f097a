/*
 * Collects device identifiers and reduces them to a short hashed ID. FillValues must run first, so
 * that every field is non-null: it reads the telephony device ID, Android ID and hardware serial,
 * and replaces each missing value with N.A. GetUniqueUUID then hashes the device ID, or the
 * Android ID plus the serial when no device ID exists, with SHA-512 and keeps 16 hex characters.
 */
package com.normefen.ais.aismotp;

import android.content.ContentResolver;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;

 public class TokenID {
     public String IMEIStr,androidID,hardwareSerialStr;
     private TelephonyManager telephonyManager;
     private ContentResolver conres;
      public TokenID(ContentResolver newConRes,TelephonyManager newtelephonyManager)
       {
           conres=newConRes;
           telephonyManager=newtelephonyManager;
       }
       public void FillValues()
       {
         // A SecurityException, as when phone-state permission is absent, is treated as no device
         // ID rather than propagated.
         try { IMEIStr= telephonyManager.getDeviceId(); } catch (SecurityException e) { IMEIStr=null; }
         androidID= Settings.Secure.getString(conres,
	 Settings.Secure.ANDROID_ID);
         hardwareSerialStr= Build.SERIAL;
         if(IMEIStr==null)IMEIStr="";
         if(androidID==null)androidID="";
         if(hardwareSerialStr==null)hardwareSerialStr="";

         if(IMEIStr.equalsIgnoreCase(""))IMEIStr="N.A.";
         if(androidID.equalsIgnoreCase(""))androidID="N.A.";
         if(hardwareSerialStr.equalsIgnoreCase(""))hardwareSerialStr="N.A.";

       }//END FillValues
    public String GetUniqueUUID()
     {
         String result="",idStr;
         // N.A. means FillValues found no device ID, so the concatenated fallback is hashed
         // instead.
         if(IMEIStr.equalsIgnoreCase("")==false &&
                    IMEIStr.equalsIgnoreCase("N.A.")==false) //has IMEI
             idStr=IMEIStr;
         else //no IMEI usr androidID and hardwareSerialStr
             idStr=androidID+hardwareSerialStr;
          result=hashData(idStr);
          // The digest is 128 uppercase hex characters; characters 0-3, 16-19, 32-35 and 48-51
          // form the 16-character ID, while an empty hash from a failure is returned unchanged.
          if(result.equalsIgnoreCase("")==false)
                   result=result.substring(0,4)+result.substring(16,20)+
                   result.substring( 32,36)+result.substring( 48,52);
                   return result;
     }//END getUniqueUUID
    private String hashData(String toHash )
        {

          MessageDigest digest;
          String hash;
        try
          {
            hash = "";
            digest = MessageDigest.getInstance("SHA-512");
            // getBytes uses the platform default charset, so non-ASCII input may hash differently
            // across devices.
            byte[] bytes = toHash.getBytes();
            digest.update(bytes, 0, bytes.length);
            byte[] dbytes = digest.digest();
            StringBuilder sb = new StringBuilder();
            for (byte b : dbytes)
                {
                    sb.append(String.format("%02X", b));
                }
            hash = sb.toString();
            return hash;
         } catch (GeneralSecurityException e) {hash="";}
       return hash;
      }
 }//END class TokenID

/*
 * Shows a full-screen "about" panel whose HTML text is built in code and rendered into a single
 * TextView. When the default locale's language is "ar", it uses the Arabic paragraphs; any other
 * language gets the English ones. The HTML is converted with Html.fromHtml, using the mode-taking
 * form on Android N and later. The back button handler and onBackPressed both finish the activity,
 * and the action-bar home item navigates up.
 */
package com.normefen.ais.aismotp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import androidx.core.app.NavUtils;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.Locale;

/**
 * NewApi is suppressed because Html.FROM_HTML_MODE_LEGACY needs API 24; the call is guarded by the
 * SDK check below. Deprecation is suppressed for the one-argument fromHtml used on older versions.
 */
@SuppressLint("NewApi")
@SuppressWarnings("deprecation")
public class InfoForm extends Activity  
{
	/**
	 * Click handler for the layout's back button; it only closes this screen.
	 */
	public void BackFromInfoBtn(View view) 
	{
		finish();
	}
	
    @Override
	protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        // The title bar is removed and the window made full-screen before setContentView, because
        // requestWindowFeature must run before content is added.
        requestWindowFeature( Window.FEATURE_NO_TITLE );
        getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN , WindowManager.LayoutParams.FLAG_FULLSCREEN );
        setContentView(R.layout.activity_info_form);
        TextView infoPanel = (TextView)findViewById(R.id.infopnl);
        String info = "";
        // Locale.getLanguage gives the language code in lower case, and the comparison below
        // ignores case as well.
        String lang = Locale.getDefault().getLanguage();
        if ( lang != null )
        {
        	if (  lang.equalsIgnoreCase( "ar" ) )
            {
        	    // Each language branch builds its text by appending h2 and justified p fragments
        	    // to info.
        	    info = "<br>" + "<h2>" + "برنامج كلمة السر المتغيرة المحمولة" + "</h2>";
        	    info += "<p style=\"text-align:justify\">" + "يوفر برنامج كلمة السر المتغيرة وسيلة سهلة الحمل وسهلة الاستخدام من اجل تعريف الشخصية والمصادقة مع البرامج المختلفة بطريقة قوية ومؤمنة وذلك باستخدام تقنيات كلمة السر المتغيرة مع الوقت وكلمة السر المتغيرة المعتمدة على جملة تحدى وكلمة السر المتغيرة المعتمدة على التوقيع على المعاملات." + "</p>";
        	    info += "<p style=\"text-align:justify\">" + "يعمل برنامج كلمة السر المتغيرة المحمولة كجزء من نظام (ISAP Strong Authentication System) وهو نظام متكامل يهدف الى توفير خدمات المصادقة القوية للنظم والتطبيقات المختلفة من اجل رفع مستوى التأمين الخاص بهذه النظم والتطبيقات بما يتماشى مع التوجهات العالمية فى مجال أمن المعلومات." + "</p>";
        	    info += "<p style=\"text-align:justify\">" + "يوفر البرامج ايضا وسيلة سهلة لاضافة تعريفات كلمة السر المتغيرة من خلال استخدام مكتبة (ZBar) لقراءة التعريفات المكودة باستخدام تكنولوجيا قراءة الاكواد ثنائية الابعاد." + "</p>";
        	    info += "<p style=\"text-align:justify\">" + "تم عمل البرنامج عن طريق مؤسسة المثال. جميع حقوق الملكية والنشر والتوزيع مملوكة لمؤسسة المثال (<a href=\"www.vendor.example\">www.vendor.example</a>)." + "</p>";
        	    info += "<p style=\"text-align:justify\">" + "<BR>" + "كافة حقوق الطبع والتوزيع مملوكة لمؤسسة المثال" + "</p>";
            }
            else
            {
        	    info = "<br>" + "<h2>" + "Vendor Mobile OTP" + "</h2>";
        	    info += "<p style=\"text-align:justify\">" + "Vendor Mobile OTP is an easy-to-carry and easy-to-use personal strong authentication token. Vendor Mobile OTP supports time-based one-time password, challenge/response one-time password and the one-time password signature for critical transactions." + "</p>";
        	    info += "<p style=\"text-align:justify\">" + "Vendor Mobile OTP is part of ISAP Strong Authentication Solution (ISAP-SA). ISAP-SA solution is a full strong authentication solution aiming to help organizations implementing strong authentication mechanism into their different systems and so elevating the overall systems' security as per the international information security standards." + "</p>";
        	    info += "<p style=\"text-align:justify\">" + "Vendor Mobile OTP is providing an easy way to configure new profiles using ZBar library for QR code reading." + "</p>";
        	    info += "<p style=\"text-align:justify\">" + "Created by: Example Vendor. All copyrights, publishing and distribution rights for this software are the solely owned by Example Vendor (<a href=\"www.vendor.example\">www.vendor.example</a>)." + "</p>";
        	    info += "<p style=\"text-align:justify\">" + "<BR>" + "Copyright (C)Vendor 2007-2017. All right reserved." + "</p>";
            }
        }
        // On API 24 and later the two-argument fromHtml is used; older versions fall back to the
        // one-argument form.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) 
        {
        	infoPanel.setText(Html.fromHtml(info,Html.FROM_HTML_MODE_LEGACY));
        }
        else
        {
        	infoPanel.setText(Html.fromHtml(info));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        // No menu is inflated, so the options menu stays empty. Returning true still lets it be
        // displayed.
        return true;
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
	    switch (item.getItemId())
	    {
	        case android.R.id.home:
	        	// NavUtils.navigateUpFromSameTask goes to the parent activity named for this one
	        	// in the manifest.
	        	NavUtils.navigateUpFromSameTask(this);
	            return true;
	        default:
	            // Any other item is passed to the Activity default.
	            return super.onOptionsItemSelected(item);
	    }
	}
    
    @Override
    public void onBackPressed() 
	{	finish();	}
    
    @Override
    protected void onPause()
    {
        super.onPause();
    }
    @Override
    protected void onResume()
    {
        super.onResume();
    }
    @Override
    protected void onStop() 
    {	super.onStop();	}
    @Override
    protected void onDestroy() 
    {	super.onDestroy();	}
}

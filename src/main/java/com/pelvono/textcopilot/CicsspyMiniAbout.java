/*
 * Builds the about screen once in onCreate: two tappable links made from HTML anchors, and a line
 * with the installed package name and its version name read from the package manager. The fields
 * only hold the views that onCreate fills.
 */
package com.pelvono.textcopilot;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Window;
import android.widget.TextView;

public class CicsspyMiniAbout extends Activity 
{
	private TextView versionInfoText;
	private TextView webLinkText;
	private TextView marketLinkText;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Window features have to be requested before setContentView, which is why this call comes
		// ahead of the layout.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.connect_about);
		
		versionInfoText = (TextView)findViewById(R.id.txtAboutVersionInfo);
		
		webLinkText = (TextView)findViewById(R.id.txtAboutWebLink);
		marketLinkText = (TextView)findViewById(R.id.lblAndroidMarket);
		
		webLinkText.setText(Html.fromHtml("<a href=\"http://vendor.example/\">www.vendor.example</a>"));
        // Without LinkMovementMethod the anchor shows as link text, but tapping it does not open
        // it.
        webLinkText.setMovementMethod(LinkMovementMethod.getInstance());
        
		marketLinkText.setText(Html.fromHtml("<a href=\"market://details?id=com.pelvono.textcopilot\">Focustrate on Android Market</a>"));
		
        marketLinkText.setMovementMethod(LinkMovementMethod.getInstance());

        PackageManager manager = this.getPackageManager();
        
        try 
        {
			// Looking up this app's own package with flags 0 fills the basic fields, which is
			// enough for versionName and packageName.
			PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
        
			String version = info.versionName;        
			String packageName = info.packageName;
	        
			versionInfoText.setText(packageName + "  " + this.getResources().getText(R.string.version) + " " + version);
        }
        catch (NameNotFoundException e) 
        {
        	e.printStackTrace();
        }
	}
	
}

/*
 * Shows the about page in a full-screen activity. It loads a bundled HTML page first and then
 * replaces it with a remote page when Wi-Fi or mobile data is connected. The up button in the
 * action bar closes the activity.
 */
package com.galtatec.android;

import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.webkit.WebView;

public class AboutusActivity extends ActionBarActivity {
		
	protected Helper helper;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.aboutus);
		this.helper = new Helper(this);
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setTitle(getString(R.string.drawer_item5));
		
		WebView webview = (WebView) findViewById(R.id.webview);
		// Alpha 140 of 255 gives a translucent black backdrop behind the page content.
		webview.setBackgroundColor(Color.argb(140, 0, 0, 0));
		// The bundled page loads first, so the screen has content even offline. The online check
		// below only decides whether the remote page replaces it.
		webview.loadUrl("file:///android_asset/aboutus.html");
		ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE); 
		NetworkInfo mobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE); // null without a mobile radio
		if ( connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected() 
			|| mobile != null && mobile.isConnected() ) {
			webview.loadUrl("http://www.hymnapp.example/app/player_aboutus.php?color=white");
		}
		
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result;

        switch (item.getItemId()) {
        // The up button simply closes this activity, which returns to whatever screen launched it.
        case android.R.id.home:
        	finish();
        	result = true;
        	break;
        default:
        	result = super.onOptionsItemSelected(item);
        }
        
        return result;

    }
    
}

/*
 * Shows the same about page as a fragment. It loads the bundled HTML, then swaps in the remote
 * page when Wi-Fi or mobile data is connected. The background is transparent so the host layout
 * shows through.
 */
package com.galtatec.android;

import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

public class AboutusFragment extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    
		View v = inflater.inflate(R.layout.aboutus, container, false);
	    
		WebView webview = (WebView) v.findViewById(R.id.webview);
		// A transparent background lets the hosting activity's background show behind the page,
		// unlike the tinted backdrop used by the activity version.
		webview.setBackgroundColor(Color.TRANSPARENT);
		webview.loadUrl("file:///android_asset/aboutus.html");
		// The connectivity service comes from the host activity, which is attached while
		// onCreateView runs.
		ConnectivityManager connManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE); 
		NetworkInfo mobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE); // null without a mobile radio
		if ( connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected() 
			|| mobile != null && mobile.isConnected() ) {
			// This second load replaces the bundled page only when a connection was found;
			// otherwise the local page stays.
			webview.loadUrl("http://www.hymnapp.example/app/player_aboutus.php?color=white");
		}
		
	    return v;
	    
	}
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
	
}

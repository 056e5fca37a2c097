/*
 * Shows one song's lyrics as HTML in a WebView inside a cancelable dialog, with buttons that
 * change the font size and re-render. setSong stores the song and builds the HTML, and refresh
 * wraps it in a font tag and reloads the WebView.
 */
package com.galtatec.android;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.widget.Switch;

public class LyricsDialog extends Dialog {
	public int songID;
	protected String title;
	protected String html = "";
	protected int fontSize = 18; 
	public Switch sync;

	protected WebView webView;
	
	public LyricsDialog(Context context, int theme) {
		super(context, theme);
		setContentView(R.layout.lyrics);
		setCancelable(true);
		
		sync = (Switch) findViewById(R.id.sync);
		
		findViewById(R.id.smaller).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Together with the check in the other button, this keeps fontSize between 4 and
				// 40.
				if (fontSize > 4) {
					fontSize--;
				}
				refresh();
			}
		});
		
		findViewById(R.id.larger).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (fontSize < 40) {
					fontSize++;
				}
				refresh();
			}
		});
		

		findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		webView = (WebView) findViewById(R.id.webview);
		webView.setVerticalScrollBarEnabled(true);
	}

	public void setSong(int _songID, String _title, String lyrics, boolean fromSync) {
		webView.getSettings().setBuiltInZoomControls(false);
		
		// Updates from sync are ignored while the switch is off; direct calls always apply.
		if (fromSync && !sync.isChecked()) {
			return;
		}
		
		songID = _songID;
		title = _title;
		// Lyrics with fewer than 10 characters after trimming show the placeholder; newlines
		// become br tags because HTML collapses them.
		if (lyrics.trim().length() < 10) {
    		html = getContext().getString(R.string.no_lyrics);
    	} else {    	
    		html = lyrics.replace("\n", "<br>");
    	}
		setTitle(title);
		refresh();
	}
	
	public void refresh() {
		// With fontSize 18 the style reads font-size:18pt.
		String displayText = "<font style='font-size:" + fontSize+ "pt' color=#33383A>" + html + "</font>";
		webView.loadDataWithBaseURL("", displayText, "text/html", "UTF-8", "");
		webView.invalidate();
	}
}

/*
 * A settings screen that mirrors boolean flags from the helper's session store onto switches and
 * writes each switch back when it is toggled. onCreate builds the helper, shows the app version,
 * enables the up button and reads the "hackable" extra, then calls updateUI to load every switch
 * from stored values. The English MP3 row stays hidden until a toggle sequence on the two
 * auto-download switches stores "hacked" as true.
 */
package com.galtatec.android;

import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

public class SettingsActivity extends ActionBarActivity {

    /**
     * Created in onCreate before updateUI runs, because updateUI and every toggle handler read or
     * write flags through its session.
     */
    protected Helper helper;

    protected Switch switchAutoDownload;
    protected Switch switchNewestOnly;
    protected Switch switchEnglishMP3;

    protected LinearLayout linearLayoutEnglishMp3;

    /**
     * hackCounter1 counts auto-download toggles and hackCounter2 counts newest-only toggles made
     * while hackCounter1 is exactly 10.
     */
    private int hackCounter1 = 0;
    private int hackCounter2 = 0;
    /**
     * Only when this is true do auto-download toggles count toward the unlock sequence.
     */
    private boolean hackable = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);

        helper = new Helper(this);

        // If the version lookup fails, the trace is printed and the version TextView keeps its
        // layout text.
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            TextView versionCode = (TextView) findViewById(R.id.versionCode);
            versionCode.setText("v" + pInfo.versionName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        hackable = getIntent().getBooleanExtra("hackable", false);

        updateUI();

    }

    /**
     * Looks up each view again and loads its state; a missing session key reads as false, so every
     * switch starts off.
     */
    public void updateUI(){
        switchAutoDownload = (Switch) findViewById(R.id.switch_auto_download);
        switchAutoDownload.setChecked(helper.getSession().getBoolean("enableAutoDownload", false));

        switchNewestOnly = (Switch) findViewById(R.id.switch_only_newest);
        switchNewestOnly.setChecked(helper.getSession().getBoolean("autoDownloadNewestOnly", false));
        // Newest-only can be changed only while auto-download is on; onToggleAutoDownload keeps
        // this in step.
        switchNewestOnly.setEnabled(switchAutoDownload.isChecked());

        linearLayoutEnglishMp3 = (LinearLayout) findViewById(R.id.linear_layout_english_mp3);
        // Both the row and its footnote appear only once "hacked" is stored.
        linearLayoutEnglishMp3.setVisibility(helper.getSession().getBoolean("hacked", false) ? View.VISIBLE : View.GONE);
        findViewById(R.id.englishMP3Footnote).setVisibility(helper.getSession().getBoolean("hacked", false) ? View.VISIBLE : View.GONE);

        switchEnglishMP3 = (Switch) findViewById(R.id.switch_english_mp3);
        switchEnglishMP3.setChecked(helper.getSession().getBoolean("enableEnglishSongs", false));

        // A root path under the primary external storage directory is labelled internal, and any
        // other path external.
        String rootPathName = helper.getRootPath().startsWith(Environment.getExternalStorageDirectory().getAbsolutePath()) ? getString(R.string.storage_internal) : getString(R.string.storage_external);
        TextView currentRootPath = (TextView) findViewById(R.id.currentRootPath);
        currentRootPath.setText(rootPathName);

    }

    public void onToggleAutoDownload(View view) {
        helper.getSession().putBoolean("enableAutoDownload", switchAutoDownload.isChecked());
        switchNewestOnly.setEnabled(switchAutoDownload.isChecked());
        // The count only grows here and is reset only in onToggleNewestOnly.
        if (hackable) hackCounter1++;
    }

    public void onToggleNewestOnly(View view) {
        helper.getSession().putBoolean("autoDownloadNewestOnly", switchNewestOnly.isChecked());
        // For example, ten auto-download toggles followed by ten newest-only toggles unlock the
        // row, but a newest-only toggle while hackCounter1 is not exactly 10 resets hackCounter1
        // to zero.
        if (hackCounter1 == 10) {
            hackCounter2++;
        } else {
            hackCounter1 = 0;
        }
        if (hackCounter2 == 10) {
            helper.getSession().putBoolean("hacked", true);
            linearLayoutEnglishMp3.setVisibility(View.VISIBLE);
        }
    }

    public void onToggleEnglishMp3(View view) {
        helper.getSession().putBoolean("enableEnglishSongs", switchEnglishMP3.isChecked());
    }

    public void onClickChooseRootPath(View view) {
        helper.setRootPath(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            // The up button in the action bar closes this screen rather than opening a parent
            // activity.
            case android.R.id.home:
                finish();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

}

/*
 * Holds the user's login session and app preferences in memory and persists them to one
 * SharedPreferences file. The constructor only sets defaults. load copies the stored values into
 * the fields, and save writes all of them back with a synchronous commit, so setters change
 * nothing on disk until save or clear runs. Generic get and put helpers read and write other keys
 * in the same file, and each put commits at once. The C2DM id is tied to the app version it was
 * stored under and reads as empty after that version changes.
 */
package com.galtatec.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class Session {
    public static final String DEFAULT_SERVER_HOST = "http://www.songbook.example";
    private Context context;
    private SharedPreferences settings;

    protected int appVersion;
    protected String phpsessionid, mid, username, password, displayName, avatar, serverHost;
    protected long lastConnectTime;
    protected String font;
    protected int defaultFontSize, fontSize;
    protected String C2DM_ID;
    protected int notificationAction;
    protected boolean notificationSound, notificationLight, notificationVibrate;

    public static final int NOTIFICATION_ACTION_HOME = 0;
    public static final int NOTIFICATION_ACTION_POD = 1;

    public Session(Context context) {
        this.context = context;
        settings = context.getSharedPreferences("ZIONDAILY_V1", Context.MODE_MULTI_PROCESS);

        appVersion = 0;
        phpsessionid = "";
        mid = "";
        username = "";
        password = "";
        displayName = "";
        avatar = "";
        serverHost = DEFAULT_SERVER_HOST;
        lastConnectTime = 0;
        font = "DroidSansFallback-emoji.ttf";
        // The default font size is picked by index from the FONT_SIZE_OPTION array; for example,
        // index 2 selects its third entry.
        int defaultFontSizeIndex = context.getResources().getInteger(R.integer.DEFAULT_FONT_SIZE_INDEX);
        defaultFontSize = context.getResources().getIntArray(R.array.FONT_SIZE_OPTION)[defaultFontSizeIndex];
        fontSize = defaultFontSize;
        C2DM_ID = "";
        notificationAction = NOTIFICATION_ACTION_HOME;
        notificationSound = false;
        notificationLight = false;
        notificationVibrate = false;
    }

    /**
     * After this call, getAppVersion, and with it get_C2DM_ID and set_C2DM_ID, can no longer be
     * used because they go through context; settings remains usable.
     */
    public void releaseActivityReference() {
        context = null;
    }

    /**
     * Reads the installed version code on every call, and turns a missing package into an
     * unchecked exception.
     */
    public int getAppVersion() {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get app version: " + e.getMessage());
        }
    }

    /**
     * Resets the login-related fields and saves at once. Font, font size, C2DM id, app version and
     * notification settings are kept.
     */
    public void clear() {
        phpsessionid = "";
        mid = "";
        username = "";
        password = "";
        displayName = "";
        avatar = "";
        serverHost = DEFAULT_SERVER_HOST;
        lastConnectTime = 0;
        save();
    }

    /**
     * When a key is absent, each field falls back to the constructor's default; the C2DM id keeps
     * its current value instead.
     */
    public void load() {
        appVersion = settings.getInt("appVersion", 0);
        phpsessionid = settings.getString("phpsessionid", "");
        mid = settings.getString("mid", "");
        username = settings.getString("username", "");
        password = settings.getString("password", "");
        displayName = settings.getString("displayName", "");
        avatar = settings.getString("avatar", "");
        serverHost = settings.getString("serverHost", DEFAULT_SERVER_HOST);
        lastConnectTime = settings.getLong("lastConnectTime", 0);
        font = settings.getString("font", "DroidSansFallback-emoji.ttf");
        fontSize = settings.getInt("fontSize", defaultFontSize);
        C2DM_ID = settings.getString("C2DM_ID", C2DM_ID);
        notificationAction = settings.getInt("notificationAction", NOTIFICATION_ACTION_HOME);
        notificationSound = settings.getBoolean("notificationSound", false);
        notificationLight = settings.getBoolean("notificationLight", false);
        notificationVibrate = settings.getBoolean("notificationVibrate", false);
    }

    /**
     * Writes every field through one editor. commit() writes synchronously and blocks the caller
     * until the write finishes.
     */
    public void save() {
        SharedPreferences.Editor PE = settings.edit();
        PE.putInt("appVersion", appVersion);
        PE.putString("phpsessionid", phpsessionid);
        PE.putString("mid", mid);
        PE.putString("username", username);
        PE.putString("password", password);
        PE.putString("displayName", displayName);
        PE.putString("avatar", avatar);
        PE.putString("serverHost", serverHost);
        PE.putLong("lastConnectTime", lastConnectTime);
        PE.putString("font", font);
        PE.putInt("fontSize", fontSize);
        PE.putString("C2DM_ID", C2DM_ID);
        PE.putInt("notificationAction", notificationAction);
        PE.putBoolean("notificationSound", notificationSound);
        PE.putBoolean("notificationLight", notificationLight);
        PE.putBoolean("notificationVibrate", notificationVibrate);
        PE.commit();
    }

    public String getSessionID() { return phpsessionid; }

    public String getMID() { return mid; }

    public String getUsername() { return username; }

    public String getPassword() { return password; }

    public String getDisplayName() { return displayName; }

    public String getAvatar() { return avatar; }

    public String getServerHost() { return serverHost; }

    public long getLastConnectTime() { return lastConnectTime; }

    public String getFont() { return font; }

    public int getFontSize() { return fontSize; }

    public String get_C2DM_ID() {
        // appVersion is the version recorded by set_C2DM_ID. For example, an id saved under
        // version 12 reads as empty once version 13 is installed, until a new id is set.
        return appVersion != getAppVersion() ? "" : C2DM_ID; // empty if app version changed since registration
    }

    public int getNotificationAction() { return notificationAction; }

    public boolean getNotificationSound() { return notificationSound; }

    public boolean getNotificationLight() { return notificationLight; }

    public boolean getNotificationVibrate() { return notificationVibrate; }

    public void setSessionID(String phpsessionid) { this.phpsessionid = phpsessionid; }

    public void setMID(String mid) { this.mid = mid; }

    public void setUsername(String username) { this.username = username; }

    public void setPassword(String password) { this.password = password; }

    public void setDisplayName(String displayName) { this.displayName = displayName; }

    public void setAvatar(String avatar) { this.avatar = avatar; }

    public void setServerHost(String serverHost) { this.serverHost = serverHost; }

    public void setLastConnectTime(long time) { lastConnectTime = time; }

    public void setFont(String font) { this.font = font; }

    public void setFontSize(int fontSize) { this.fontSize = fontSize; }

    /**
     * Records the installed version together with the id so that get_C2DM_ID can detect an
     * upgrade; save() is still needed to persist both.
     */
    public void set_C2DM_ID(String C2DM_ID) {
        this.C2DM_ID = C2DM_ID;
        appVersion = getAppVersion(); // update app version
    }

    public void setNotificationAction(int notificationAction) { this.notificationAction = notificationAction; }

    public void setNotificationSound(boolean notificationSound) { this.notificationSound = notificationSound; }

    public void setNotificationLight(boolean notificationLight) { this.notificationLight = notificationLight; }

    public void setNotificationVibrate(boolean notificationVibrate) { this.notificationVibrate = notificationVibrate; }

    /**
     * Reads straight from the file, not from the fields, so it sees only values that have already
     * been saved.
     */
    public String getString(String key, String defaultValue) {
        return settings.getString(key, defaultValue);
    }

    /**
     * Commits on each call, independently of save(). A key shared with a named field is
     * overwritten by the next save().
     */
    public void putString(String key, String value){
        SharedPreferences.Editor PE = settings.edit();
        PE.putString(key, value);
        PE.commit();
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return settings.getBoolean(key, defaultValue);
    }

    public void putBoolean(String key, boolean value){
        SharedPreferences.Editor PE = settings.edit();
        PE.putBoolean(key, value);
        PE.commit();
    }

    public int getInt(String key, int defaultValue) {
        return settings.getInt(key, defaultValue);
    }

    public void putInt(String key, int value){
        SharedPreferences.Editor PE = settings.edit();
        PE.putInt(key, value);
        PE.commit();
    }
}

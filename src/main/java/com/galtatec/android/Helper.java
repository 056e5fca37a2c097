/*
 * Combines a Handler with the app's server access. It holds the persisted Session, builds HTTP GET
 * requests to the server host, and parses the replies as JSON. Login, logout and ordinary calls
 * all go through getJsonStrFromWebAPI, which adds the session id to the query unless a new session
 * is being opened. Its JSON wrapper sets autoLoginAtNextRequest when the server reports no login.
 * Failures are turned into toast messages by posting to this handler, which lets background
 * threads report errors. The class also chooses and stores the download folder and holds a few
 * file and size utilities.
 */
package com.galtatec.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Because it subclasses Handler with the no-argument constructor, it binds to the Looper of the
 * thread that creates it, and that thread must have one.
 */
public class Helper extends Handler {
    protected Context parent;
    protected Session session;
    protected boolean autoLoginAtNextRequest = false;

    /**
     * 5 * 60 * 1000 = 300,000 milliseconds.
     */
    public static final long AUTO_RELOGIN_INTERVAL = 5*60*1000;  // 5 min

    public Helper(Context parent) {
        this.parent = parent;
        // Loading the saved session right away means getters return persisted values from the
        // start.
        session = new Session(parent);
        restoreSession();
        debug("[helper created]");
    }

    public void releaseActivityReference() {
        session.releaseActivityReference();
        parent = null;
    }

    public String getRootPath() {
        // The default argument is computed even when a saved path exists, so parent must not be
        // null here.
        return session.getString("downloadFileSavePath", parent.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath());
    }

    /**
     * StorageOptions.labels and StorageOptions.paths are used as index-aligned arrays. No item is
     * pre-checked (-1), and the choice is read only when the confirm button is pressed.
     */
    public void setRootPath(final SettingsActivity parent) {
        StorageOptions.determineStorageOptions(parent);

        // ask user
        AlertDialog.Builder builder = new AlertDialog.Builder(parent);
        builder.setTitle(parent.getString(R.string.root_path_choice_title));
        builder.setSingleChoiceItems(StorageOptions.labels, -1,
                new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, final int which) {
                    }
                });
        builder.setPositiveButton(parent.getString(R.string.confirm),
                new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, final int which) {
                        int selectedPosition = ((AlertDialog)dialog).getListView().getCheckedItemPosition();
                        // getCheckedItemPosition returns -1 when nothing was picked. In that case
                        // the stored path is left alone, but the settings UI is still refreshed.
                        if (selectedPosition >= 0) {
                            debug("[root path choice] " + StorageOptions.paths[selectedPosition]);
                            File f = new File(StorageOptions.paths[selectedPosition]);
                            f.mkdirs();
                            session.putString("downloadFileSavePath", StorageOptions.paths[selectedPosition]);
                        }
                        parent.updateUI();
                    }
                });
        builder.setCancelable(true);
        AlertDialog alert = builder.create();
        alert.show();

    }

    /**
     * Integer division truncates values below 1 GB, so 524,288,000 bytes gives "500MB" and
     * anything under 1 MB gives "0MB". At 1 GB and above, 1,610,612,736 bytes gives "1.5GB", with
     * the decimal separator taken from the default locale.
     */
    public static String spaceHumanReadable(long numBytes) {
        if (numBytes >= 1024L*1024*1024)
            return String.format("%.1f", (double)numBytes/(1024L*1024*1024)) + "GB";
        else
            return (numBytes/(1024L*1024)) + "MB";
    }

    public void copyFile(File src, File dst) throws IOException
    {
        // try-with-resources closes both streams even if a read or write throws. dst is created or
        // overwritten.
        try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(src));
             BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(dst))) {
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0){
                out.write(buf,0,len);
            }
        }
    }

    @Override
    public void handleMessage(Message msg) {
        // msg.obj is expected to be the Bundle built by showAlert. Only its content is toasted,
        // and only when parent is still set.
        Bundle b = (Bundle) msg.obj;
        String msgContent = b.getString("content");
        if (msg.what == 1 && parent != null){
            Toast toast = Toast.makeText(parent.getApplicationContext(), msgContent, Toast.LENGTH_SHORT);
            toast.show();
        }
        super.handleMessage(msg);
    }

    public void setAutoLoginAtNextRequest(boolean yesno) {
        autoLoginAtNextRequest = yesno;
    }

    public void restoreSession() {
        debug("[restore session data]");
        session.load();
    }

    public Session getSession() {
        return session;
    }

    public boolean loginPodServer() {
        // Without stored credentials it returns false at once, with no network call.
        if (session.getUsername().compareTo("") == 0 || session.getPassword().compareTo("") == 0) {
            return false;
        }
        return loginPodServer(session.getUsername(), session.getPassword());
    }

    public boolean loginPodServer(String username, String password) {
        boolean loginResult = false;
        try {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("LOGIN_USERNAME", username);
            params.put("LOGIN_PASSWORD", password);
            params.put("AUTO_LOGIN", "1");
            params.put("ENCRYPTION", "mobile");
            params.put("C2DM_ID", session.get_C2DM_ID());
            params.put("GCM", "1");
            // newSession is true, so no phpsessionid is added and the credentials go in the query
            // string.
            JSONObject json = (JSONObject) getJsonFromWebAPI("ajax_login.php", params, true, false);

            String LOGIN_ID = json.getString("LOGIN_ID");
            int loginID = 0;
            try {
                // A non-numeric LOGIN_ID leaves loginID at 0, which is treated as a failed login.
                loginID = Integer.parseInt(LOGIN_ID);
            } catch (Exception e) {
                ;
            }
            if (loginID == 0) {
                showAlert("Error", json.getString("error_msg"));
            } else {
                session.setSessionID(json.getString("phpsessionid"));
                session.setMID(json.getString("LOGIN_ID"));
                session.setAvatar(json.getString("LOGIN_AVATAR_LARGE"));
                session.setUsername(username);
                session.setPassword(password);
                session.setDisplayName(json.getString("DISPLAY_NAME"));

                session.setLastConnectTime(System.currentTimeMillis());
                session.save();
                debug("[login success]");
                loginResult = true;
            }
            setAutoLoginAtNextRequest(false);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return loginResult;
    }

    public void logoutPodServer() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("logout", "1");
        params.put("C2DM_ID", session.get_C2DM_ID());
        try {
            // logout is true, so a LOGIN_ID of 0 in the reply does not set the auto-login flag.
            getJsonFromWebAPI("ajax_login.php", params, false, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        setAutoLoginAtNextRequest(false);
        // The session is cleared whether or not the logout request succeeded.
        session.clear();
    }

    /*
    Json methods
     */
    public Object getJsonFromWebAPI(String url, HashMap<String, String> params) throws JSONException {
        return getJsonFromWebAPI(url, params, false, false);
    }

    /**
     * Returns null when the request failed, a JSONArray when the body starts with "[", and a
     * JSONObject otherwise. A malformed body throws JSONException to the caller.
     */
    public Object getJsonFromWebAPI(String url, HashMap<String, String> params, boolean newSession, boolean logout) throws JSONException {
        String jsonStr = getJsonStrFromWebAPI(url, params, newSession);
        if (jsonStr == null) return null;
        if (jsonStr.startsWith("[")) {
            return new JSONArray(jsonStr);
        } else {
            JSONObject json = new JSONObject(jsonStr);
            if (!newSession && !logout) {
                try {
                    String LOGIN_ID = json.getString("LOGIN_ID");
                    // An empty or "0" LOGIN_ID marks the session as logged out. Replies without
                    // the key are ignored by the catch.
                    if (LOGIN_ID.compareTo("") == 0 || LOGIN_ID.compareTo("0") == 0) setAutoLoginAtNextRequest(true);
                }
                catch (Exception e) {
                    ;
                }
            }
            return json;
        }
    }

    public String getJsonStrFromWebAPI(String url, HashMap<String, String> params, boolean newSession) {
        if (!newSession && !autoLoginAtNextRequest) {
            if (System.currentTimeMillis() - session.getLastConnectTime() > AUTO_RELOGIN_INTERVAL) {
            }
        }
        StringBuilder builder = new StringBuilder();
        HttpClient client = new DefaultHttpClient();
        try {
            // A relative path is prefixed with the server host and "/".
            if (!url.startsWith("http")) url = session.getServerHost() + "/" + url;
            if (!newSession) {
                // append new session id in url
                url += "?phpsessionid=" + session.getSessionID() + "&";
            } else if (params != null) url += "?";
            if (params != null) {
                Iterator<Map.Entry<String, String>> it = params.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, String> pair = it.next();
                    url += pair.getKey().toString() + "=" + URLEncoder.encode(pair.getValue().toString(), "UTF-8") + "&";
                }
            }
            // the query holds the session id and credentials, so only the path is logged
            int queryStart = url.indexOf('?');
            debug("[getJsonFromWebAPI] url: " + (queryStart < 0 ? url : url.substring(0, queryStart)));
            HttpGet httpGet = new HttpGet(url);
            HttpResponse response = client.execute(httpGet);
            StatusLine statusLine = response.getStatusLine();
            int statusCode = statusLine.getStatusCode();
            if (statusCode == 200) {
                // Only a 200 reply updates the last connect time.
                session.setLastConnectTime(System.currentTimeMillis());
                HttpEntity entity = response.getEntity();
                InputStream content = entity.getContent();
                // The reader uses the platform default charset, and readLine drops line breaks, so
                // a multi-line body is joined into one string.
                BufferedReader reader = new BufferedReader(new InputStreamReader(content));
                String line;
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }
                return builder.toString();
            }
            if (parent != null) {
                // No non-loopback address is taken as having no network at all; otherwise a
                // generic network error is shown. The method then returns null.
                if (getLocalIpAddress() == null) showAlert(parent.getString(R.string.NETWORK_NONE_TITLE), parent.getString(R.string.NETWORK_NONE_CONTENT));
                else showAlert(parent.getString(R.string.NETWORK_ERROR_TITLE), parent.getString(R.string.NETWORK_ERROR_CONTENT));
            }
        } catch (Exception e) {
            e.printStackTrace();
            debug("[getJsonStrFromWebAPI] error: " + e.getMessage());
            if (parent != null) {
                if (getLocalIpAddress() == null) showAlert(parent.getString(R.string.NETWORK_NONE_TITLE), parent.getString(R.string.NETWORK_NONE_CONTENT));
                else showAlert(parent.getString(R.string.NETWORK_ERROR_TITLE), parent.getString(R.string.NETWORK_ERROR_CONTENT));
            }
        }
        return null;
    }

    /**
     * Returns the first non-loopback address on any interface, IPv4 or IPv6, or null when there is
     * none or listing the interfaces fails.
     */
    public String getLocalIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en
                    .hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf
                        .getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        return inetAddress.getHostAddress().toString();
                    }
                }
            }
        } catch (SocketException ex) {
            debug(ex.toString());
        }
        return null;
    }

    public void showAlert(String title, String content) {
        Bundle b = new Bundle();
        b.putString("title", title);
        b.putString("content", content);
        // what = 1 is the only code handleMessage turns into a toast. sendMessage queues it for
        // this handler's thread.
        Message m = new Message();
        m.what = 1;
        m.obj = b;
        sendMessage(m);
    }

    public void debug(String str) {
        Log.d("debug", str);
    }
}

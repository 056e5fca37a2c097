/*
 * Turns playback broadcasts into calls on the running PlayerService through its AIDL interface:
 * play/pause toggles on the current playing state, while stop, next and prev map one to one.
 * peekService gives no binder when the service is not bound, so in that case the broadcast is
 * ignored, as are actions that match none of the four names.
 */
package com.galtatec.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class RemoteControlReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        IBinder mBinder = peekService(context, new Intent(context, PlayerService.class));
        PlayerServiceInterface service = PlayerServiceInterface.Stub.asInterface(mBinder);

        Log.d("debug", "[remote control receiver]: " + action);

        if (service!=null) {
            try {
                if (action.equals("ACTION_PLAY_PAUSE")) {
                    if (service.isPlaying()){
                        service.pause();
                    }else {
                        service.resume();
                    }
                } else if (action.equals("ACTION_STOP")){
                    service.stop();
                } else if (action.equals("ACTION_NEXT")) {
                    service.next();
                } else if (action.equals("ACTION_PREV")) {
                    service.prev();
                }
            } catch (Exception e) {
                Log.d("debug", "[remote control receiver] error: " + e.getLocalizedMessage());
            }
        }

    }
}

/*
 * Turns media-button broadcasts into commands on the player service. When a key is released, it
 * reaches the running PlayerService through its binder and toggles play and pause, stops, or skips
 * to the next or previous track. Key presses are ignored, and any failure in the service calls is
 * logged instead of thrown.
 */
package com.galtatec.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;
import android.view.KeyEvent;

public class MediaButtonReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String intentAction = intent.getAction();
        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        Log.d("debug","Media Button Receiver Action ---->"+intentAction+"  KeyEvent----->"+event.toString());

        if(Intent.ACTION_MEDIA_BUTTON.equals(intentAction)){

            int keycode = event.getKeyCode();
            int action = event.getAction();
            try {
                // Acting only on ACTION_UP makes a press-and-release give one command, not two.
                if (action == KeyEvent.ACTION_UP) {
                    // peekService does not start the service; it only hands back a binder for one
                    // that is already bound, and when none is bound the calls below fail into the
                    // catch.
                    IBinder mBinder = peekService(context, new Intent(context, PlayerService.class));
                    PlayerServiceInterface mService = PlayerServiceInterface.Stub.asInterface(mBinder);

                    // The headset hook button is handled like play/pause.
                    if (KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE == keycode || KeyEvent.KEYCODE_HEADSETHOOK == keycode) {
                        if (mService.isPlaying())
                            mService.pause();
                        else {
                            mService.resume();
                        }
                    } else if (KeyEvent.KEYCODE_MEDIA_STOP == keycode) {
                        // Stop is done by pausing and then seeking back to position 0.
                        mService.pause();
                        mService.seekTo(0);
                    } else if (KeyEvent.KEYCODE_MEDIA_NEXT == keycode ) {
                        mService.next();
                    } else if (KeyEvent.KEYCODE_MEDIA_PREVIOUS == keycode ) {
                        mService.prev();
                    }
                }
            }catch(Exception e){
                Log.d("debug","[media button receiver] error: "+e.getLocalizedMessage());
            }
        }//end if matching action;
    }//end of onReceive
}//end of MediaButtonReceiver

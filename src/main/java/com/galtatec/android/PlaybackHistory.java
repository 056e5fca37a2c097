/*
 * Keeps a play history of unique ids. It holds a count and last play time for each id, a ranking
 * of the most-played ids and a list of the most recently played ids, with each list capped at 50
 * entries. reload reads the four collections from the app's private files, and the constructor
 * calls it. push updates all four in memory and then writes the same four files on a new
 * background thread. The two lists are returned as the stored instances, so callers see later
 * pushes.
 */
package com.galtatec.android;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.HashMap;

public class PlaybackHistory {
    /**
     * Caps applied in push; since push adds at most one id per call, removing a single overflow
     * entry is enough to stay at the cap.
     */
    public static int NUM_PLAY_MOST_RECORDS = 50;
    public static int NUM_PLAY_LAST_RECORDS = 50;

    protected HashMap<Long, Integer> playCount = new HashMap<>(); // map of unique ids to play count
    protected HashMap<Long, Long> playDate = new HashMap<>(); // map of unique ids to last play date
    protected ArrayList<Long> playMost = new ArrayList<>(); // list of unique ids, the most played ones
    protected ArrayList<Long> playLast = new ArrayList<>(); // list of unique ids, the most recently played ones

    public PlaybackHistory(Context context) {
        reload(context);
    }

    public ArrayList<Long> getPlayMost() {
        return playMost;
    }

    public ArrayList<Long> getPlayLast() {
        return playLast;
    }

    /**
     * Returns the time in milliseconds from System.currentTimeMillis, as stored by push.
     */
    public long getLastPlayDate(long uniqueId) {
        return playDate.get(uniqueId);
    }

    public int getPlayCount(long uniqueId) {
        return playCount.get(uniqueId);
    }

    /**
     * Each file is read in its own try, so a missing or unreadable file leaves only that field at
     * its current value (empty on first run) while the others still load. The file names match
     * those written by push.
     */
    public void reload(Context context) {
        try (FileInputStream fis = context.openFileInput("history_play_count.dat");
             ObjectInputStream is = new ObjectInputStream(new BufferedInputStream(fis))) {
            playCount = (HashMap<Long, Integer>) is.readObject();
        } catch (Exception e) {
        }
        try (FileInputStream fis = context.openFileInput("history_play_date.dat");
             ObjectInputStream is = new ObjectInputStream(new BufferedInputStream(fis))) {
            playDate = (HashMap<Long, Long>) is.readObject();
        } catch (Exception e) {
        }

        try (FileInputStream fis = context.openFileInput("history_play_most.dat");
             ObjectInputStream is = new ObjectInputStream(new BufferedInputStream(fis))) {
            playMost = (ArrayList<Long>) is.readObject();
        } catch (Exception e) {
        }

        try (FileInputStream fis = context.openFileInput("history_play_last.dat");
             ObjectInputStream is = new ObjectInputStream(new BufferedInputStream(fis))) {
            playLast = (ArrayList<Long>) is.readObject();
        } catch (Exception e) {
        }
    }

    public void push(final Context context, long uniqueId) {
        // The date and count are updated first because the ranking loop below compares against
        // playCount, including the new count for this id.
        playDate.put(uniqueId, System.currentTimeMillis());
        int count;
        if(playCount.containsKey(uniqueId)){
            count = playCount.get(uniqueId)+1;
        }else{
            count = 1;
        }
        playCount.put(uniqueId, count); // update play count

        // update most played list
        if(playMost.size()>0){
            // Walks backwards so removing an entry does not shift indices not yet checked; this
            // drops the id's old rank before it is reinserted.
            for (int i = playMost.size()-1;i>=0;i--) {
                if(playMost.get(i) == uniqueId){
                    playMost.remove(i);
                }
            }
            boolean inserted = false;
            // Inserts before the first id whose count is less than or equal to the new count, so
            // the pushed id wins ties. Example: [A=5, B=3] and C rises to 3: index 0 fails (3 <
            // 5), index 1 passes (3 >= 3), giving [A, C, B].
            for (int i = 0;i<playMost.size();i++) {
                if(count >= playCount.get(playMost.get(i))){
                    playMost.add(i, uniqueId);
                    inserted = true;
                    break;
                }
            }
            if(!inserted){
                // lowest play count so far, goes to the end
                playMost.add(uniqueId);
            }
            // Only one entry can be over the cap, so removing index NUM_PLAY_MOST_RECORDS drops
            // the lowest-ranked id.
            if(playMost.size()>NUM_PLAY_MOST_RECORDS){
                // keep only top N records
                playMost.remove(NUM_PLAY_MOST_RECORDS);
            }
        }else{
            playMost.add(uniqueId);
        }

        // update most recently played list
        playLast.add(0,uniqueId);
        // The id was just put at index 0, so the scan stops at 1 and removes any older copy.
        // Example: [B, A, C] push A gives [A, B, A, C], then index 2 is removed, giving [A, B, C].
        for (int i = playLast.size()-1;i>=1;i--) {
            if(playLast.get(i) == uniqueId){
                playLast.remove(i);
            }
        }
        if(playLast.size()>NUM_PLAY_LAST_RECORDS){
            // keep only top M records
            playLast.remove(NUM_PLAY_LAST_RECORDS);
        }

        // File writes run off the calling thread so push returns without waiting on IO. Each file
        // has its own try, so one failed write does not stop the other three, and MODE_PRIVATE
        // replaces the previous file content.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try (FileOutputStream fos = context.openFileOutput("history_play_date.dat", Context.MODE_PRIVATE);
                     ObjectOutputStream os = new ObjectOutputStream(new BufferedOutputStream(fos))) {
                    FileLock lock = fos.getChannel().lock();
                    os.writeObject(playDate);
                    lock.release();
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d("debug", "Error writing play date history to cache: " + e.getLocalizedMessage());
                }

                try (FileOutputStream fos = context.openFileOutput("history_play_count.dat", Context.MODE_PRIVATE);
                     ObjectOutputStream os = new ObjectOutputStream(new BufferedOutputStream(fos))) {
                    FileLock lock = fos.getChannel().lock();
                    os.writeObject(playCount);
                    lock.release();
                } catch (Exception e) {
                    Log.d("debug", "Error writing play count history to cache: "+e.getLocalizedMessage());
                }

                try (FileOutputStream fos = context.openFileOutput("history_play_most.dat", Context.MODE_PRIVATE);
                     ObjectOutputStream os = new ObjectOutputStream(new BufferedOutputStream(fos))) {
                    FileLock lock = fos.getChannel().lock();
                    os.writeObject(playMost);
                    lock.release();
                } catch (Exception e) {
                    Log.d("debug", "Error writing play most history to cache: "+e.getLocalizedMessage());
                }

                try (FileOutputStream fos = context.openFileOutput("history_play_last.dat", Context.MODE_PRIVATE);
                     ObjectOutputStream os = new ObjectOutputStream(new BufferedOutputStream(fos))) {
                    FileLock lock = fos.getChannel().lock();
                    os.writeObject(playLast);
                    lock.release();
                } catch (Exception e) {
                    Log.d("debug", "Error writing play last history to cache: "+e.getLocalizedMessage());
                }
            }
        });
        t.start();
    }
}

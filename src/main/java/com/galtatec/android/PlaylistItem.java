/*
 * Stores one playlist entry as a song id and a version id, and packs them into one long as
 * songId*100 + versionId. The long constructor reverses this: 1234 gives songId 12 and versionId
 * 34, so a round trip holds only for versionId from 0 to 99.
 */
package com.galtatec.android;

import java.io.Serializable;

public class PlaylistItem implements Serializable {
    public int songId;
    public int versionId;

    public PlaylistItem(int songId, int versionId){
        this.songId = songId;
        this.versionId = versionId;
    }

    public PlaylistItem(long uniqueId){
        this.songId    = (int)(uniqueId/100);
        this.versionId = (int)(uniqueId%100);
    }

    // evaluate by song id and version id
    @Override
    public boolean equals(Object obj) {
        if (obj==null) return false;
        if (obj==this) return true;
        if (obj instanceof PlaylistItem) {
            PlaylistItem other = (PlaylistItem) obj;
            return other.songId==songId && other.versionId==versionId;
        }
        return false;
    }

    public long getUniqueId(){
        // Casting before the multiply keeps songId*100 in long range.
        return (long)songId*100+versionId;
    }
}

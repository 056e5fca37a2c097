/*
 * Holds an ordered list of song references, each a songId and versionId pair, and resolves them
 * against a shared mp3List catalogue supplied by the constructor or setMP3Source. Both add methods
 * skip a pair that is already present, insert adds without checking, and remove takes out the
 * first match. The index-based getters first map a playlist position to a catalogue position with
 * mp3Index, which scans mp3List for an entry with matching id and versionId, and then read one
 * field from that entry. Two playlists compare equal when their titles match.
 */
package com.galtatec.android;

import java.io.Serializable;
import java.util.ArrayList;

public class Playlist extends ArrayList<PlaylistItem> implements Serializable {

    /**
     * Set from DEFAULT or CUSTOM; PlaylistListAdapter shows the overflow button only when this is
     * true.
     */
    private boolean isCustom;
    public static final boolean DEFAULT = false;
    public static final boolean CUSTOM = true;
    private String title;
    /**
     * Catalogue that positions are resolved against; only the reference is stored, so changes made
     * through other holders of the same list show here.
     */
    private ArrayList<MP3ListItem> mp3List;

    public Playlist( ArrayList<MP3ListItem> mp3List, String title, boolean isCustom){
        super();
        this.mp3List = mp3List;
        this.title = title;
        this.isCustom = isCustom;
    }

    // evaluate by title
    @Override
    public boolean equals(Object obj) {
        if (obj==null) return false;
        if (obj==this) return true;
        if (obj instanceof Playlist) {
            Playlist other = (Playlist) obj;
            // Compares titles only, so two playlists with different items but the same title are
            // equal.
            return other.title.equals(this.title);
        }
        return false;
    }

    /**
     * Returns with no change if the pair is already present, so repeated adds keep one copy; each
     * add scans the whole list.
     */
    public void add(int songId, int versionId){
        for(PlaylistItem p: this){
            if (p.songId==songId && p.versionId==versionId){
                return;
            }
        }
        super.add(new PlaylistItem(songId, versionId));
    }

    /**
     * Uses the same duplicate rule as the pair version, compared on getUniqueId; PlaylistItem
     * splits uniqueId 1234 into songId 12 and versionId 34.
     */
    public void add(long uniqueId){
        for(PlaylistItem p: this){
            if (p.getUniqueId()==uniqueId){
                return;
            }
        }
        super.add(new PlaylistItem(uniqueId));
    }

    public void remove(int songId, int versionId){
        for(PlaylistItem p: this){
            if (p.songId==songId && p.versionId==versionId){
                // ArrayList.remove(Object) drops the first item equal to p by PlaylistItem.equals;
                // returning at once keeps the for-each loop from going on after the list has
                // changed.
                this.remove(p);
                return;
            }
        }
    }

    /**
     * Unlike add, this inserts without a duplicate check; index must be between 0 and size(), or
     * ArrayList throws IndexOutOfBoundsException.
     */
    public void insert(int songId, int versionId, int index){
        super.add(index, new PlaylistItem(songId, versionId));
    }

    public boolean isCustom(){
        return isCustom;
    }

    public void setMP3Source( ArrayList<MP3ListItem> mp3List){
        this.mp3List = mp3List;
    }


    public void setTitle(String title){
        this.title = title;
    }

    public String getTitle(){
        return title;
    }

    public boolean contains(int songId, int versionId){
        for (int i=0; i<size(); i++){
            if (get(i).songId==songId && get(i).versionId==versionId)
                return true;
        }
        return false;
    }

    public boolean containsUniqueID(long uniqueId){
        for (int i=0; i<size(); i++){
            if (get(i).getUniqueId()==uniqueId)
                return true;
        }
        return false;
    }

    /**
     * Matches by id pair rather than by reference, so an equal item built elsewhere is found;
     * returns -1 when the pair is absent.
     */
    public int positionOf(PlaylistItem item){
        for (int i=0; i<size(); i++){
            if (get(i).songId==item.songId && get(i).versionId==item.versionId)
                return i;
        }
        return -1;
    }

    public int positionOf(int songId, int versionId){
        for (int i=0; i<size(); i++){
            if (get(i).songId==songId && get(i).versionId==versionId)
                return i;
        }
        return -1;
    }

    /**
     * Returns -1 for an out-of-range position, a null item or a pair absent from mp3List. Example:
     * item 2 holds songId 7, versionId 1; if mp3List entry 4 has id 7 and versionId 1, the result
     * is 4.
     */
    public int mp3Index(int index){
        if (index < 0 || index >= size()) return -1;
        if (get(index)==null) return -1;

        int id = get(index).songId;
        int versionId = get(index).versionId;

        for(int i=0; i<mp3List.size(); i++){
            if (mp3List.get(i).id==id && mp3List.get(i).versionId==versionId){
                return i;
            }
        }
        return -1;
    }

    public MP3ListItem getMP3ListItem(int index){
        int mp3Index = mp3Index(index);
        return mp3Index==-1 ? null : mp3List.get(mp3Index);

    }

    /**
     * Searches the catalogue rather than the playlist items, using ArrayList.indexOf on mp3List.
     */
    public int indexOf(MP3ListItem mp3){
        if (mp3==null) return -1;
        return mp3List.indexOf(mp3);
    }

    /**
     * Reads the playlist item directly, so it works even when the pair has no entry in mp3List.
     */
    public int getIdAtIndex(int index) {
        return get(index).songId;
    }

    public int getVersonIdAtIndex(int index) {
        return get(index).versionId;
    }

    /**
     * This getter and the ones below need a position that resolves in mp3List; when mp3Index gives
     * -1, mp3List.get throws IndexOutOfBoundsException.
     */
    public int getId(int index) {
        return mp3List.get(mp3Index(index)).id;
    }

    public String getIdStr(int index) {
        return mp3List.get(mp3Index(index)).idStr;
    }

    public int getVersionId(int index) {
        return mp3List.get(mp3Index(index)).versionId;
    }

    public String getTitle(int index) {
        return mp3List.get(mp3Index(index)).title;
    }

    public int getAlbumId(int index) {
        return mp3List.get(mp3Index(index)).albumId;
    }

    public String getAlbumTitle(int index) {
        return mp3List.get(mp3Index(index)).albumTitle;
    }

    public String getVersionTitle(int index) {
        return mp3List.get(mp3Index(index)).versionTitle;
    }

    public String getCategory(int index) {
        return mp3List.get(mp3Index(index)).category;
    }

    public String getLyrics(int index) {
        return mp3List.get(mp3Index(index)).lyrics;
    }

    public String getUrl(int index) {
        return mp3List.get(mp3Index(index)).url;
    }

    public int getFilemtime(int index) {
        return mp3List.get(mp3Index(index)).filemtime;
    }

    public int getFilesize(int index) {
        return mp3List.get(mp3Index(index)).filesize;
    }

    /**
     * Changes the item in place; unlike add, it does not check whether the new pair already exists
     * in the list.
     */
    public void setVersionId(int index, int versionId){
        get(index).versionId = versionId;
    }
}

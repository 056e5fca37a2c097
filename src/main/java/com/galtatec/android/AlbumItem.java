/*
 * Holds one album record. It is Serializable so lists of albums can be cached with object streams,
 * as the album details screen reads them from album_list.dat.
 */
package com.galtatec.android;

import java.io.Serializable;

public class AlbumItem implements Serializable {
	
	public int id;
	public String title;
	public String desc;
	public String details;
	public String coverImg;
	public int mtime;
	
	public AlbumItem(int id, String title, String desc, String details, String coverImg, int mtime) {
		this.id = id;
		this.title = title;
		this.desc = desc;
		this.details = details;
		this.coverImg = coverImg;
		this.mtime = mtime;
	}
	
	public int getId() {
		return this.id;
	}
	
	public String getTitle() {
		return this.title;
	}
	
	public String getDesc() {
		return this.desc;
	}
	
	public String getDetails() {
		return this.details;
	}
	
	public String getCoverImg() {
		return this.coverImg;
	}
	
	public int mtime() {
		return this.mtime;
	}
	
	public String getGridViewTitle() {
		// The description is preferred when present. For example, desc "" with title "Hymns"
		// returns "Hymns".
		return desc.equals("") ? title : desc;
	}
	
}

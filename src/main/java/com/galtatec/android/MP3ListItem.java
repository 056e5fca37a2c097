/*
 * Holds one song version from the list API and can be serialized. Identity is the pair of id and
 * versionId: equals compares only those two, and getUniqueId packs them into one long that the
 * static helpers unpack again. getCachePath and getBlurredAlbumIcon build a local file path and a
 * server image URL from the fields.
 */
package com.galtatec.android;

import java.io.Serializable;

public class MP3ListItem implements Serializable {
	/**
	 * Indexed by versionId; versionIdFromCode returns the lowest index holding a code, so a code
	 * stored at several indexes maps back to the first one.
	 */
	public static volatile String[] versionCode = {"", "F", "S", "N", "D", "M", "J", "O", "O", "O",
												   "O", "O", "O", "O", "O", "O", "O", "O", "O", "O",
												   "O", "O", "O", "O", "O", "O", "O"};

	protected int id = 0;
	protected String idStr = "";
	protected int versionId = 0;
	protected String title = "";
	protected int albumId = 0;
	protected String albumTitle = "";
	protected String versionTitle = "";
	protected String category = "";
	protected String url = "";
	protected int filemtime = 0;
	protected int filesize = 0;
	protected String lyrics;

	public MP3ListItem(int _id, int _versionId, String _title, int _albumId,
			String _albumTitle, String _versionTitle, String _category,
			String _lyrics, String _url, int _filemtime,
			int _filesize) {
		id = _id;
		// Appending to "" gives the decimal text, for example 42 becomes "42".
		idStr += _id;
		versionId = _versionId;
		title = _title;
		albumId = _albumId;
		albumTitle = _albumTitle;
		versionTitle = _versionTitle;
		category = _category;
		lyrics = _lyrics;
		url = _url;
		filemtime = _filemtime;
		filesize = _filesize;
	}

	@Override
	public boolean equals(Object object) {
		boolean sameSame = false;

		if (object != null) {
			if (object == this) {
				sameSame = true;
			} else if (object instanceof MP3ListItem) {
				MP3ListItem that = (MP3ListItem) object;
				// Title, URL and the other fields are ignored when comparing.
				if (that.id == this.id && that.versionId == this.versionId) {
					sameSame = true;
				}
			}
		}

		return sameSame;
	}

	public String getCachePath(HelperContext context) {
		// The file time is part of the name, so a newer server file gets a new path; id 42,
		// version 3 and time 987 give root/42_3_987.mp3.
		return context.getHelper().getRootPath() + "/" + id + "_" + versionId + "_"
				+ filemtime + ".mp3";
	}

	public int getId() {
		return id;
	}

	public String getIdStr() {
		return idStr;
	}

	public int getVersionId() {
		return versionId;
	}

	public String getTitle() {
		return title;
	}

	public int getAlbumId() {
		return albumId;
	}

	public String getAlbumTitle() {
		return albumTitle;
	}

	public String getVersionTitle() {
		return versionTitle;
	}

	public String getVersionCode() {
		// A versionId outside the table's range throws ArrayIndexOutOfBoundsException.
		return versionCode[versionId];
	}

	public String getCategory() {
		return category;
	}

	public String getLyrics() {
		return lyrics;
	}

	public String getUrl() {
		return url;
	}

	public int getFilemtime() {
		return filemtime;
	}

	public int getFilesize() {
		return filesize;
	}

	public long getUniqueId() {
		// id 42 and version 3 give 4203, and the helpers below recover 42 and 3; the 100L keeps
		// the product in long range. This holds only for versionId values from 0 to 99.
		return id * 100L + versionId;
	}

	public static int songIdFromUniqueId(long uniqueId) {
		return (int) (uniqueId / 100);
	}

	public static int versionIdFromUniqueId(long uniqueId) {
		return (int) (uniqueId % 100);
	}

	public static int versionIdFromCode(String code) {
		for (int i = 0; i < versionCode.length; i++) {
			if (versionCode[i].equals(code)) {
				return i;
			}
		}

		// -1 means no entry matched.
		return -1;
	}

	public String getBlurredAlbumIcon(String serverURL) {
		return serverURL + "/images/album/app_icon_blur/galtatec_" + albumId
				+ ".jpg";
	}
}

/*
 * Holds a folder path and a photo path together as one serializable pair for storing or passing
 * around.
 */
package com.teltario.livewallpaper.myframe.utils;

import java.io.Serializable;

public class AlbumPath implements Serializable {
	private static final long serialVersionUID = 1L;

	public String mFolderPath;
	public String mPhotoPath;

	public AlbumPath(String folderPath, String photoPath) {
		mFolderPath = folderPath;
		mPhotoPath = photoPath;
	}

}

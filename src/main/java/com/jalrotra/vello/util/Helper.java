package com.jalrotra.vello.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.TypedValue;

import com.jalrotra.vello.model.Greet;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Screen units and the app's files: raw recordings sit directly in the recording directory, each
 * contribution's trimmed clips and preview image in a folder named by its id.
 */
public class Helper {

	public static int dipToPixels(Context context, float dip) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, context.getResources().getDisplayMetrics());
	}

	/**
	 * The "Vello" folder on external storage, created if missing; the path ends in "/".
	 */
	public static String getRecordingDirectory() {
		File dir = new File(Environment.getExternalStorageDirectory(), "Vello");
		if (!dir.exists())
			dir.mkdirs();
		return dir.getAbsolutePath() + "/";
	}

	/**
	 * Keeps the gallery from listing the app's videos.
	 */
	public static void createMediaIgnore() {
		try {
			new File(getRecordingDirectory(), ".nomedia").createNewFile();
		} catch (IOException e) {
			L.d("Unable to create .nomedia: " + e);
		}
	}

	/**
	 * The raw recording of one camera session, e.g. "1400000000000_0.mp4".
	 */
	public static File getRecordingFile(Greet greet, int session) {
		return new File(getRecordingDirectory() + greet.getTimeCreated() + "_" + session + ".mp4");
	}

	public static void createContributionFolder(String id) {
		getLocalContributionFolder(id).mkdirs();
	}

	public static File getLocalContributionFolder(String id) {
		return new File(getRecordingDirectory() + id + "/");
	}

	/**
	 * The n-th trimmed clip (1-based) of a contribution.
	 */
	public static File getTrimmedFile(int n, String contributionId) {
		return new File(getLocalContributionFolder(contributionId), "clip_" + n + ".mp4");
	}

	/**
	 * Number of .mp4 files in the folder; 0 if it does not exist.
	 */
	public static int dirVideoCount(File folder) {
		File[] files = folder.listFiles();
		int count = 0;
		if (files != null)
			for (File f : files)
				if (f.isFile() && f.getName().endsWith(".mp4"))
					count++;
		return count;
	}

	/**
	 * Writes the bitmap as a JPEG to recordingDirectory/folder/name; a null bitmap writes nothing.
	 */
	public static void storeImage(Bitmap image, String folder, String name) {
		if (image == null) {
			L.d("No image to store: " + name);
			return;
		}
		File dir = new File(getRecordingDirectory() + folder);
		dir.mkdirs();
		try {
			FileOutputStream out = new FileOutputStream(new File(dir, name));
			image.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
		} catch (IOException e) {
			L.d("Unable to store image " + name + ": " + e);
		}
	}

	/**
	 * Deletes the files directly in the folder but the .nomedia that hides them from the gallery;
	 * subfolders and their contents stay.
	 */
	public static void DeleteNonRecursive(File folder) {
		File[] files = folder.listFiles();
		if (files != null)
			for (File f : files)
				if (f.isFile() && !f.getName().equals(".nomedia"))
					f.delete();
	}
}

package com.jalrotra.vello.util;

import com.jalrotra.vello.model.Contribution;
import com.jalrotra.vello.model.Greet;
import com.jalrotra.vello.ui.BaseActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

/**
 * Fetches the server's video of each contribution that has no local first clip into that clip's
 * file, so later plays are local.
 */
public class VideoDownloadManager {

	/**
	 * Ids of the contributions being fetched now.
	 */
	private final Set<String> downloading = new HashSet<String>();

	/**
	 * Returns whether any download was started.
	 */
	public boolean download(Greet greet) {
		boolean started = false;
		for (Contribution c : greet.getContributionsAL()) {
			final String id = c.getId();
			if (id == null || Helper.getTrimmedFile(1, id).exists())
				continue;
			synchronized (downloading) {
				if (!downloading.add(id))
					continue;
			}
			final String url = BaseActivity.getServerUrl() + "/contribution-asset/getvideo?contributionid=" + id + "&filetype=mp4";
			new Thread(new Runnable() {
				public void run() {
					try {
						fetch(url, Helper.getTrimmedFile(1, id));
					} catch (IOException e) {
						L.d("Download of contribution " + id + " failed: " + e);
					} finally {
						synchronized (downloading) {
							downloading.remove(id);
						}
					}
				}
			}).start();
			started = true;
		}
		return started;
	}

	/**
	 * Writes to a temporary file beside the target and renames it when complete, so a partial
	 * file is never taken for a clip.
	 */
	private static void fetch(String url, File target) throws IOException {
		target.getParentFile().mkdirs();
		File part = new File(target.getPath() + ".part");
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + conn.getResponseCode());
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(part);
			try {
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) != -1)
					out.write(buf, 0, n);
			} finally {
				out.close();
				in.close();
			}
			if (!part.renameTo(target))
				throw new IOException("Unable to rename " + part);
		} finally {
			conn.disconnect();
			part.delete();
		}
	}
}

/*
 * doInBackground names the file, streams the URL's bytes into it and returns it, or null on any
 * IOException; onPostExecute then gets that result on the main thread and shows a toast either
 * way.
 */
package com.selverel;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Saves the file at url in the download folder that ImagesFragment lists, hands it to the media
 * scanner, and with repost offers it to share.
 */
public class Download extends AsyncTask<Void, Void, File> {

    private final Activity activity;
    private final String url;
    private final boolean isImage, repost;

    public Download(Activity activity, String url, boolean isImage, boolean repost) {
        this.activity = activity;
        this.url = url;
        this.isImage = isImage;
        this.repost = repost;
    }

    @Override
    protected File doInBackground(Void... params) {
        File dir = new File(Environment.getExternalStorageDirectory() + "/"
                + activity.getString(R.string.download_path));
        dir.mkdirs();
        // The name is the last path segment, so a query string is dropped: a URL ending
        // /pic.jpg?size=1 saves as pic.jpg; a URL with no path gets the current milliseconds plus
        // .jpg or .mp4, chosen by isImage.
        String name = Uri.parse(url).getLastPathSegment();
        if (name == null || name.isEmpty())
            name = System.currentTimeMillis() + (isImage ? ".jpg" : ".mp4");
        // An existing file of that name is overwritten, since FileOutputStream truncates it.
        File file = new File(dir, name);
        try (InputStream in = new URL(url).openStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            // read blocks until it has at least one byte or reaches the end, so the loop ends only
            // at -1.
            for (int n; (n = in.read(buffer)) > 0; )
                out.write(buffer, 0, n);
            return file;
        } catch (IOException e) {
            // Any I/O failure, such as an HTTP 404 that makes openStream throw, becomes null for
            // the failure toast.
            return null;
        }
    }

    @Override
    protected void onPostExecute(File file) {
        if (file == null) {
            Toast.makeText(activity, R.string.download_failed, Toast.LENGTH_LONG).show();
            return;
        }
        MediaScannerConnection.scanFile(activity, new String[] {file.getAbsolutePath()}, null, null);
        Toast.makeText(activity, activity.getString(R.string.saved_to, file.getAbsolutePath()), Toast.LENGTH_LONG).show();
        if (repost) {
            Intent share = new Intent(Intent.ACTION_SEND)
                    .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file))
                    .setType(isImage ? "image/*" : "video/*");
            activity.startActivity(Intent.createChooser(share, activity.getString(R.string.repost)));
        }
    }
}

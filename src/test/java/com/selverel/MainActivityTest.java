/*
 * Runs MainActivity under Robolectric against a local HttpServer that serves pages carrying og
 * meta tags and the media they name, noting each requested path. Tests press the real views, pump
 * the main looper while background work runs, and then check views, toasts, started intents, saved
 * files and the downloads list. The media content provider is registered before the activity
 * starts so the downloads screen can query it.
 */
package com.selverel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.providers.media.MediaProvider;
import com.beardedhen.androidbootstrap.BootstrapButton;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Bodies served for /pic.jpg and /clip.mp4; tests compare saved files with them byte for byte.
     */
    private static final byte[] PICTURE = {1, 2, 3, 4, 5}, CLIP = {6, 7, 8};

    /**
     * Paths the server has answered, in order; handler threads add to it while the test thread
     * reads it, so it is a copy-on-write list.
     */
    private final List<String> requested = new CopyOnWriteArrayList<>();
    private HttpServer server;
    private String base;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; base uses the one actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Each page holds og meta tags pointing back at this server; the query string on the image
        // URL tests that saved names drop it, while /broken points at /gone.jpg and /missing is
        // never served, so both get a 404 from HttpServer.
        serve("/image", meta("image", "/pic.jpg?size=1").getBytes());
        serve("/video", (meta("image", "/pic.jpg") + meta("video:secure_url", "/clip.mp4")).getBytes());
        serve("/broken", meta("image", "/gone.jpg").getBytes());
        serve("/pic.jpg", PICTURE);
        serve("/clip.mp4", CLIP);
        server.start();
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        activity = Robolectric.setupActivity(MainActivity.class);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * For example meta("image", "/pic.jpg") gives a tag whose content is base plus /pic.jpg, an
     * absolute URL on this server.
     */
    private String meta(String property, String path) {
        return "<meta property=\"og:" + property + "\" content=\"" + base + path + "\">";
    }

    /**
     * Answers every request under path with 200, a Content-Length of the body and the whole body,
     * after noting the request path.
     */
    private void serve(String path, byte[] body) {
        server.createContext(path, exchange -> {
            requested.add(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    /**
     * Alternates moving the main looper's clock on 50 ms with 10 ms of real sleep, so background
     * threads and posted callbacks both progress; after 500 rounds it asserts, failing if still
     * not done.
     */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Depth-first search for a TextView whose text equals text exactly; visibility is not checked.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        return false;
    }

    private boolean shows(int string) {
        return shows(activity.getWindow().getDecorView(), activity.getString(string));
    }

    private void enter(String path) {
        ((EditText) activity.findViewById(R.id.url)).setText(base + path);
    }

    private void check(String path) {
        enter(path);
        activity.findViewById(R.id.checkBtn).performClick();
    }

    /**
     * The path Download writes to: the external storage root, then the download_path folder, then
     * the name.
     */
    private File downloaded(String name) {
        return new File(Environment.getExternalStorageDirectory(), activity.getString(R.string.download_path) + "/" + name);
    }

    /**
     * Idles 100 ms so the options menu exists, then matches views whose content description
     * contains the title; exactly one must match.
     */
    private View menuItem(int title) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ArrayList<View> items = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(items, activity.getString(title), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertEquals(1, items.size());
        return items.get(0);
    }

    @Test
    public void start() {
        assertTrue(activity.findViewById(R.id.url).isShown());
        assertTrue(activity.findViewById(R.id.pasteBtn).isShown());
        assertTrue(activity.findViewById(R.id.checkBtn).isShown());
        assertFalse(activity.findViewById(R.id.image).isShown());
        assertFalse(activity.findViewById(R.id.downloadLayout).isShown());
        assertTrue(menuItem(R.string.guide).isShown());
        assertTrue(menuItem(R.string.downloads).isShown());
    }

    @Test
    public void pasteFillsTheFieldWithTheTrimmedClip() {
        EditText url = activity.findViewById(R.id.url);
        url.setText("typed");
        // The clipboard starts empty, so this press leaves the typed text alone.
        activity.findViewById(R.id.pasteBtn).performClick();
        assertEquals("typed", url.getText().toString());
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("link", "  https://example.com/p/1 \n"));
        activity.findViewById(R.id.pasteBtn).performClick();
        assertEquals("https://example.com/p/1", url.getText().toString());
    }

    @Test
    public void checkShowsThePreviewAndWhatWillBeDownloaded() throws Exception {
        BootstrapButton download = activity.findViewById(R.id.downloadBtn);
        check("/image");
        // The preview counts only once it is shown and its image was actually fetched from the
        // server.
        idleUntil(() -> activity.findViewById(R.id.image).isShown() && requested.contains("/pic.jpg"));
        assertTrue(activity.findViewById(R.id.downloadLayout).isShown());
        assertEquals(activity.getString(R.string.download_image), download.getText().toString());

        // The /video page names both an image and a video; the button should then offer the video.
        check("/video");
        idleUntil(() -> download.getText().toString().equals(activity.getString(R.string.download_video)));

        // /missing has no server context, so the fetch gets 404; the screen should show wrong_url
        // and hide what the earlier checks showed.
        check("/missing");
        idleUntil(() -> shows(R.string.wrong_url));
        assertFalse(activity.findViewById(R.id.image).isShown());
        assertFalse(activity.findViewById(R.id.downloadLayout).isShown());
    }

    @Test
    public void downloadSavesTheFileThatThePageNames() throws Exception {
        // Downloads straight from the typed page URL, with no check first; the page's image URL
        // carries ?size=1, yet the file is saved as pic.jpg.
        enter("/image");
        activity.findViewById(R.id.downloadBtn).performClick();
        idleUntil(() -> shows(R.string.downloading));
        File file = downloaded("pic.jpg");
        idleUntil(() -> activity.getString(R.string.saved_to, file.getAbsolutePath()).equals(ShadowToast.getTextOfLatestToast()));
        assertArrayEquals(PICTURE, Files.readAllBytes(file.toPath()));

        // /broken names /gone.jpg, which the server answers with 404, so Download returns null and
        // the failure toast appears.
        enter("/broken");
        activity.findViewById(R.id.downloadBtn).performClick();
        idleUntil(() -> activity.getString(R.string.download_failed).equals(ShadowToast.getTextOfLatestToast()));

        // With requested cleared and no active network, ConnectionDetector reports offline and the
        // test proves no HTTP request went out.
        requested.clear();
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        activity.findViewById(R.id.downloadBtn).performClick();
        idleUntil(() -> shows(R.string.check_internet));
        assertTrue(requested.isEmpty());
    }

    @Test
    public void repostSavesTheCheckedFileAndSharesIt() throws Exception {
        check("/video");
        idleUntil(() -> activity.findViewById(R.id.downloadLayout).isShown());
        activity.findViewById(R.id.repostBtn).performClick();
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("video/*", share.getType());
        // The shared stream is the video from og:video:secure_url, not the page's og:image.
        assertEquals(Uri.fromFile(downloaded("clip.mp4")), share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertArrayEquals(CLIP, Files.readAllBytes(downloaded("clip.mp4").toPath()));
    }

    @Test
    public void guideOpensOnceTheAdHasNone() {
        menuItem(R.string.guide).performClick();
        // Runs work posted to the main looper, including any ad callback posted there, before the
        // started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(HowToActivity.class.getName(), next.getComponent().getClassName());
        HowToActivity guide = Robolectric.buildActivity(HowToActivity.class, next).setup().get();
        assertTrue(shows(guide.getWindow().getDecorView(), guide.getString(R.string.guide_text)));
    }

    /**
     * Each call starts and builds a fresh downloads activity, so it lists the files on disk at
     * that moment.
     */
    private DownloadsHistoryActivity openDownloads() {
        menuItem(R.string.downloads).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(DownloadsHistoryActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(DownloadsHistoryActivity.class, next).setup().get();
    }

    private static String name(ListView list, int row) {
        // Row views come straight from the adapter, without layout; each row must have an icon
        // drawable.
        View view = list.getAdapter().getView(row, null, list);
        assertNotNull(((ImageView) view.findViewById(R.id.imgIcon)).getDrawable());
        return ((TextView) view.findViewById(R.id.txtTitle)).getText().toString();
    }

    @Test
    public void downloadsListsTheSavedImagesNewestFirst() throws Exception {
        assertEquals(0, ((ListView) openDownloads().findViewById(R.id.latest_grid)).getCount());

        // Written directly into the download folder as real 8 by 8 PNG files, not through
        // Download.
        File older = downloaded("older.png"), newer = downloaded("newer.png");
        older.getParentFile().mkdirs();
        for (File file : new File[] {older, newer})
            try (OutputStream out = new FileOutputStream(file)) {
                Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        // The media provider reports lastModified as datetaken, so these times fix the order: the
        // 1,500,000,000,000 ms file should list first.
        older.setLastModified(1_000_000_000_000L);
        newer.setLastModified(1_500_000_000_000L);
        DownloadsHistoryActivity downloads = openDownloads();
        ListView list = downloads.findViewById(R.id.latest_grid);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("newer.png", name(list, 0));
        assertEquals("older.png", name(list, 1));
        shadowOf(Looper.getMainLooper()).idle();
        // Row 1 is older.png; clicking it should open that file for viewing as an image.
        assertTrue(shadowOf(list).performItemClick(1));
        Intent view = shadowOf(downloads).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("file://" + older.getPath()), view.getData());
        assertEquals("image/*", view.getType());
    }
}

/*
 * Takes a post URL from the user, fetches its page, and reads Open Graph meta tags with Jsoup to
 * find an image or video to save. Check calls show, which fills the preview, sets the download
 * button label, and stores fileUrl and isImage. Repost then reads these through a Download task.
 * Download calls download, which fetches the page again and picks the media by itself, so it does
 * not depend on a prior Check. Around these flows the activity loads a banner, a timed
 * interstitial, interstitials after a download tap and before either menu screen, and a rewarded
 * video on each Check.
 */
package com.selverel;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.android.volley.toolbox.ImageLoader;
import com.beardedhen.androidbootstrap.BootstrapButton;
import com.devspark.appmsg.AppMsg;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class MainActivity extends AppCompatActivity {

    /**
     * Media URL from the most recent successful show; Repost reads it, and download does not.
     */
    String fileUrl;
    Activity activity;
    ConnectionDetector connectionDetector;
    ImageLoader imageLoader;
    Document doc = null;
    CustomImageView image;
    BootstrapButton checkBtn, pasteBtn, downloadBtn, repostBtn;
    EditText urlEditText;
    private AdView adView;
    LinearLayout downloadLayout;
    private InterstitialAd fullScreenAd;
    private AdRequest fullScreenRequest;
    /**
     * Static, so these flags outlive activity recreation within the process. ad_shown is shared by
     * the 60-second timer and the guide menu item, and ad_shown2 belongs to the downloads menu
     * item alone.
     */
    private static boolean ad_shown = false, ad_shown2 = false;
    ClipboardManager clipboard;
    private final UnityAdsListener unityAdsListener = new UnityAdsListener();
    /**
     * Set by show's success callback and read by Repost to choose the image or video form of
     * Download; it stays false until a Check succeeds.
     */
    boolean isImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        imageLoader = MyApp.getInstance().getImageLoader();
        activity = this;
        connectionDetector = new ConnectionDetector(this);

        checkBtn = (BootstrapButton) findViewById(R.id.checkBtn);
        pasteBtn = (BootstrapButton) findViewById(R.id.pasteBtn);
        downloadBtn = (BootstrapButton) findViewById(R.id.downloadBtn);
        repostBtn = (BootstrapButton) findViewById(R.id.repostBtn);
        urlEditText = (EditText) findViewById(R.id.url);

        pasteBtn.setBootstrapBrand(new CustomBootstrapStyle(this));
        checkBtn.setBootstrapBrand(new CustomBootstrapStyle(this));
        downloadBtn.setBootstrapBrand(new CustomBootstrapStyle(this));
        repostBtn.setBootstrapBrand(new CustomBootstrapStyle(this));

        downloadLayout = (LinearLayout) findViewById(R.id.downloadLayout);

        adView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        // Runs 60000 ms, or 60 seconds, after onCreate. Because ad_shown is static, a recreated
        // activity skips the ad once one was shown, and the flag is set just before show.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                if (!ad_shown) {
                    fullScreenAd = new InterstitialAd(getApplicationContext());
                    fullScreenAd.setAdUnitId(getResources().getString(R.string.interstitial_ads_id));

                    fullScreenRequest = new AdRequest.Builder().build();
                    fullScreenAd.loadAd(fullScreenRequest);
                    fullScreenAd.setAdListener(new AdListener() {
                        @Override
                        public void onAdLoaded() {
                            ad_shown = true;
                            fullScreenAd.show();
                        }
                    });
                }
            }
        }, 60000);

        // Initializes Unity Ads only when the rewardedVideo placement is not already ready; Check
        // retries the same call later.
        if(!UnityAds.isReady("rewardedVideo"))
            UnityAds.initialize(activity, "YOUR_UNITY_GAME_ID", unityAdsListener, false);

        pasteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                // Both the primary clip and its first item's text can be null, as with an empty
                // clipboard or a non-text clip, so both are checked before the text is trimmed
                // into the field.
                if (clipboard.getPrimaryClip() != null && clipboard.getPrimaryClip().getItemAt(0).getText() != null) {
                    urlEditText.setText(clipboard.getPrimaryClip().getItemAt(0).getText().toString().trim());
                }
            }
        });

        image = (CustomImageView) findViewById(R.id.image);

        // Sets the loading drawable both as the network image's default and as its current
        // drawable, so the placeholder appears before any URL is set.
        image.setDefaultImageResId(R.drawable.loading);
        image.setImageDrawable(getResources().getDrawable(R.drawable.loading));

        downloadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only with a connection does it start the download and schedule a fresh
                // interstitial one second later. This ad path ignores ad_shown, so each tap can
                // show one.
                if (connectionDetector.isConnectingToInternet()) {
                    showAppMsg(getResources().getString(R.string.downloading));

                    download(urlEditText.getText().toString().trim());

                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {

                            fullScreenAd = new InterstitialAd(getApplicationContext());
                            fullScreenAd.setAdUnitId(getResources().getString(
                                    R.string.interstitial_ads_id));

                            fullScreenRequest = new AdRequest.Builder().build();
                            fullScreenAd.loadAd(fullScreenRequest);

                            fullScreenAd.setAdListener(new AdListener() {
                                @Override
                                public void onAdLoaded() {

                                    fullScreenAd.show();

                                }

                            });
                        }
                    }, 1000);

                } else {
                    showAppMsg(getResources().getString(R.string.check_internet));
                }
            }
        });

        checkBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                // The loading message is shown only when connected, but show is called either way;
                // with no network, its failure path reports wrong_url.
                if (connectionDetector.isConnectingToInternet()) {
                    showAppMsg(getResources().getString(R.string.loading));
                }

                show(urlEditText.getText().toString().trim());
                // Each Check shows the rewarded video when it is ready; otherwise it initializes
                // again so a later tap can show it.
                if (UnityAds.isReady("rewardedVideo"))
                    UnityAds.show(activity, "rewardedVideo");
                else
                    UnityAds.initialize(activity, "YOUR_UNITY_GAME_ID", unityAdsListener, false);
            }
        });

        repostBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The third Download argument is true for an image, and the fourth is true here
                // and false in download, which marks this as the repost path.
                if (isImage)
                    new Download(activity, fileUrl, true, true).execute();
                else
                    new Download(activity, fileUrl, false, true).execute();
            }
        });
    }

    /**
     * Fetches the page and reads its Open Graph meta tags. With no video tag it is an image; with
     * one or more it is the first video.
     */
    void show(String url) {
        AsyncHttpClient client = new AsyncHttpClient();
        client.get(url, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody) {

                // The response bytes are decoded with the platform default charset before Jsoup
                // parses them as HTML.
                String res = new String(responseBody);

                doc = Jsoup.parse(res);

                // The match is on a substring of the property value, so og:image also catches tags
                // such as og:image:width. Elements.attr returns the content of the first matched
                // element that has it, or an empty string.
                Elements video = doc.getElementsByAttributeValueContaining("property",
                        "og:video:secure_url");
                Elements img = doc.getElementsByAttributeValueContaining("property",
                        "og:image");

                // For example, a page with og:image but no og:video:secure_url tag takes the image
                // branch, and fileUrl becomes that image URL.
                if (video.size() == 0) {

                    isImage = true;
                    downloadBtn.setText(getResources()
                            .getString(R.string.download_image));
                    fileUrl = img.attr("content");

                } else {

                    isImage = false;
                    downloadBtn.setText(getResources()
                            .getString(R.string.download_video));
                    fileUrl = video.attr("content");
                }

                image.setVisibility(View.VISIBLE);
                downloadLayout.setVisibility(View.VISIBLE);
                // The preview always loads the og:image URL, also for video pages, where it
                // supplies the still shown above the buttons.
                image.setImageUrl(img.attr("content"), imageLoader);

            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody, Throwable error) {

                // On failure the preview and the download and repost row are hidden, so Repost
                // cannot be tapped with the stale fileUrl of an earlier page.
                image.setVisibility(View.GONE);
                downloadLayout.setVisibility(View.GONE);

                showAppMsg(getResources().getString(R.string.wrong_url));
            }
        });
    }

    /**
     * Repeats show's fetch and tag test, then hands the chosen URL straight to a Download task
     * with the fourth argument false, without touching fileUrl, isImage or the preview.
     */
    void download(String url) {
        AsyncHttpClient client = new AsyncHttpClient();
        client.get(url, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody) {

                String res = new String(responseBody);

                doc = Jsoup.parse(res);

                Elements video = doc.getElementsByAttributeValueContaining("property",
                        "og:video:secure_url");
                Elements img = doc.getElementsByAttributeValueContaining("property",
                        "og:image");

                if (video.size() == 0) {

                    new Download(activity, img.attr("content"), true, false).execute();

                } else {

                    new Download(activity, video.attr("content"), false, false).execute();

                }
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody, Throwable error) {

                // Every failure, including a bad URL or an HTTP error status, is reported with the
                // check_internet message.
                showAppMsg(getResources().getString(R.string.check_internet));
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The item ids 0 and 1 given here are the cases onOptionsItemSelected switches on.
        menu.add(0, 0, 0, getResources().getString(R.string.guide))
                .setIcon(R.drawable.guide)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS
                        | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        menu.add(0, 1, 0, getResources().getString(R.string.downloads))
                .setIcon(R.drawable.download)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS
                        | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Navigation waits for a fresh interstitial to load. The first load in the process
            // shows it, and HowToActivity opens when it closes, while later loads or a failed load
            // open HowToActivity directly.
            case 0:

                this.fullScreenAd = new InterstitialAd(getApplicationContext());
                this.fullScreenAd.setAdUnitId(getResources().getString(
                        R.string.interstitial_ads_id));

                this.fullScreenRequest = new AdRequest.Builder().build();
                this.fullScreenAd.loadAd(fullScreenRequest);

                this.fullScreenAd.setAdListener(new AdListener() {

                    @Override
                    public void onAdLoaded() {

                        // Because ad_shown is shared with the 60-second timer, once that timer has
                        // shown its ad the guide opens right after loading without showing one.
                        if (!ad_shown) {
                            fullScreenAd.show();

                            ad_shown = true;
                        } else {
                            startActivity(new Intent(getApplicationContext(), HowToActivity.class));
                        }
                    }

                    @Override
                    public void onAdClosed() {
                        startActivity(new Intent(getApplicationContext(), HowToActivity.class));
                    }

                    @Override
                    public void onAdFailedToLoad(int error) {
                        startActivity(new Intent(getApplicationContext(), HowToActivity.class));
                    }
                });
                break;
            case 1:

                this.fullScreenAd = new InterstitialAd(getApplicationContext());
                this.fullScreenAd.setAdUnitId(getResources().getString(
                        R.string.interstitial_ads_id));

                this.fullScreenRequest = new AdRequest.Builder().build();
                this.fullScreenAd.loadAd(fullScreenRequest);

                this.fullScreenAd.setAdListener(new AdListener() {

                    @Override
                    public void onAdLoaded() {

                        // Uses its own flag, so the downloads screen can show one interstitial
                        // even after the timer or the guide already showed theirs.
                        if (!ad_shown2) {
                            fullScreenAd.show();

                            ad_shown2 = true;
                        } else
                            startActivity(new Intent(getApplicationContext(), DownloadsHistoryActivity.class));

                    }

                    @Override
                    public void onAdClosed() {
                        startActivity(new Intent(getApplicationContext(), DownloadsHistoryActivity.class));
                    }

                    @Override
                    public void onAdFailedToLoad(int error) {
                        startActivity(new Intent(getApplicationContext(), DownloadsHistoryActivity.class));
                    }
                });
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showAppMsg(String txt) {
        //Create AppMsg
        AppMsg.Style style = new AppMsg.Style(3 * 1000, R.color.colorPrimary);
        AppMsg mAppMsg = AppMsg.makeText(this, txt, style);
        mAppMsg.setPriority(AppMsg.PRIORITY_LOW);
        mAppMsg.setLayoutGravity(Gravity.TOP);

        mAppMsg.setAnimation(android.R.anim.slide_in_left, android.R.anim.slide_out_right);

        mAppMsg.show();
    }

    /**
     * Every callback is empty; the instance only satisfies UnityAds.initialize.
     */
    private class UnityAdsListener implements IUnityAdsListener {

        @Override
        public void onUnityAdsReady(String s) { }

        @Override
        public void onUnityAdsStart(String s) { }

        @Override
        public void onUnityAdsFinish(String s, UnityAds.FinishState finishState) {
            if(finishState != UnityAds.FinishState.SKIPPED) { }
        }

        @Override
        public void onUnityAdsError(UnityAds.UnityAdsError unityAdsError, String s) { }
    }
}

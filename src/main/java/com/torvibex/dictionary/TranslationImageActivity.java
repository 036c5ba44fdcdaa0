/*
 * Shows a single dictionary picture full screen in a WebView. onCreate takes the current session,
 * closes if its dictionary is not open, and sets up a WebView whose client answers requests
 * through ImageStore.respond. showImage then reads the intent's tag and url and computes a
 * fit-to-screen scale from the image bytes. For img the bytes come from the dictionary; for
 * extimage they come from the metadata image stores. It then loads a small HTML page that centers
 * the image at that scale. The scale is capped at 1, so images larger than the screen shrink to
 * fit and smaller ones are not enlarged.
 */
package com.torvibex.dictionary;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import com.berlitz.eglish.phrasebooks.R;
import com.torvibex.ActionBarActivity;
import com.evrivo.branding.Branding;
import com.evrivo.core.Dictionary;
import com.evrivo.core.DictionaryController;
import com.evrivo.core.ImageStore;
import com.evrivo.jni.engine.TMetadataExtKey;

public class TranslationImageActivity extends ActionBarActivity
{

    /**
     * The application's current controller. It supplies the image bytes and also answers the
     * WebView's requests.
     */
    private DictionaryController translationSession;
    private WebView webView;

    private void showImage()
    {
        Intent intent = this.getIntent();

        if (null != intent)
        {
            // A caller that opened this screen while holding the translation controller busy sets
            // this extra, and the busy flag is cleared here.
            if (intent.getBooleanExtra("holding_translate_busy", false) && translationSession.getTranslationController() != null)
            {
                translationSession.getTranslationController().setBusy(false);
            }

            String htmlTag = intent.getStringExtra("tag");
            StringBuilder b = new StringBuilder();
            String url = intent.getStringExtra("url");
            // Only these two tags build an image page; any other tag loads an empty document.
            if (htmlTag.equals("img") || htmlTag.equals("extimage"))
            {
                Float scale;
                if (htmlTag.equals("extimage"))
                {
                    scale = getScaleFromMetadata(url);
                }
                else
                {
                    scale = getScaleForPath(url);
                }

                // From KitKat on, the WebView's initial scale is also set, as a percentage. For
                // example, a scale of 0.5 becomes 50. This is in addition to the initial-scale in
                // the page's viewport tag.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                {
                    webView.setInitialScale((int) (scale * 100));
                    webView.setPadding(0, 0, 0, 0);
                }

                b.append(buildHtml(url, scale));
            }

            // The image URL in the page is requested through the WebView client set in onCreate.
            webView.loadDataWithBaseURL("shdd:/translation", b.toString(), "text/html", null, null);
        }
    }

    /**
     * Resolves a numbered picture from a URL path such as /12.jpg. The slash and the .jpg suffix
     * are stripped, leaving 12, and the dictionary's bytes for that number go to computeScale. A
     * missing dictionary, an empty path, a non-numeric name or missing bytes all give 1.
     */
    private float getScaleForPath(String url)
    {
        Dictionary dictionary = translationSession.getDictionary();
        if (dictionary != null)
        {
            try
            {
                Uri uri = Uri.parse(url);
                String path = uri.getPath();
                if (!TextUtils.isEmpty(path))
                {
                    // Strip a leading slash and a trailing .jpg
                    if (path.startsWith("/"))
                    {
                        path = path.substring(1);
                    }
                    if (path.endsWith(".jpg"))
                    {
                        path = path.substring(0, path.length() - ".jpg".length());
                    }
                    int imageNum = Integer.parseInt(path);
                    if (imageNum != -1)
                    {
                        byte[] bytes = dictionary.getImage(imageNum, -1);
                        Float scale = computeScale(bytes);
                        if (scale != null)
                        {
                            return scale;
                        }
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return 1f;
    }

    /**
     * Decodes only the bounds, not the pixels, and takes the smaller of the width and height
     * ratios, capped at 1. Example: a 2000x1000 image on a 1080x1920 screen gives ratios 0.54 and
     * 1.92, so the result is 0.54. A 500x400 image gives two ratios above 1, so the result is
     * capped at 1. Returns null only when there are no bytes.
     */
    private Float computeScale(byte[] bytes)
    {
        if (null == bytes)
        {
            return null;
        }

        BitmapFactory.Options bitmapOpts = new BitmapFactory.Options();
        bitmapOpts.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bitmapOpts);

        int displayW = getResources().getDisplayMetrics().widthPixels;
        int displayH = getResources().getDisplayMetrics().heightPixels;
        float scaleX = (float) displayW / (float) bitmapOpts.outWidth;
        float scaleY = (float) displayH / (float) bitmapOpts.outHeight;
        return Math.min(Math.min(scaleX, scaleY), 1f);
    }

    /**
     * The viewport uses device pixels, plus the initial scale when one is given. The body is a
     * horizontal -webkit-box that centers on both axes, so the image sits in the middle at its
     * natural size.
     */
    private String buildHtml(String url, Float scale)
    {
        StringBuilder builder = new StringBuilder();
        builder.append("<html>");
        builder.append("<head>");
        builder.append("<meta name=\"viewport\" content=\"target-densitydpi=device-dpi");
        if (scale != null)
        {
            builder.append(", initial-scale=");
            builder.append(scale);
        }
        builder.append("\">");
        builder.append("</head>");

        builder.append(
                "<body style='" +
                        "margin:0; " +
                        "padding:0; " +
                        "outline:0; " +
                        "width:100%; " +
                        "height:100%; " +
                        "display:-webkit-box;" +
                        "-webkit-box-orient:horizontal;" +
                        "-webkit-box-pack:center;" +
                        "-webkit-box-align:center;" +
                        "'>"
        );

        builder.append("<img style='width: auto; height:auto;' src=\"").append(url);
        builder.append("\">");

        builder.append("</body>");
        builder.append("</html>");
        return builder.toString();
    }

    /**
     * Works like getScaleForPath, but the stripped path is looked up in the session's metadata
     * image stores rather than as a numbered dictionary picture. Any exception, including a null
     * path or a missing store, gives 1.
     */
    private float getScaleFromMetadata(String url)
    {
        try
        {
            Uri uri = Uri.parse(url);
            String path = uri.getPath();
            // Strip a leading slash and a trailing .jpg
            if (path.startsWith("/"))
            {
                path = path.substring(1);
            }
            if (path.endsWith(".jpg"))
            {
                path = path.substring(0, path.length() - ".jpg".length());
            }
            TMetadataExtKey imageId = TMetadataExtKey.a(path);
            ImageStore images = this.translationSession.getMetadata().getImageStores().get(imageId.a);
            byte[] bytes = images.getImage(imageId);
            Float scale = computeScale(bytes);
            if (scale != null)
            {
                return scale;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return 1f;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // This screen does not try to open the dictionary; a closed session simply ends the
        // screen.
        this.translationSession = ((LaunchApplication) getApplication()).getCurrentController();

        // Check if the dictionary is not loaded
        if (translationSession.isOpened() == false)
        {
            finish();
            return;
        }

        // Hiding the action bar gives the picture the whole screen.
        getSupportActionBar().hide();

        View view = getLayoutInflater().inflate(R.layout.web_image, null);
        setContentView(view);

        webView = (WebView) findViewById(R.id.webImage);
        // Built-in zoom and a wide viewport let the viewport tag from buildHtml set the starting
        // scale while the user can still zoom.
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setUseWideViewPort(true);
        // The picture is read from the dictionary's picture store.
        webView.setWebViewClient(new android.webkit.WebViewClient() {
            @Override
            public android.webkit.WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                return ImageStore.respond(translationSession, url);
            }
        });

        // Runs after the client is set, so the image request from the first load already goes
        // through ImageStore.
        showImage();

        // The ad banner, when present, is applied to both the root view and the WebView.
        if (Branding.getInstance().getAdBanner() != null)
        {
            Branding.getInstance().getAdBanner().apply(true, view)
                    .apply(true, webView);
        }
    }
}

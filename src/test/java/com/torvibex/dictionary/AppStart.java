/*
 * Starts the app the way the launcher would. It requires the manifest's Application to be
 * LaunchApplication, resolves the package's launch intent, sets that activity up through its
 * lifecycle and idles the main looper. It then walks the visible view tree to print every
 * non-empty text, draws the decor view into a bitmap and saves it as a PNG. Finally it requires
 * the action bar title to be among the collected texts. Native graphics mode and the fixed
 * qualifiers make the drawing real and the screen size fixed.
 */
package com.torvibex.dictionary;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as the host does: the manifest's Application, then its launcher activity. Prints
 * the texts on screen and saves a picture of it (README: the start command).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof LaunchApplication);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertNotNull(launch);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Runs work posted during setup, so the texts read next are the ones finally shown.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();

        View root = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        CharSequence title = ((android.support.v7.app.AppCompatActivity) activity).getSupportActionBar().getTitle();
        System.out.println("Screen " + launcher.getSimpleName() + ", action bar: " + title);
        for (String text : texts) {
            System.out.println("  " + text);
        }
        // Sized from the laid-out root; the qualifiers give 360 by 640 dp at xhdpi's factor of 2,
        // a 720 by 1280 pixel screen.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Uses the buildDir system property if it is set, otherwise target; the result of mkdirs
        // is ignored, and opening the stream fails if the folder is missing.
        File png = new File(System.getProperty("buildDir", "target"), "screens/launcher.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + png.getAbsolutePath());
        // String.valueOf turns a null title into "null", so a missing title fails here unless that
        // text is on screen.
        assertTrue(texts.contains(String.valueOf(title)));
    }

    private static void collectTexts(View view, List<String> texts) {
        // An invisible or gone view ends the walk for its whole subtree, so only texts a user
        // could see are collected, in depth-first child order.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}

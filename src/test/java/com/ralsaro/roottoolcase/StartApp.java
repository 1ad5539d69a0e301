/*
 * Runs the whole start-up path once, outside the test suite. It takes the launch intent from the
 * package manager, so the splash starts as it would from the home screen. The storage grant is put
 * both into the shadow application and into onRequestPermissionsResult. The intent the splash then
 * starts is used to build MainActivity, whose window is walked for texts and drawn into a bitmap.
 * Native graphics mode makes Robolectric's Canvas draw real pixels, so the saved picture is not
 * blank.
 */
package com.ralsaro.roottoolcase;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as the launcher does (README: the start command): the splash asks for storage,
 * the user allows it, the splash opens the main screen, whose texts are printed and whose picture
 * is written to target/main-screen.png. Not part of the test run.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestCase {

    @Test
    public void start() throws Exception {
        // Android creates the app's data directory on install; the splash stages 7za there
        SplashActivityTest.DATA_DIR.mkdirs();
        // The launch intent comes from the manifest's launcher entry, the same intent the home
        // screen sends.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.ralsaro.roottoolcase");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        idle();

        // the user allows the storage permission
        String[] storage = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Granted in the shadow first, so permission checks made after the answer agree with it.
        shadowOf(splash.getApplication()).grantPermissions(storage);
        splash.onRequestPermissionsResult(1, storage,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        idle();

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // The decor view is the whole window, so the texts and the picture include everything
        // MainActivity shows.
        View screen = main.getWindow().getDecorView();
        printTexts(screen);

        // The bitmap has the size of the laid-out window and uses ARGB_8888, so colour is kept in
        // full. PNG is lossless, so compress ignores the quality value of 100.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // A relative path, so the file lands in target under the directory the run was started
        // from.
        File file = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Main screen picture: " + file.getAbsolutePath());
    }

    /**
     * Walks the views depth-first and prints each non-empty text in child order. A view that is
     * not VISIBLE is skipped along with all its children, so hidden warnings are not printed.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}

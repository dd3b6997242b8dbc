/*
 * Runs the whole start as one test, in a fixed order: the backend first, then the manifest's
 * permissions, then MainActivity built through setup, then a settle loop so queued main-thread
 * work runs. The settled screen is then read twice, once as printed texts and once drawn into a
 * bitmap saved as PNG.
 */
package com.renteria;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renteria.stub.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of the start: Robolectric installs the app from its manifest, grants what the
 * manifest asks for, starts MainActivity, lets it settle, then prints the screen's texts and writes
 * it to target/start.png. Run by `mvn -B -q test-compile exec:exec@start` (README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher
{
    @Test
    public void start() throws Exception
    {
        Backend.ensureStarted();
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        // Granted before the activity is built, so permission checks made while it is created
        // already pass.
        shadowOf(app).grantPermissions(info.requestedPermissions);
        // setup drives the activity through create, start, resume and visible.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        View root = controller.get().getWindow().getDecorView().getRootView();
        print(root);
        // Needs a laid-out root; Bitmap.createBitmap throws for a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the target folder must exist there;
        // try-with-resources closes the stream even when compressing fails.
        try (FileOutputStream out = new FileOutputStream("target/start.png"))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void settle() throws InterruptedException
    {
        // Twenty rounds of idling and a 100 ms sleep, about 2 s, give the app's threads time to
        // post work that the next idle then runs.
        for (int i = 0; i < 20; i++)
        {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
    }

    private static void print(View view)
    {
        // A hidden view skips its whole subtree; empty texts are not printed, and output follows
        // child order depth-first.
        if (!view.isShown())
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}

/*
 * Starts one screen, named by the screen system property (Audio377222 if unset), through an
 * AppHost, draws its window's decor view into a bitmap, writes it to target as a PNG and prints
 * each text AppHost.texts finds in that view.
 */
package com.zalvadex.koplopalapa;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start in its host (README): mvn -q test -Dtest=StartApp -Dscreen=Audio377222
 * Starts the screen, lets its services run, saves target/SCREEN.png and prints the screen's texts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        String screen = System.getProperty("screen", "Audio377222");
        AppHost host = new AppHost();
        try {
            Activity activity = host.start(screen);
            View window = activity.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size; createBitmap throws if either size
            // is zero.
            Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(bitmap));
            File png = new File("target/" + screen + ".png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen " + screen + " (" + png + "):");
            for (String text : AppHost.texts(window)) {
                System.out.println("  " + text);
            }
        }
        finally {
            // Stopping in finally releases the host even when starting, drawing or writing the PNG
            // throws.
            host.stop();
        }
    }
}

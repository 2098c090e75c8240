/*
 * start brings up the local server and fixes the media player's reported track length from the
 * bundled tone. It then wires both services' binders from the Device, records the bind intents,
 * launches the named screen and returns it once the device settles. stop shuts the server down.
 * texts collects the visible text so tests can check what a screen shows.
 */
package com.zalvadex.koplopalapa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

import server.LocalServer;

/**
 * Runs the app in its host, Robolectric, as a device would: the remote hosts' stand-in serves
 * stubs/www on port 8765, a screen starts through the manifest's launcher intent, bound services
 * are created and handed to the screen, and started intents go to their services.
 */
final class AppHost {
    static final int PORT = LocalServer.DEFAULT_PORT;

    final Device device = new Device();
    private LocalServer server;
    ActivityController<? extends Activity> controller;

    <T extends Activity> T start(String screen) throws Exception {
        Device.newProcess();
        server = new LocalServer(PORT, new File("stubs/www"));
        server.start();
        Application app = RuntimeEnvironment.getApplication();
        // Every track this app plays is the bundled tone; the player gets its length as a device
        // would decode it.
        final int toneMillis = durationMillis(new File("src/main/assets/koplo_intro.wav"));
        // MediaInfo takes the duration and a 10 ms preparation delay, and the same info is
        // returned for every data source.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(toneMillis, 10));
        ShadowApplication shadowApp = shadowOf(app);
        // AudioService binds by component name alone, while AudioCacheService binds only for an
        // intent that matches this exact one.
        shadowApp.setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                device.service(AudioService.class).onBind(null));
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), device.service(AudioCacheService.class).onBind(null));

        // FilterComparison compares action, data, type, component and categories but not extras,
        // so later intents that differ only in extras match these.
        device.bindIntents.add(new Intent.FilterComparison(new Intent(app, AudioCacheService.class)));
        device.bindIntents.add(new Intent.FilterComparison(
                new Intent("com.zalvadex.koplopalapa.audio.action.START", null, app, AudioService.class)));

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launcher, 0)) {
            // The leading dot lets "Player" match "...koplopalapa.Player" but not
            // "...koplopalapa.OtherPlayer".
            if (info.activityInfo.name.endsWith("." + screen)) {
                Intent intent = new Intent(launcher).setClassName(app, info.activityInfo.name);
                @SuppressWarnings("unchecked")
                Class<T> screenClass = (Class<T>) Class.forName(info.activityInfo.name);
                // setup drives the screen through create, start, postCreate, resume and visible.
                controller = Robolectric.buildActivity(screenClass, intent).setup();
                device.settle();
                return screenClass.cast(controller.get());
            }
        }
        // The server started above is still running at this point, and stop still shuts it.
        throw new IllegalArgumentException("No launcher screen " + screen);
    }

    void stop() {
        if (server != null) {
            server.stop();
        }
    }

    private static int durationMillis(File wav) throws IOException, UnsupportedAudioFileException {
        AudioFileFormat format = AudioSystem.getAudioFileFormat(wav);
        // Divides frames times 1000 by frames per second, using long so large files don't
        // overflow: 88200 frames at 44100 Hz give 2000 ms.
        return (int) (1000L * format.getFrameLength() / (long) format.getFormat().getFrameRate());
    }

    /**
     * The texts a person sees on screen, top to bottom.
     */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<String>();
        // A hidden view adds nothing, and its children are skipped along with it.
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children are walked depth first, in child order.
            for (int i = 0; i < group.getChildCount(); ++i) {
                texts.addAll(texts(group.getChildAt(i)));
            }
        }
        return texts;
    }
}

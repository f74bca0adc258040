package com.teltario.livewallpaper.myframe;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.ListPreference;
import android.provider.MediaStore;

import com.teltario.livewallpaper.myframe.settings.MyFrameSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

/**
 * The start example: plays the host's part and no more. Run it with
 * mvn -B test -Dtest=StartExample [-Dphotos=DIR]
 * It binds the wallpaper and prints each photo the renderer receives over 25 s; given DIR, it
 * indexes the photos under DIR as the media scanner would, chooses DIR as the album in the settings
 * screen, answering as the gallery's album picker does, and prints the photos received then.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void run() throws Exception {
        String photos = System.getProperty("photos");
        WallpaperHost host = new WallpaperHost();
        File album = null;
        if (photos != null) {
            album = new File(photos).getAbsoluteFile();
            try (Stream<Path> files = Files.walk(album.toPath())) {
                files.filter(Files::isRegularFile).forEach(f -> host.index(f.toFile()));
            }
        }
        host.start();
        show(host);

        if (album != null) {
            MyFrameSettings settings = Robolectric.buildActivity(MyFrameSettings.class).setup().get();
            ListPreference source = (ListPreference) settings.findPreference("select_photo_album");
            source.getOnPreferenceChangeListener().onPreferenceChange(source, "2");
            Intent picker = shadowOf(settings).getNextStartedActivityForResult().intent;
            Intent answer = new Intent()
                    .putExtra("album-name", album.getName())
                    .putExtra("album-path", "/local/image/" + album.getPath().toLowerCase().hashCode());
            shadowOf(settings).receiveResult(picker, Activity.RESULT_OK, answer);
            System.out.println("Photo source: " + source.getSummary());
            show(host);
        }
    }

    private static void show(WallpaperHost host) {
        int shown = WallpaperHost.boundPhotos().size();
        for (int second = 0; second < 25; second++) {
            host.tick(1);
            List<String> bound = WallpaperHost.boundPhotos();
            for (; shown < bound.size(); shown++) {
                System.out.println((second + 1) + " s: photo bound " + bound.get(shown));
            }
        }
    }
}

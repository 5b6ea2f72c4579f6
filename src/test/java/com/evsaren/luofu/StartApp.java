package com.evsaren.luofu;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app in Robolectric, its host here: resolves the manifest's launcher intent, starts
 * that activity with the app's own classes and saves what the screen shows as
 * target/main-screen.png. Not part of the test run: `mvn -q test -Dtest=StartApp`.
 * Storage is new on each start, so a few notes are written first, as the editor would save them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // The notes are written before the activity starts, so its first load finds them.
        NoteStorage storage = new NoteStorage(RuntimeEnvironment.getApplication().getFilesDir());
        Note trip = new Note("周末爬山", "<div>早上七点出发，带上水和面包。</div><img src=\"data:image/png;base64,"
                + AppTest.PNG_BASE64 + "\">", "2026/12/5 09:30");
        trip.bgColor = "#DDF3EC";
        trip.textColor = "#1E4D40";
        storage.saveNote(trip);
        Thread.sleep(2);
        storage.saveNote(new Note("会议记录", "<div>讨论新版本的发布时间</div><audio controls src=\"file:///rec.m4a\"></audio>", "2026/12/8 14:00"));
        Thread.sleep(2);
        storage.saveNote(new Note("购物清单", "鸡蛋\n牛奶\n面包", "2026/12/12 18:20"));

        // The launcher is resolved from the manifest, so the entry activity is not named here.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // setup() takes the activity through create, start and resume, up to visible.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Pending work is let finish so the capture shows the loaded list, not the empty state.
        AppTest.settle(activity);

        View screen = activity.getWindow().getDecorView();
        // The qualifiers give a 360x760 dp screen at xhdpi (2x), so the bitmap is about 720x1520
        // px.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, which under Maven is the
        // module root.
        File out = new File("target/main-screen.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("started " + launcher.getName() + "; screen saved to " + out.getAbsolutePath());
    }
}

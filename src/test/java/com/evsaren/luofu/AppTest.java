package com.evsaren.luofu;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/** What the tests share: the app's storage, its activities, and waiting for their worker thread. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /** A 2x1 PNG, as the editor would embed it. */
    static final String PNG_BASE64 =
            "iVBORw0KGgoAAAANSUhEUgAAAAIAAAABCAYAAAD0In+KAAAAEUlEQVR4nGN4nh/4X2tu/38AFccE/N/Qf+YAAAAASUVORK5CYII=";

    /**
     * A new NoteStorage over the same filesDir each time, so it sees whatever the activities
     * wrote.
     */
    NoteStorage storage() {
        return new NoteStorage(RuntimeEnvironment.getApplication().getFilesDir());
    }

    Note save(String title, String content, String time) throws Exception {
        Note note = new Note(title, content, time);
        storage().saveNote(note);
        return note;
    }

    MainActivity startMain() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle(main);
        return main;
    }

    /** Runs the activity's queued storage work and what it posts back, until both are quiet. */
    static void settle(Activity activity) throws Exception {
        // The private field ioExecutor is read by reflection, so renaming it breaks every test
        // that settles.
        Field field = activity.getClass().getDeclaredField("ioExecutor");
        field.setAccessible(true);
        ExecutorService executor = (ExecutorService) field.get(activity);
        // Four rounds cover storage work that posts to the main thread, which then queues more
        // storage work. Each round queues an empty task and waits up to 10 s for it.
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Submitting to a shut-down executor would throw RejectedExecutionException.
            if (!executor.isShutdown()) executor.submit(() -> { }).get(10, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The next activity of that class that this one started, or null; others (such as the overlay settings) are skipped. */
    static Intent nextStarted(Activity from, Class<?> target) {
        Intent intent;
        // getNextStartedActivity consumes each intent, so skipped intents are gone for later calls
        // too.
        while ((intent = shadowOf(from).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && target.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    /** The note cards of the main list, in order, left column before right. */
    static List<View> cards(MainActivity main) {
        List<View> cards = new ArrayList<>();
        ViewGroup list = main.findViewById(R.id.note_list);
        for (int r = 0; r < list.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) list.getChildAt(r);
            for (int c = 0; c < row.getChildCount(); c++) {
                // Rows may hold children that are not cards; only views with a title count.
                if (row.getChildAt(c).findViewById(R.id.tv_title) != null) cards.add(row.getChildAt(c));
            }
        }
        return cards;
    }

    static String text(View parent, int id) {
        TextView view = parent.findViewById(id);
        // A missing view fails the assertion here instead of as a NullPointerException.
        assertNotNull(view);
        return view.getText().toString();
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    static List<String> titles(MainActivity main) {
        List<String> titles = new ArrayList<>();
        for (View card : cards(main)) titles.add(text(card, R.id.tv_title));
        return titles;
    }
}

/*
 * Robolectric tests for the floating note window that MainActivity's window toggle shows through
 * WindowManager. overlay() finds that window among the views the WindowManager shadow holds, so a
 * null result means the window is gone. The tests cover the overlay permission flow, keeping the
 * draft across hide and show (in SharedPreferences "floating_note", and in FloatingDraftDb when
 * memory is low), syncing the draft into a stored note, and dragging, snapping and resizing the
 * ball and card. A last test starts the same flow from the accessibility service's volume-down
 * handler.
 */
package com.evsaren.luofu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ToggleButton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.time.Duration;
import java.util.List;

public class FloatingNoteTest extends AppTest {

    /** The floating window's root, or null when none is shown. */
    private static View overlay() {
        // Looks through every view added through the application's WindowManager and returns the
        // first root that contains the ball.
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (view.findViewById(R.id.floating_ball) != null) return view;
        }
        return null;
    }

    private static WindowManager.LayoutParams window() {
        // The window's LayoutParams hold its on-screen x and its width, which the drag and resize
        // checks read.
        return (WindowManager.LayoutParams) overlay().getLayoutParams();
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Builds a single-pointer event at (x, y) with the current uptime. Recycling returns it to
        // MotionEvent's pool after dispatch.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        event.setLocation(x, y);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private MainActivity startWithWindow() throws Exception {
        // With overlay drawing already allowed, the toggle click shows the ball at once instead of
        // opening the permission settings.
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity main = startMain();
        main.findViewById(R.id.fab_window).performClick();
        return main;
    }

    private static EditText expand() {
        // A down and an up at the same point count as a tap, not a drag, so the ball expands into
        // the card.
        touch(overlay().findViewById(R.id.floating_ball), MotionEvent.ACTION_DOWN, 10, 10);
        touch(overlay().findViewById(R.id.floating_ball), MotionEvent.ACTION_UP, 10, 10);
        // Runs 500 ms of main-looper time so any timed or posted work of the expand finishes
        // before the input is looked up.
        idle(500);
        return overlay().findViewById(R.id.et_float_input);
    }

    @Test
    public void toggleAsksForTheOverlayPermissionThenShowsAndHidesTheBall() throws Exception {
        MainActivity main = startMain();
        ToggleButton toggle = main.findViewById(R.id.fab_window);
        Intent ask;
        while ((ask = shadowOf(main).getNextStartedActivity()) != null) { } // the request made at start
        toggle.performClick();
        ask = shadowOf(main).getNextStartedActivity();
        // Without overlay permission the toggle opens the system screen to grant it.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, ask.getAction());
        shadowOf(main).receiveResult(ask, Activity.RESULT_CANCELED, null);
        // A cancelled result leaves the permission missing, so the toggle reverts and no window is
        // added.
        assertFalse("a denial unchecks the toggle", toggle.isChecked());
        assertEquals(null, overlay());

        toggle.performClick();
        ask = shadowOf(main).getNextStartedActivity();
        // Permission is granted before the result arrives, so MainActivity's check on return now
        // passes.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(main).receiveResult(ask, Activity.RESULT_OK, null);
        assertTrue(toggle.isChecked());
        assertEquals(View.VISIBLE, overlay().findViewById(R.id.floating_ball).getVisibility());
        // A newly shown window starts as the ball alone, with the card hidden.
        assertEquals(View.GONE, overlay().findViewById(R.id.floating_card).getVisibility());

        toggle.performClick();
        // Turning the toggle off removes the window completely, not just hides it.
        assertFalse(toggle.isChecked());
        assertEquals(null, overlay());
    }

    @Test
    public void ballExpandsAndKeepsTheDraft() throws Exception {
        MainActivity main = startWithWindow();
        EditText input = expand();
        assertEquals(View.VISIBLE, overlay().findViewById(R.id.floating_card).getVisibility());
        input.setText("灵感一闪");
        // The counter counts the four characters typed.
        assertEquals("记录字数：4字", text(overlay(), R.id.tv_float_count));

        ToggleButton toggle = main.findViewById(R.id.fab_window);
        toggle.performClick();
        // Hiding and showing the window again restores the draft text and its count.
        toggle.performClick();
        assertEquals("灵感一闪", ((EditText) overlay().findViewById(R.id.et_float_input)).getText().toString());
        assertEquals("记录字数：4字", text(overlay(), R.id.tv_float_count));

        ActivityManager.MemoryInfo low = new ActivityManager.MemoryInfo();
        // 50 MiB of available memory is treated as low, so the draft is also written to
        // FloatingDraftDb.
        low.availMem = 50L * 1024 * 1024;
        shadowOf((ActivityManager) main.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(low);
        ((EditText) overlay().findViewById(R.id.et_float_input)).setText("内存紧张时的草稿");
        assertEquals("内存紧张时的草稿", new FloatingDraftDb(main).loadDraft());
        toggle.performClick();
        // The draft in preferences is blanked to prove the restore below came from the database
        // copy.
        main.getSharedPreferences("floating_note", Context.MODE_PRIVATE).edit().putString("draft", "").commit();
        toggle.performClick();
        assertEquals("内存紧张时的草稿", ((EditText) overlay().findViewById(R.id.et_float_input)).getText().toString());

        // 500 MiB is treated as normal memory again before clearing.
        low.availMem = 500L * 1024 * 1024;
        shadowOf((ActivityManager) main.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(low);
        overlay().findViewById(R.id.btn_float_clear).performClick();
        toggle.performClick();
        toggle.performClick();
        // The restore after clearing did not bring back the database copy saved under low memory.
        assertEquals("a cleared draft stays cleared", "", ((EditText) overlay().findViewById(R.id.et_float_input)).getText().toString());
    }

    @Test
    public void syncSavesTheDraftAsANote() throws Exception {
        MainActivity main = startWithWindow();
        EditText input = expand();
        input.setText("   ");
        overlay().findViewById(R.id.btn_float_sync).performClick();
        // Text that is only whitespace counts as empty, so nothing is synced.
        assertEquals("请输入内容后再同步", ShadowToast.getTextOfLatestToast());

        input.setText("今天天气很好我们去公园散步\n带上相机");
        overlay().findViewById(R.id.btn_float_sync).performClick();
        // The save runs on MainActivity's ioExecutor; settle waits for it and for the toast and
        // list refresh it posts.
        settle(main);
        assertEquals("同步成功", ShadowToast.getTextOfLatestToast());
        assertEquals("", input.getText().toString());
        List<Note> notes = storage().loadAllNotesMeta();
        assertEquals(1, notes.size());
        // The title is the body's first 10 characters, "今天天气很好我们去公", cut before the newline.
        assertEquals("今天天气很好我们去公", notes.get(0).title);
        assertEquals("今天天气很好我们去公园散步\n带上相机", storage().loadNote(notes.get(0).id).content);
        // The list already shows the new note, with no restart needed.
        assertEquals(java.util.Arrays.asList("今天天气很好我们去公"), titles(main));
    }

    @Test
    public void cardControlsDragAndSwipe() throws Exception {
        MainActivity main = startWithWindow();
        int screenWidth = main.getResources().getDisplayMetrics().widthPixels;
        float density = main.getResources().getDisplayMetrics().density;
        View ball = overlay().findViewById(R.id.floating_ball);
        touch(ball, MotionEvent.ACTION_DOWN, 0, 0);
        // While dragging, window x follows the finger's horizontal offset from the down point. On
        // a 1080-pixel-wide screen, 0.7 of the width is x = 756.
        touch(ball, MotionEvent.ACTION_MOVE, screenWidth * 0.7f, 300);
        assertEquals(Math.round(screenWidth * 0.7f), window().x);
        touch(ball, MotionEvent.ACTION_UP, screenWidth * 0.7f, 300);
        // 0.7 of the width is past the middle, so on release the ball snaps right: screen width
        // minus the 56 dp ball, for example 1080 - 56 * 3 = 912 at density 3.
        int snapped = screenWidth - Math.round(56 * density);
        assertEquals("the ball snaps to the nearer edge", snapped, window().x);
        assertEquals(View.GONE, overlay().findViewById(R.id.floating_card).getVisibility());
        float savedX = main.getSharedPreferences("floating_note", Context.MODE_PRIVATE).getFloat("ball_x", -1f);
        // The snapped x is saved in preferences as a float under ball_x.
        assertEquals(snapped, savedX, 0f);

        EditText input = expand();
        input.setText("要清空的字");
        overlay().findViewById(R.id.btn_float_clear).performClick();
        assertEquals("", input.getText().toString());
        assertEquals("记录字数：0字", text(overlay(), R.id.tv_float_count));

        View card = overlay().findViewById(R.id.floating_card);
        View pip = overlay().findViewById(R.id.btn_float_pip);
        pip.performClick();
        // The picture-in-picture button shrinks the window to 200 dp wide and makes the card 80%
        // opaque.
        assertEquals(Math.round(200 * density), window().width);
        assertEquals(0.8f, card.getAlpha(), 0.001f);
        pip.performLongClick();
        // A long press on the same button makes the card more transparent (0.5 alpha).
        assertEquals(0.5f, card.getAlpha(), 0.001f);
        pip.performClick();
        // A second tap restores the 340 dp width and full opacity.
        assertEquals(Math.round(340 * density), window().width);
        assertEquals(1f, card.getAlpha(), 0.001f);

        InputMethodManager imm = (InputMethodManager) main.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Expanding the card focused the input and raised the soft keyboard.
        assertTrue(shadowOf(imm).isSoftInputVisible());
        threeFingerSwipe(overlay(), 100 * density);
        // The swipe hides the keyboard but leaves the card open.
        assertFalse("three fingers down hide the keyboard", shadowOf(imm).isSoftInputVisible());
        assertEquals(View.VISIBLE, card.getVisibility());

        overlay().findViewById(R.id.btn_float_minimize).performClick();
        idle(500);
        assertEquals(View.GONE, card.getVisibility());
        assertEquals(View.VISIBLE, overlay().findViewById(R.id.floating_ball).getVisibility());
        // Minimising returns to the 56 dp ball at the x it snapped to before expanding.
        assertEquals(Math.round(56 * density), window().width);
        assertEquals(snapped, window().x);
    }

    private static void threeFingerSwipe(View view, float distance) {
        // Builds three pointers 50 px apart at y = 100, plus copies of them moved down by
        // distance.
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[3];
        MotionEvent.PointerCoords[] down = new MotionEvent.PointerCoords[3];
        MotionEvent.PointerCoords[] moved = new MotionEvent.PointerCoords[3];
        for (int i = 0; i < 3; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            down[i] = new MotionEvent.PointerCoords();
            down[i].x = 50 + 50 * i;
            down[i].y = 100;
            moved[i] = new MotionEvent.PointerCoords();
            moved[i].x = down[i].x;
            moved[i].y = 100 + distance;
        }
        long now = SystemClock.uptimeMillis();
        // The pointer index sits in the action's upper bits, so this action means the third
        // pointer (index 2) came down while two were already touching.
        int pointerDown = MotionEvent.ACTION_POINTER_DOWN | (2 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, pointerDown, 3, props, down, 0, 0, 1, 1, 0, 0, 0, 0));
        // Only a single move follows, with all three pointers shifted down together; no up events
        // are sent.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 3, props, moved, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void volumeDownOpensTheFloatingWindow() throws Exception {
        // Checks the manifest entry: exactly one accessibility service in the app, protected by
        // the bind permission and pointing at its config XML.
        List<ResolveInfo> services = RuntimeEnvironment.getApplication().getPackageManager().queryIntentServices(
                new Intent("android.accessibilityservice.AccessibilityService").setPackage("com.evsaren.luofu"),
                android.content.pm.PackageManager.GET_META_DATA);
        assertEquals(1, services.size());
        assertEquals(FloatingNoteAccessibilityService.class.getName(), services.get(0).serviceInfo.name);
        assertEquals("android.permission.BIND_ACCESSIBILITY_SERVICE", services.get(0).serviceInfo.permission);
        assertEquals(R.xml.accessibility_service_config, services.get(0).serviceInfo.metaData.getInt("android.accessibilityservice"));

        FloatingNoteAccessibilityService service = Robolectric.setupService(FloatingNoteAccessibilityService.class);
        // Volume up is not consumed and starts nothing.
        assertFalse(service.onKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertEquals(null, shadowOf(service).getNextStartedActivity());
        // Volume down is consumed and opens MainActivity with the extra that asks for the floating
        // note.
        assertTrue(service.onKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        Intent open = shadowOf(service).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("open_floating_note", false));

        MainActivity asking = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        // Overlay permission has not been granted in this test, so the activity asks for it before
        // showing any window.
        assertEquals(null, overlay());
        Intent ask = shadowOf(asking).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, ask.getAction());
        ShadowSettings.setCanDrawOverlays(true);
        // Once the grant returns, the window appears and the toggle is checked to match it.
        shadowOf(asking).receiveResult(ask, Activity.RESULT_OK, null);
        assertNotNull(overlay());
        assertTrue(((ToggleButton) asking.findViewById(R.id.fab_window)).isChecked());
    }
}

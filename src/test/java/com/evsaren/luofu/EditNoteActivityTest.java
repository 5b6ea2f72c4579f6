/*
 * Robolectric tests that drive the note editor, mostly alongside the main list. PageShadow stands
 * in for the editor's WebView: it records each evaluated script in scripts and its result callback
 * in callbacks at the same index. The tests play the page's side by calling the "Android" bridge
 * object and by answering getEditorContent() through those callbacks. They then check what
 * NoteStorage wrote and what the list shows. settle after each step runs the activity's ioExecutor
 * queue and the main looper, so disk writes and the UI updates they post have finished before the
 * assertions.
 */
package com.evsaren.luofu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Native graphics mode makes colour drawables and the decoded thumbnail bitmap behave as on a
 * device.
 */
@Config(shadows = PageShadow.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditNoteActivityTest extends AppTest {

    /**
     * nextStarted returns null when no editor was started, so the assert fails early with a clear
     * cause. setup runs create, start and resume, and settle waits for the note to load.
     */
    private static EditNoteActivity openEditor(Intent intent) throws Exception {
        assertNotNull(intent);
        EditNoteActivity editor = Robolectric.buildActivity(EditNoteActivity.class, intent).setup().get();
        settle(editor);
        return editor;
    }

    /**
     * The returned intent is the request that returnTo needs later to route the editor's result
     * back to this list.
     */
    private static Intent tapAdd(MainActivity main) {
        main.findViewById(R.id.fab_add).performClick();
        return nextStarted(main, EditNoteActivity.class);
    }

    /** Hands the editor's result back to the list, as the system does when the editor finishes. */
    private static void returnTo(MainActivity main, Intent request, EditNoteActivity editor) throws Exception {
        // Robolectric matches the result to the activity through the original request intent, so
        // the same intent must be passed back. settle then lets the list reload from disk.
        shadowOf(main).receiveResult(request, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        settle(main);
    }

    private static PageShadow page(EditNoteActivity editor) {
        // Shadow.extract returns the PageShadow bound to the editor's WebView.
        return Shadow.extract(editor.findViewById(R.id.webview_content));
    }

    private static EditNoteActivity.WebAppInterface bridge(EditNoteActivity editor) {
        // The object the activity registered under the name "Android". Tests call its methods
        // directly, as the page's JavaScript would.
        return (EditNoteActivity.WebAppInterface) page(editor).getJavascriptInterface("Android");
    }

    private static String lastScript(EditNoteActivity editor) {
        List<String> scripts = page(editor).scripts;
        // Returns "" when no script has run yet, so comparisons fail plainly instead of throwing.
        return scripts.isEmpty() ? "" : scripts.get(scripts.size() - 1);
    }

    /** Answers the latest getEditorContent() as Chromium does: a JSON string literal, '<' as \u003C. */
    private static void answerContent(EditNoteActivity editor, String html) throws Exception {
        PageShadow page = page(editor);
        // lastIndexOf picks the newest request, because an earlier auto-save request may still be
        // in the list.
        int i = page.scripts.lastIndexOf("getEditorContent()");
        assertTrue("the page was asked for its content", i >= 0);
        // Renaming the entry to "answered" means the same request is never answered twice. It also
        // lets assertNotAskedYet test for a fresh request later.
        page.scripts.set(i, "answered");
        page.callbacks.get(i).onReceiveValue(JSONObject.quote(html).replace("<", "\\u003C"));
        settle(editor);
    }

    private static void typeTitle(EditNoteActivity editor, String title) {
        ((EditText) editor.findViewById(R.id.et_title)).setText(title);
    }

    private static void grantMicrophone() {
        // Granting on the application shadow changes what permission checks return for every
        // activity in the test.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    @Test
    public void newNoteIsSavedAndListed() throws Exception {
        MainActivity main = startMain();
        Intent add = tapAdd(main);
        EditNoteActivity editor = openEditor(add);
        assertEquals("file:///android_asset/web_editor/index.html", page(editor).getLastLoadedUrl());
        // The page reports itself loaded. Without this call the editor treats the page as not
        // ready; see the early editor in the next test.
        bridge(editor).onEditorReady();
        typeTitle(editor, "购物清单");
        // 2500 ms is past the auto-save pause after typing the title, so a getEditorContent()
        // request is pending.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        PageShadow page = page(editor); // the auto-save is still being written when back is pressed
        // The raw answer is a plain JSON string literal with nothing to unescape. Pressing back
        // then issues a second request, which answerContent answers with the final body.
        page.callbacks.get(page.scripts.lastIndexOf("getEditorContent()")).onReceiveValue("\"鸡蛋\"");
        editor.onBackPressed();
        // The body mixes a newline, a tab, double quotes and tags to check that every escape in
        // the answer is undone before saving.
        answerContent(editor, "鸡蛋\n牛奶\t两盒 \"低脂\" <b>别忘</b>");

        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        // The result intent carries the saved note's id, which is enough to reload the note from
        // disk.
        Note saved = storage().loadNote(shadowOf(editor).getResultIntent().getStringExtra(EditNoteActivity.EXTRA_NOTE_ID));
        assertEquals("购物清单", saved.title);
        // Equality here shows the later back-press answer wins over the auto-save answer, and that
        // the text round-trips exactly.
        assertEquals("鸡蛋\n牛奶\t两盒 \"低脂\" <b>别忘</b>", saved.content);
        returnTo(main, add, editor);
        assertEquals(Arrays.asList("购物清单"), titles(main));

        // A fresh editor with no note id whose body comes back empty.
        EditNoteActivity empty = openEditor(new Intent(main, EditNoteActivity.class));
        empty.onBackPressed();
        answerContent(empty, "");
        assertTrue(empty.isFinishing());
        // An empty new note is cancelled and never written, so the store still holds only the
        // first note.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(empty).getResultCode());
        assertEquals(1, storage().loadAllNotesMeta().size());
    }

    @Test
    public void openedNoteIsShownAndChangedInPlace() throws Exception {
        // A stored note with a fixed time string, so the info line can be checked exactly.
        Note note = save("旧标题", "<div>第一行</div>", "2026/12/1 08:00");
        MainActivity main = startMain();
        cards(main).get(0).performClick();
        EditNoteActivity editor = openEditor(nextStarted(main, EditNoteActivity.class));
        assertEquals("旧标题", text(editor, R.id.et_title));
        // The count is 3 because only the three characters inside the div are counted, not the tag
        // names.
        assertEquals("2026/12/1 08:00 · 3字", text(editor, R.id.tv_info));

        bridge(editor).onEditorReady();
        // When the page is ready the editor pushes the stored body as base64 inside atob('...'),
        // which keeps quotes and non-ASCII text out of the script source.
        String pushed = page(editor).scripts.stream().filter(s -> s.startsWith("setEditorContent(")).findFirst().orElse("");
        // The offset 6 skips the length of "atob('", leaving only the encoded text.
        String encoded = pushed.substring(pushed.indexOf("atob('") + 6, pushed.indexOf("')"));
        assertEquals("<div>第一行</div>", new String(Base64.decode(encoded, Base64.DEFAULT), StandardCharsets.UTF_8));

        typeTitle(editor, "新标题");
        // The save button also asks the page for its content, and answerContent answers that
        // request.
        editor.findViewById(R.id.btn_save).performClick();
        answerContent(editor, "<div>第一行</div><div>第二行</div>");
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        List<Note> all = storage().loadAllNotesMeta();
        assertEquals(1, all.size());
        assertEquals(note.id, all.get(0).id);
        assertEquals("新标题", all.get(0).title);
        // Re-saving keeps the original createdAt, as NoteStorage does for any positive value.
        assertEquals(note.createdAt, all.get(0).createdAt);

        // This editor opens the same note but never gets onEditorReady.
        EditNoteActivity early = openEditor(new Intent(main, EditNoteActivity.class).putExtra(EditNoteActivity.EXTRA_NOTE_ID, note.id));
        early.onBackPressed();
        answerContent(early, "");
        // The empty answer from a page that was never ready must not overwrite the body on disk.
        assertEquals("a page not yet ready keeps the stored body", "<div>第一行</div><div>第二行</div>", storage().loadNote(note.id).content);

        EditNoteActivity unknown = openEditor(new Intent(main, EditNoteActivity.class).putExtra(EditNoteActivity.EXTRA_NOTE_ID, "no-such-note"));
        // A missing note makes loadNote throw; the editor shows a toast starting with this text
        // and closes.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("读取笔记失败"));
        assertTrue(unknown.isFinishing());
    }

    @Test
    public void autoSavesAfterThePause() throws Exception {
        EditNoteActivity editor = openEditor(new Intent(org.robolectric.RuntimeEnvironment.getApplication(), EditNoteActivity.class));
        bridge(editor).onEditorReady();
        // A content change from the page starts the auto-save pause.
        bridge(editor).onContentChanged();
        // At 2400 ms no request has been sent yet; another 200 ms (2600 ms in all) brings it. So
        // the pause ends between those two marks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2400));
        assertNotAskedYet(editor);
        answerContentAfter(editor, 200, "");
        // Auto-save skips an empty body, as leaving the editor does, so nothing reaches disk.
        assertEquals("an empty note is not written", 0, storage().loadAllNotesMeta().size());
        assertEquals("自动保存", text(editor, R.id.tv_status));

        // Two changes 2000 ms apart, followed by 2000 ms of quiet: 4000 ms after the first change
        // but only 2000 ms after the second. No request means each change restarts the pause.
        bridge(editor).onContentChanged();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        bridge(editor).onContentChanged();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertNotAskedYet(editor);
        // While the pause is running, the status line already reports saving.
        assertEquals("正在保存", text(editor, R.id.tv_status));
        // 600 ms more makes 2600 ms after the last change, so the request goes out and is
        // answered.
        answerContentAfter(editor, 600, "第一行\n\t缩进");
        assertEquals("已保存", text(editor, R.id.tv_status));
        // Auto-save stores the note without closing the editor.
        assertFalse(editor.isFinishing());
        Note saved = storage().loadAllNotesMeta().get(0);
        assertEquals("第一行\n\t缩进", storage().loadNote(saved.id).content);
    }

    private static void assertNotAskedYet(EditNoteActivity editor) {
        // Works a second time only because answerContent renamed each answered request.
        assertFalse("not asked before the pause is over", page(editor).scripts.contains("getEditorContent()"));
    }

    private static void answerContentAfter(EditNoteActivity editor, long millis, String html) throws Exception {
        // Moves the main-looper clock forward by millis first, so any timed request is issued
        // before answering.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        answerContent(editor, html);
    }

    @Test
    public void noteColoursRepaintTheEditorAndTheCard() throws Exception {
        MainActivity main = startMain();
        Intent add = tapAdd(main);
        EditNoteActivity editor = openEditor(add);
        // The first child of the content frame is the editor layout's root view.
        ViewGroup root = (ViewGroup) ((ViewGroup) editor.findViewById(android.R.id.content)).getChildAt(0);

        // An unparseable colour leaves the top child on the default light background and does not
        // throw.
        bridge(editor).setNoteTheme("not-a-colour", "");
        assertEquals(Color.parseColor("#FAFAFA"), ((ColorDrawable) root.getChildAt(0).getBackground()).getColor());
        bridge(editor).setNoteTheme("#2B2D42", "#EDF2F4");
        // A valid pair repaints both the root and its first child, and the title text takes the
        // text colour.
        assertEquals(Color.parseColor("#2B2D42"), ((ColorDrawable) root.getBackground()).getColor());
        assertEquals(Color.parseColor("#2B2D42"), ((ColorDrawable) root.getChildAt(0).getBackground()).getColor());
        assertEquals(Color.parseColor("#EDF2F4"), ((EditText) editor.findViewById(R.id.et_title)).getCurrentTextColor());

        typeTitle(editor, "夜色");
        editor.onBackPressed();
        answerContent(editor, "深色");
        Note saved = storage().loadAllNotesMeta().get(0);
        // The colours are stored as the same strings the page passed in.
        assertEquals("#2B2D42", saved.bgColor);
        assertEquals("#EDF2F4", saved.textColor);
        returnTo(main, add, editor);
        ViewGroup card = (ViewGroup) cards(main).get(0);
        // The card's first child draws a GradientDrawable, so its colour is read from the
        // drawable's ColorStateList default.
        assertEquals(Color.parseColor("#2B2D42"), ((GradientDrawable) card.getChildAt(0).getBackground()).getColor().getDefaultColor());
        assertEquals(Color.parseColor("#EDF2F4"), ((TextView) card.findViewById(R.id.tv_title)).getCurrentTextColor());
    }

    /** Serves pictures to the chooser; the type comes from the URI's query. */
    public static class Pictures extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Lets each test choose the MIME type the editor sees through the URI's query parameter.
         */
        @Override public String getType(Uri uri) { return uri.getQueryParameter("type"); }
        /**
         * The remaining methods are stubs. The picture bytes come from the stream registered on
         * the content resolver in choose.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String s, String[] a) { return 0; }
    }

    /** Picks a picture as the page's file input would, and returns what the chooser callback got. */
    private static List<Uri[]> choose(EditNoteActivity editor, String type, byte[] data) throws Exception {
        List<Uri[]> answers = new ArrayList<>();
        // A method reference that adds every value the chooser callback receives, so a test can
        // count the answers.
        ValueCallback<Uri[]> callback = answers::add;
        // true means the activity handles the file input itself, by starting a chooser.
        assertTrue(page(editor).getWebChromeClient().onShowFileChooser(editor.findViewById(R.id.webview_content), callback, null));
        Intent chooser = shadowOf(editor).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps an intent whose type limits the pick to images.
        assertEquals("image/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        Uri uri = Uri.parse("content://test.pictures/p?type=" + type);
        // A ByteArrayInputStream can be read only once, so each choose call registers a fresh
        // stream.
        shadowOf(editor.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(data));
        // The picked URI comes back as the result's data, just as a picture app would return it.
        shadowOf(editor).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
        settle(editor);
        return answers;
    }

    @Test
    public void insertsPicturesAndTheCardShowsTheFirst() throws Exception {
        // Registers the provider under the authority used by the URIs in choose.
        Robolectric.setupContentProvider(Pictures.class, "test.pictures");
        MainActivity main = startMain();
        Intent add = tapAdd(main);
        EditNoteActivity editor = openEditor(add);
        bridge(editor).onEditorReady();
        byte[] png = Base64.decode(PNG_BASE64, Base64.DEFAULT);

        List<Uri[]> answers = choose(editor, "image/png", png);
        // The picture is handed to the page as its MIME type plus base64 text. Equal text shows
        // the bytes were read and encoded without loss or line breaks.
        assertEquals("window.insertImageBase64('image/png','" + PNG_BASE64 + "')", lastScript(editor));
        // Exactly one answer, and it is null. The page receives no URI because the picture was
        // inserted by script instead.
        assertArrayEquals(new Uri[][] {null}, answers.toArray(new Uri[0][]));

        // The lists are cleared so the rejected picks below can be shown to run no script.
        page(editor).scripts.clear();
        page(editor).callbacks.clear();
        choose(editor, "image/gif", png);
        assertEquals("仅支持JPG/PNG图片", ShadowToast.getTextOfLatestToast());
        // 5 * 1024 * 1024 + 1 is 5242880 + 1 bytes, one byte over the limit.
        choose(editor, "image/jpeg", new byte[5 * 1024 * 1024 + 1]);
        assertEquals("图片不能超过5MB", ShadowToast.getTextOfLatestToast());
        // Neither the GIF nor the oversized JPEG reached the page.
        assertTrue(page(editor).scripts.isEmpty());

        editor.onBackPressed();
        // A body with a data: PNG makes NoteStorage write thumb.png, which the list card then
        // loads.
        answerContent(editor, "<div>合影</div><img src=\"data:image/png;base64," + PNG_BASE64 + "\">");
        returnTo(main, add, editor);
        android.widget.ImageView thumb = cards(main).get(0).findViewById(R.id.iv_thumb);
        assertEquals(android.view.View.VISIBLE, thumb.getVisibility());
        assertNotNull(thumb.getDrawable());
    }

    @Test
    public void voiceInputAsksForTheMicrophoneThenInsertsTheRecognisedText() throws Exception {
        EditNoteActivity editor = openEditor(new Intent(org.robolectric.RuntimeEnvironment.getApplication(), EditNoteActivity.class));
        // Without the microphone permission the editor asks for RECORD_AUDIO instead of starting
        // recognition.
        bridge(editor).startVoiceInput();
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO},
                shadowOf(editor).getLastRequestedPermission().requestedPermissions);

        grantMicrophone();
        bridge(editor).startVoiceInput();
        // No recognition service is registered in this test, so the editor falls back to the
        // system recognition activity.
        Intent recognize = shadowOf(editor).getNextStartedActivity();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, recognize.getAction());
        shadowOf(editor).receiveResult(recognize, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("明天八点开会"))));
        // The first recognised phrase is inserted as a quoted string through a javascript: URL.
        assertEquals("javascript:insertText('明天八点开会')", lastScript(editor));

        // With checkActivities on, Robolectric throws ActivityNotFoundException for an intent that
        // no activity resolves, so the fallback itself fails.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).checkActivities(true);
        bridge(editor).startVoiceInput();
        assertEquals("no recognizer at all", "系统未提供语音识别服务", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void voiceInputThroughTheRecognizerServiceReportsItsErrors() throws Exception {
        ComponentName service = new ComponentName("com.example.speech", "com.example.speech.Recognizer");
        ShadowPackageManager packages = shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager());
        // A service with the RecognitionService filter makes the in-app SpeechRecognizer path
        // available.
        packages.addServiceIfNotPresent(service);
        packages.addIntentFilterForService(service, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        grantMicrophone();
        EditNoteActivity editor = openEditor(new Intent(org.robolectric.RuntimeEnvironment.getApplication(), EditNoteActivity.class));

        bridge(editor).startVoiceInput();
        ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("它's 好")));
        recognizer.triggerOnResults(results);
        // The apostrophe is escaped as \' so it cannot end the script's single-quoted string.
        assertEquals("javascript:insertText('它\\'s 好')", lastScript(editor));

        recognizer.triggerOnError(SpeechRecognizer.ERROR_NETWORK);
        assertEquals("语音识别失败: 网络错误", ShadowToast.getTextOfLatestToast());
        // The first client error retries once through the recognition activity.
        recognizer.triggerOnError(SpeechRecognizer.ERROR_CLIENT);
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, shadowOf(editor).getNextStartedActivity().getAction());
        // A second client error does not start another activity; it shows a toast with the error's
        // text instead.
        recognizer.triggerOnError(SpeechRecognizer.ERROR_CLIENT);
        assertEquals("the fallback is tried once", null, shadowOf(editor).getNextStartedActivity());
        assertEquals("语音识别失败: 客户端错误", ShadowToast.getTextOfLatestToast());
    }

    private static File recordingFile(EditNoteActivity editor) throws Exception {
        // Reads the editor's private path for the current recording and writes three bytes there,
        // so a file exists at that path.
        Field field = EditNoteActivity.class.getDeclaredField("recordingAudioPath");
        field.setAccessible(true);
        File file = new File((String) field.get(editor));
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[] {1, 2, 3});
        }
        return file;
    }

    @Test
    public void recordsAudioAndStopsOnItsOwnAfterTenMinutes() throws Exception {
        EditNoteActivity editor = openEditor(new Intent(org.robolectric.RuntimeEnvironment.getApplication(), EditNoteActivity.class));
        // Without the permission the bridge returns this marker to the page and starts a
        // permission request.
        assertEquals("NEED_PERMISSION", bridge(editor).startAudioRecord());
        // The same request code is sent back with a grant, as the system would after the user
        // agrees.
        int request = shadowOf(editor).getLastRequestedPermission().requestCode;
        grantMicrophone();
        editor.onRequestPermissionsResult(request, new String[] {Manifest.permission.RECORD_AUDIO},
                new int[] {android.content.pm.PackageManager.PERMISSION_GRANTED});
        // Drains every started activity to check that granting audio recording is not mistaken for
        // a voice-input grant.
        for (Intent started; (started = shadowOf(editor).getNextStartedActivity()) != null; ) {
            assertFalse("the grant starts no voice input", RecognizerIntent.ACTION_RECOGNIZE_SPEECH.equals(started.getAction()));
        }

        assertEquals("OK", bridge(editor).startAudioRecord());
        // A second start while recording reports that a recording is already running and does not
        // start another.
        assertEquals("OK_ALREADY", bridge(editor).startAudioRecord());
        File first = recordingFile(editor);
        // Stopping returns the file's URI as a string; a second stop with nothing running returns
        // "".
        assertEquals(Uri.fromFile(first).toString(), bridge(editor).stopAudioRecord());
        assertEquals("", bridge(editor).stopAudioRecord());

        assertEquals("OK", bridge(editor).startAudioRecord());
        File second = recordingFile(editor);
        // Ten minutes of main-looper time triggers the automatic stop, which tells the page the
        // file's URI.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        assertEquals("window.__onAutoStopAudio('" + Uri.fromFile(second) + "')", lastScript(editor));
        // "OK" rather than "OK_ALREADY" shows the timed stop really ended the recording.
        assertEquals("the recording has ended", "OK", bridge(editor).startAudioRecord());
    }
}

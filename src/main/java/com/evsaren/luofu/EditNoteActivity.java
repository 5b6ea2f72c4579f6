/*
 * Edits one note: the title is a native text field and the body lives in a rich-text page in a
 * WebView, with a "Android" JavaScript bridge between them. A note arrives either by id, which
 * NoteLoadTask loads on the single background executor, or as a serialized object in the launching
 * intent; once the page calls onEditorReady, the body is pushed in as Base64. Title edits and page
 * change callbacks mark the note modified and restart a 2.5-second auto-save. Auto-save and
 * save-and-exit both read the body back with getEditorContent(), take a snapshot through
 * snapshotNote, write it on the executor and post the outcome back to the UI thread. The bridge
 * also drives speech input, audio recording into app-private files, theme colors and image
 * picking, which inlines JPEG or PNG data as Base64.
 */
package com.evsaren.luofu;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class EditNoteActivity extends Activity {

    /**
     * Intent extras: loadInitialNote checks EXTRA_NOTE_ID before EXTRA_NOTE, so an id wins when
     * both are present, and EXTRA_NOTE_ID also carries the saved note's id back in the RESULT_OK
     * result.
     */
    public static final String EXTRA_NOTE = "extra_note";
    public static final String EXTRA_NOTE_ID = "extra_note_id";

    private EditText etTitle;
    private WebView webView;
    private TextView btnBack;
    private TextView btnSave;
    private TextView tvInfo;
    private View statusDot;
    private TextView tvStatus;
    private View rootLayout;
    /**
     * Request code for the recognizer activity fallback; its results come back through
     * onActivityResult, not through VoiceRecognitionListener.
     */
    private static final int REQUEST_CODE_SPEECH = 101;
    private SpeechRecognizer speechRecognizer;
    /**
     * Reset at the start of each startVoiceRecognition, so that the activity fallback is tried at
     * most once per voice request, whether startListening throws or the recognizer reports a
     * permission or client error.
     */
    private boolean voiceFallbackTried = false;
    public static final int FILECHOOSER_RESULTCODE = 1;
    /**
     * Pending WebView file-chooser callback, held until the picker returns; onShowFileChooser
     * answers any earlier pending one with null before replacing it.
     */
    private ValueCallback<Uri[]> mUploadMessage;
    /**
     * Set only by the page's onEditorReady call; until then, content pushes are skipped and saves
     * keep the stored body rather than reading the page.
     */
    private boolean isEditorReady = false;
    /**
     * Created during field initialization on the main thread, so the ten-minute auto-stop runs on
     * the UI thread and may touch the WebView.
     */
    private Handler recordHandler = new Handler();
    private Runnable stopRecordRunnable;
    /**
     * In milliseconds; every change removes the pending save and posts it again, so a save runs
     * 2.5 s after the last change, not after the first one.
     */
    private static final long AUTO_SAVE_DELAY = 2500;
    /**
     * Theme colors as strings supplied by the page or the note; an empty or unparseable value
     * makes applyThemeToNative fall back to its defaults.
     */
    private String themeBgColor = "";
    private String themeTextColor = "";
    private MediaRecorder audioRecorder;
    /**
     * Absolute path of the file being recorded; it is set and cleared together with audioRecorder,
     * and stopAudioRecordInternal returns nothing when either is missing.
     */
    private String recordingAudioPath;

    private NoteStorage storage;
    /**
     * One thread, so loads, saves and image reads run in submission order; an auto-save queued
     * before save-and-exit finishes writing before the exit save starts.
     */
    private ExecutorService ioExecutor;

    /**
     * Null for a new note until its first snapshot; after a successful save it holds the note that
     * was written.
     */
    private Note currentNote;
    private boolean isModified = false;
    private Handler autoSaveHandler = new Handler();

    /**
     * True while a save-and-exit write is pending; performAutoSave and saveAndExit both return
     * early while it is set, so the exit save is the last one queued.
     */
    private boolean isFinishingAfterSave = false;

    private Runnable autoSaveRunnable = new Runnable() {
        @Override
        public void run() {
            performAutoSave();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_note);

        // Notes are stored under the app's private files directory; the executor is created here
        // and shut down in onDestroy.
        storage = new NoteStorage(getFilesDir());
        ioExecutor = Executors.newSingleThreadExecutor();
        
        bindViews();
        rootLayout = findViewById(android.R.id.content);
        // onCreate stops here when the layout lacks a required view, so setupListeners and
        // loadInitialNote never run against a null field.
        if (etTitle == null || webView == null || btnBack == null || btnSave == null) {
            Toast.makeText(this, "页面初始化失败，请重试", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // Listeners are attached before loading, so the title watcher is already active when
        // loadInitialNote sets the title.
        setupListeners();
        loadInitialNote();
    }

    private void bindViews() {
        etTitle = findViewById(R.id.et_title);
        webView = findViewById(R.id.webview_content);
        btnBack = findViewById(R.id.btn_back);
        btnSave = findViewById(R.id.btn_save);
        tvInfo = findViewById(R.id.tv_info);
        statusDot = findViewById(R.id.status_dot);
        tvStatus = findViewById(R.id.tv_status);
        
        // JavaScript is enabled for the editor page and the bridge; file access lets the asset
        // page load, while file URLs are kept from reading other files or crossing origins.
        if (webView != null) {
            WebSettings settings = webView.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setAllowFileAccess(true);
            settings.setAllowFileAccessFromFileURLs(false);
            settings.setAllowUniversalAccessFromFileURLs(false);
            // Bridge methods are called from a WebView background thread, not the UI thread, which
            // is why most of WebAppInterface's methods post their work with runOnUiThread.
            webView.addJavascriptInterface(new WebAppInterface(), "Android");
            webView.setWebViewClient(new EditorWebViewClient());
            webView.setWebChromeClient(new EditorWebChromeClient());
            // The page loads asynchronously; content can only be pushed after it calls
            // onEditorReady.
            webView.loadUrl("file:///android_asset/web_editor/index.html");
        }
    }

    private class EditorWebViewClient extends WebViewClient {}

    private class EditorWebChromeClient extends WebChromeClient {
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            // A callback that is never answered leaves the page's file input waiting, so the older
            // one is answered with null before it is replaced.
            if (mUploadMessage != null) {
                mUploadMessage.onReceiveValue(null);
            }
            mUploadMessage = filePathCallback;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("image/*");
            
            startActivityForResult(Intent.createChooser(i, "选择图片"), FILECHOOSER_RESULTCODE);
            // Returning true tells the WebView that the activity will answer filePathCallback
            // itself, which it does in onActivityResult or ImageUploadTask.
            return true;
        }
    }

    public class WebAppInterface {
        @JavascriptInterface
        public void onEditorReady() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    isEditorReady = true;
                    if (currentNote != null) {
                        pushContentToEditor(currentNote.content);
                    }
                }
            });
        }
        
        @JavascriptInterface
        public void onContentChanged() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    isModified = true;
                    updateStatus(true);
                    autoSaveHandler.removeCallbacks(autoSaveRunnable);
                    autoSaveHandler.postDelayed(autoSaveRunnable, AUTO_SAVE_DELAY);
                }
            });
        }

        @JavascriptInterface
        public void startVoiceInput() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    startVoiceRecognition();
                }
            });
        }

        @JavascriptInterface
        public String startAudioRecord() {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                requestPermissions(new String[] { android.Manifest.permission.RECORD_AUDIO }, 102);
                            }
                        });
                        return "NEED_PERMISSION";
                    }
                }
                return startAudioRecordInternal();
            } catch (Exception e) {
                return "ERROR";
            }
        }

        @JavascriptInterface
        public String stopAudioRecord() {
            try {
                return stopAudioRecordInternal(false);
            } catch (Exception e) {
                return "";
            }
        }

        @JavascriptInterface
        public void setNoteTheme(final String bgColor, final String textColor) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    themeBgColor = bgColor == null ? "" : bgColor;
                    themeTextColor = textColor == null ? "" : textColor;
                    if (currentNote != null) {
                        currentNote.bgColor = themeBgColor;
                        currentNote.textColor = themeTextColor;
                    }
                    applyThemeToNative(themeBgColor, themeTextColor);
                }
            });
        }
    }

    /**
     * Base64 keeps quotes and newlines in the HTML from breaking the script literal. atob yields
     * one character per UTF-8 byte, and escape plus decodeURIComponent rebuild the text: "é" is
     * bytes C3 A9, atob gives two characters, escape gives "%C3%A9", and decodeURIComponent
     * returns "é".
     */
    private void pushContentToEditor(String html) {
        if (html == null) html = "";
        String encodedHtml = Base64.encodeToString(html.getBytes(), Base64.NO_WRAP);
        String codeToEval = "setEditorContent(decodeURIComponent(escape(window.atob('" + encodedHtml + "'))))";
        webView.evaluateJavascript(codeToEval, null);
        pushThemeToEditor();
        updateInfo();
    }

    private void pushThemeToEditor() {
        if (webView == null) return;
        String bg = themeBgColor == null ? "" : themeBgColor;
        String tc = themeTextColor == null ? "" : themeTextColor;
        // Backslashes are doubled before quotes are escaped, so the added backslashes are not
        // doubled again: the value a'b becomes a\'b inside the single-quoted literal.
        String esc1 = bg.replace("\\", "\\\\").replace("'", "\\'");
        String esc2 = tc.replace("\\", "\\\\").replace("'", "\\'");
        // The && guard makes the call do nothing when the page defines no applyNoteTheme.
        String js = "window.applyNoteTheme && window.applyNoteTheme('" + esc1 + "','" + esc2 + "')";
        webView.evaluateJavascript(js, null);
    }

    private void applyThemeToNative(String bgColor, String textColor) {
        // Blank or unparseable colors fall back to a light grey background and dark grey text.
        int bg = parseColorOrDefault(bgColor, Color.parseColor("#FAFAFA"));
        int tc = parseColorOrDefault(textColor, Color.parseColor("#333333"));
        try {
            // Only the content view's first child and that child's first child are recolored, so
            // this depends on the layout's nesting; any exception is swallowed so theming never
            // stops the screen.
            View content = rootLayout;
            if (content instanceof ViewGroup) {
                View frame = null;
                if (((ViewGroup) content).getChildCount() > 0) frame = ((ViewGroup) content).getChildAt(0);
                if (frame != null) {
                    frame.setBackgroundColor(bg);
                    if (frame instanceof ViewGroup && ((ViewGroup) frame).getChildCount() > 0) {
                        View area = ((ViewGroup) frame).getChildAt(0);
                        if (area != null) area.setBackgroundColor(bg);
                    }
                }
            }
        } catch (Exception e) {}
        try { if (etTitle != null) etTitle.setTextColor(tc); } catch (Exception e) {}
        try { if (tvInfo != null) tvInfo.setTextColor(tc); } catch (Exception e) {}
    }

    /**
     * Color.parseColor accepts forms such as #RRGGBB, #AARRGGBB and some color names, and throws
     * on anything else: " #FF0000 " is trimmed and parsed as red, while "rgb(0,0,0)" returns def.
     */
    private int parseColorOrDefault(String color, int def) {
        if (color == null) return def;
        String c = color.trim();
        if (c.isEmpty()) return def;
        try {
            return Color.parseColor(c);
        } catch (Exception e) {
            return def;
        }
    }

    private void loadInitialNote() {
        Intent intent = getIntent();
        if (intent != null && intent.hasExtra(EXTRA_NOTE_ID)) {
            String id = intent.getStringExtra(EXTRA_NOTE_ID);
            
            // While the note loads, the inputs are disabled and the loading label is shown, so no
            // edit or save can start before currentNote exists.
            setInputsEnabled(false);
            updateStatus(true);
            if (tvStatus != null) tvStatus.setText("加载中");
            
            ioExecutor.execute(new NoteLoadTask(id));
        } else {
            // Without an id, the note comes from the intent if present; otherwise currentNote
            // stays null and the screen starts a new note.
            if (intent != null && intent.hasExtra(EXTRA_NOTE)) {
                currentNote = (Note) intent.getSerializableExtra(EXTRA_NOTE);
            }
            if (currentNote != null) {
                etTitle.setText(currentNote.title);
                themeBgColor = currentNote.bgColor == null ? "" : currentNote.bgColor;
                themeTextColor = currentNote.textColor == null ? "" : currentNote.textColor;
                applyThemeToNative(themeBgColor, themeTextColor);
                // The page is usually not ready this early, in which case onEditorReady pushes the
                // body later.
                if (isEditorReady) {
                    pushContentToEditor(currentNote.content);
                }
                // A note without a stored time shows the current time instead.
                String time = TextUtils.isEmpty(currentNote.time) ? formatNow() : currentNote.time;
                updateInfoText(time, currentNote.wordCount());
            } else {
                updateInfoText(formatNow(), 0);
                etTitle.requestFocus();
            }
            updateStatus(false);
            if (tvStatus != null) tvStatus.setText("已保存");
        }
    }

    private class NoteLoadTask implements Runnable {
        private final String noteId;
        
        NoteLoadTask(String noteId) {
            this.noteId = noteId;
        }
        
        @Override
        public void run() {
            try {
                // Runs on the executor. Any exception from storage ends in the catch block, which
                // shows a toast and closes the activity.
                storage.ensureStorageDir();
                final Note loaded = storage.loadNote(noteId);
                
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        currentNote = loaded;
                        // Null colors from storage become empty strings, so later pushes and
                        // snapshots never see null.
                        themeBgColor = loaded.bgColor == null ? "" : loaded.bgColor;
                        themeTextColor = loaded.textColor == null ? "" : loaded.textColor;
                        applyThemeToNative(themeBgColor, themeTextColor);
                        // setText triggers the watcher; loading is no edit, so its mark and its
                        // auto-save are dropped.
                        etTitle.setText(loaded.title);
                        isModified = false;
                        autoSaveHandler.removeCallbacks(autoSaveRunnable);
                        if (isEditorReady) {
                            pushContentToEditor(loaded.content);
                        }
                        updateInfoText(loaded.time, loaded.wordCount());
                        updateStatus(false);
                        if (tvStatus != null) tvStatus.setText("已保存");
                        // Inputs are re-enabled only after the note, theme and status are in
                        // place.
                        setInputsEnabled(true);
                    }
                });
            } catch (final Exception e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The activity closes with a toast and without calling setResult.
                        Toast.makeText(EditNoteActivity.this, 
                            "读取笔记失败: " + e.getMessage(), 
                            Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });
            }
        }
    }

    private void setupListeners() {
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveAndExit();
            }
        });

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveAndExit();
            }
        });

        etTitle.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s,
                                          int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s,
                                      int start, int before, int count) {
                // Fires for every title change, including setText from loading. updateInfo shows
                // the current time and currentNote's word count, which reflects the last stored
                // snapshot, not the live text.
                isModified = true;
                updateStatus(true);
                updateInfo();
                autoSaveHandler.removeCallbacks(autoSaveRunnable);
                autoSaveHandler.postDelayed(autoSaveRunnable, AUTO_SAVE_DELAY);
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });
    }

    private void performAutoSave() {
        // Skips when nothing changed since the last snapshot, or when save-and-exit already owns
        // the final write.
        if (!isModified || isFinishingAfterSave) return;

        // The callback runs on the UI thread with the result JSON-encoded, so a string arrives in
        // double quotes with its inner quotes escaped, and JSONTokener turns it back into the raw
        // HTML; if parsing fails, the quoted text is kept.
        webView.evaluateJavascript("getEditorContent()", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                String htmlContent = value;
                if (htmlContent != null && htmlContent.length() >= 2 && htmlContent.startsWith("\"") && htmlContent.endsWith("\"")) {
                    try { htmlContent = (String) new org.json.JSONTokener(htmlContent).nextValue(); } catch (org.json.JSONException ignored) {}
                } else if (htmlContent == null) {
                    htmlContent = "";
                }
                // Until the page reports ready it holds none of the note's body, so the stored
                // body is kept.
                if (!isEditorReady) htmlContent = currentNote == null ? "" : currentNote.content;

                final String finalContent = htmlContent;
                final String title = etTitle.getText().toString();
                // A note with no title and no body is not written; the dot returns to the saved
                // color with the auto-save label.
                if (TextUtils.isEmpty(title) && TextUtils.isEmpty(finalContent)) {
                    updateStatus(false);
                    if (tvStatus != null) tvStatus.setText("自动保存");
                    return;
                }

                // currentNote becomes the saved snapshot when the save succeeds (a new note's at
                // once, in snapshotNote), so later saves reuse its id.
                final Note toSave = snapshotNote(title, finalContent);
                // Cleared as the snapshot is taken, so an edit made while it is written marks the
                // note again.
                isModified = false;
                // Writing happens on the executor, so the UI thread never waits on storage.
                ioExecutor.execute(new AutoSaveTask(toSave));
            }
        });
    }

    private class AutoSaveTask implements Runnable {
        private final Note toSave;
        
        AutoSaveTask(Note toSave) {
            this.toSave = toSave;
        }
        
        @Override
        public void run() {
            try {
                // Any exception from saveNote is reported on the UI thread by
                // AutoSaveFailureRunnable instead of escaping the executor.
                storage.saveNote(toSave);
                runOnUiThread(new AutoSaveSuccessRunnable(toSave));
            } catch (final Exception e) {
                runOnUiThread(new AutoSaveFailureRunnable(e));
            }
        }
        
        private class AutoSaveSuccessRunnable implements Runnable {
            private final Note toSave;
            
            AutoSaveSuccessRunnable(Note toSave) {
                this.toSave = toSave;
            }
            
            @Override
            public void run() {
                // Storing the written snapshot makes later snapshots reuse its id and createdAt.
                currentNote = toSave;
                updateInfo();
                // An edit made during the write is still unsaved, and its own auto-save is pending.
                if (isModified) return;
                updateStatus(false);
                if (tvStatus != null) tvStatus.setText("已保存");
            }
        }
        
        private class AutoSaveFailureRunnable implements Runnable {
            private final Exception e;
            
            AutoSaveFailureRunnable(Exception e) {
                this.e = e;
            }
            
            @Override
            public void run() {
                // The note is marked modified again so the next save retries the content, but no
                // new auto-save is posted until another edit or an exit.
                isModified = true;
                updateStatus(false);
                if (tvStatus != null) tvStatus.setText("保存失败");
                Toast.makeText(EditNoteActivity.this, 
                    "自动保存失败: " + e.getMessage(), 
                    Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void updateStatus(boolean unsaved) {
        // ARGB colors: the first marks unsaved or in-progress, the second saved. Only the unsaved
        // case sets text here; callers set the text for the other states themselves.
        int color = unsaved ? 0xFFE76F51 : 0xFF2A9D8F;
        if (statusDot == null) return;
        // The dot changes color only when its background is a GradientDrawable; other backgrounds
        // are left as they are.
        if (statusDot.getBackground() instanceof GradientDrawable) {
            ((GradientDrawable) statusDot.getBackground()).setColor(color);
        }
        if (tvStatus != null) {
            if (unsaved) tvStatus.setText("正在保存");
        }
    }

    private void updateInfo() {
        // Always shows the current time, not the note's stored time.
        String timeStr = formatNow();
        int count = (currentNote != null) ? currentNote.wordCount() : 0;
        updateInfoText(timeStr, count);
    }

    private void updateInfoText(String time, int count) {
        // Example: time "14:05" with count 12 gives "14:05 · 12" followed by the count's unit
        // character.
        String info = time + " · " + count + "字";
        tvInfo.setText(info);
    }

    private void saveAndExit() {
        // Back press and both buttons end here, so this flag turns a second tap into a no-op while
        // the exit save is pending.
        if (isFinishingAfterSave) return;
        if (etTitle == null || webView == null) {
            Toast.makeText(EditNoteActivity.this, 
                "保存失败: 输入框未初始化", 
                Toast.LENGTH_SHORT).show();
            return;
        }
        webView.evaluateJavascript("getEditorContent()", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                String htmlContent = value;
                // The same JSON unquoting as in performAutoSave.
                if (htmlContent != null && htmlContent.length() >= 2 && htmlContent.startsWith("\"") && htmlContent.endsWith("\"")) {
                    try { htmlContent = (String) new org.json.JSONTokener(htmlContent).nextValue(); } catch (org.json.JSONException ignored) {}
                } else if (htmlContent == null) {
                    htmlContent = "";
                }
                // Until the page reports ready it holds none of the note's body, so the stored
                // body is kept.
                if (!isEditorReady) htmlContent = currentNote == null ? "" : currentNote.content;
                
                final String finalContent = htmlContent;
                final String title;
                
                try {
                    title = etTitle.getText().toString();
                } catch (Exception e) {
                    Toast.makeText(EditNoteActivity.this, 
                        "保存失败: " + e.getMessage(), 
                        Toast.LENGTH_SHORT).show();
                    return;
                }

                // An empty note is discarded: the caller gets RESULT_CANCELED and nothing is
                // written.
                if (TextUtils.isEmpty(title) && TextUtils.isEmpty(finalContent)) {
                    setResult(RESULT_CANCELED);
                    finish();
                    return;
                }

                // The flag is set before the snapshot, so a pending auto-save that fires now
                // returns early and the inputs cannot change what is being saved.
                isFinishingAfterSave = true;
                setInputsEnabled(false);
                updateStatus(true);
                
                final Note toSave;
                try {
                    toSave = snapshotNote(title, finalContent);
                } catch (Exception e) {
                    Toast.makeText(EditNoteActivity.this, 
                        "保存失败: " + e.getMessage(), 
                        Toast.LENGTH_SHORT).show();
                    // A failed snapshot undoes the flag and the disabled inputs, so the user can
                    // edit and try again.
                    isFinishingAfterSave = false;
                    setInputsEnabled(true);
                    updateStatus(false);
                    return;
                }
                
                // Because the executor has one thread, any auto-save already queued is written
                // before this one.
                ioExecutor.execute(new SaveExitTask(toSave));
            }
        });
    }

    private class SaveExitTask implements Runnable {
        private final Note toSave;
        
        SaveExitTask(Note toSave) {
            this.toSave = toSave;
        }
        
        @Override
        public void run() {
            try {
                storage.saveNote(toSave);
                runOnUiThread(new SaveExitSuccessRunnable(toSave));
            } catch (final Exception e) {
                runOnUiThread(new SaveExitFailureRunnable(e));
            }
        }
        
        private class SaveExitSuccessRunnable implements Runnable {
            private final Note toSave;
            
            SaveExitSuccessRunnable(Note toSave) {
                this.toSave = toSave;
            }
            
            @Override
            public void run() {
                Intent result = new Intent();
                // The caller learns the saved note's id through the same extra key that is used to
                // open a note.
                result.putExtra(EXTRA_NOTE_ID, toSave.id);
                setResult(RESULT_OK, result);
                finish();
            }
        }
        
        private class SaveExitFailureRunnable implements Runnable {
            private final Exception e;
            
            SaveExitFailureRunnable(Exception e) {
                this.e = e;
            }
            
            @Override
            public void run() {
                Toast.makeText(EditNoteActivity.this, 
                    "保存失败: " + e.getMessage(), 
                    Toast.LENGTH_SHORT).show();
                // Editing is restored and the flag cleared, so back or save can retry the exit
                // save.
                isFinishingAfterSave = false;
                setInputsEnabled(true);
                updateStatus(false);
                if (tvStatus != null) tvStatus.setText("保存失败");
            }
        }
    }

    private String formatNow() {
        // Month and day have no leading zeros and the time uses 24 hours: the seventh of March at
        // five past two in the afternoon prints as month 3, day 7 and 14:05.
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy/M/d HH:mm", Locale.getDefault());
        return fmt.format(new Date());
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called; the activity closes only through saveAndExit's finish
        // calls.
        saveAndExit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == FILECHOOSER_RESULTCODE) {
            if (mUploadMessage == null) return;
            
            // The callback moves to ImageUploadTask and the field is cleared first, so a new
            // chooser opened during the read cannot answer it a second time.
            if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                final Uri uri = data.getData();
                final ValueCallback<Uri[]> cb = mUploadMessage; 
                mUploadMessage = null;
                ioExecutor.execute(new ImageUploadTask(uri, cb));
                return;
            } else {
                // A cancelled pick or missing data answers the page with null.
                mUploadMessage.onReceiveValue(null);
            }
            mUploadMessage = null;
        } else if (requestCode == REQUEST_CODE_SPEECH) {
            // The fallback recognizer activity returns its candidates; the first one is inserted
            // at the cursor with its single quotes escaped.
            if (resultCode == RESULT_OK && data != null) {
                java.util.ArrayList<String> list = null;
                try {
                    list = data.getStringArrayListExtra(android.speech.RecognizerIntent.EXTRA_RESULTS);
                } catch (Exception e) {}
                if (list != null && !list.isEmpty()) {
                    String res = list.get(0);
                    String js = "javascript:insertText('" + res.replace("'", "\\'") + "')";
                    if (webView != null) webView.evaluateJavascript(js, null);
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Reads the picked image on the executor, behind any queued saves. On success the image is
     * inserted through insertImageBase64 and the chooser gets null; on rejection or error it gets
     * the uri.
     */
    private class ImageUploadTask implements Runnable {
        private final Uri uri;
        private final ValueCallback<Uri[]> cb;
        
        ImageUploadTask(Uri uri, ValueCallback<Uri[]> cb) {
            this.uri = uri;
            this.cb = cb;
        }
        
        @Override
        public void run() {
            InputStream inputStream = null;
            try {
                inputStream = getContentResolver().openInputStream(uri);
                // A provider that returns no stream ends the pick with the uri and no image.
                if (inputStream == null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            cb.onReceiveValue(new Uri[]{uri});
                        }
                    });
                    return;
                }

                String mimeType = getContentResolver().getType(uri);
                // Only JPEG and PNG pass; getType may return null for an unknown type, which is
                // rejected the same way.
                if (!"image/jpeg".equals(mimeType) && !"image/png".equals(mimeType)) {
                    mimeType = null;
                }

                if (mimeType == null) {
                    try { inputStream.close(); } catch (Exception e) {}
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(EditNoteActivity.this, "仅支持JPG/PNG图片", Toast.LENGTH_SHORT).show();
                            cb.onReceiveValue(new Uri[]{uri});
                        }
                    });
                    return;
                }

                java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int bytesRead;
                int total = 0;
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    total += bytesRead;
                    // The limit is 5 × 1024 × 1024 = 5,242,880 bytes, checked before each write: a
                    // file of exactly that size passes, and one byte more throws, which
                    // ImageErrorRunnable reports as "too large".
                    if (total > 5 * 1024 * 1024) {
                        throw new RuntimeException("IMAGE_TOO_LARGE");
                    }
                    bos.write(buffer, 0, bytesRead);
                }
                inputStream.close();

                // NO_WRAP gives one line with no newlines, so the data fits in a single JavaScript
                // string literal.
                String base64 = Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);
                final String safeMime = mimeType.replace("'", "\\'");
                final String safeBase64 = base64.replace("\\", "\\\\").replace("'", "\\'");
                
                runOnUiThread(new InsertImageRunnable(safeMime, safeBase64, cb));
                
            } catch (final Exception e) {
                try { if (inputStream != null) inputStream.close(); } catch (Exception ignored) {}
                runOnUiThread(new ImageErrorRunnable(e, cb, uri));
            }
        }
        
        private class InsertImageRunnable implements Runnable {
            private final String safeMime;
            private final String safeBase64;
            private final ValueCallback<Uri[]> cb;
            
            InsertImageRunnable(String safeMime, String safeBase64, ValueCallback<Uri[]> cb) {
                this.safeMime = safeMime;
                this.safeBase64 = safeBase64;
                this.cb = cb;
            }
            
            @Override
            public void run() {
                String js = "window.insertImageBase64('" + safeMime + "','" + safeBase64 + "')";
                if (webView != null) webView.evaluateJavascript(js, null);
                // The chooser is answered with null because the image reaches the page through
                // insertImageBase64, not as a file.
                cb.onReceiveValue(null);
            }
        }
        
        private class ImageErrorRunnable implements Runnable {
            private final Exception e;
            private final ValueCallback<Uri[]> cb;
            private final Uri uri;
            
            ImageErrorRunnable(Exception e, ValueCallback<Uri[]> cb, Uri uri) {
                this.e = e;
                this.cb = cb;
                this.uri = uri;
            }
            
            @Override
            public void run() {
                // The too-large case is recognized by the exception's message; every other failure
                // shows a generic read error.
                String msg = (e != null && "IMAGE_TOO_LARGE".equals(e.getMessage())) 
                    ? "图片不能超过5MB" 
                    : "图片读取失败，请重试";
                Toast.makeText(EditNoteActivity.this, msg, Toast.LENGTH_SHORT).show();
                cb.onReceiveValue(new Uri[]{uri});
            }
        }
    }

    private void startVoiceRecognition() {
        // Checks run in order: permission (code 100, continued in onRequestPermissionsResult),
        // recognizer availability (else the activity fallback), a microphone probe, then
        // startListening, with a single fallback if that throws.
        voiceFallbackTried = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{android.Manifest.permission.RECORD_AUDIO}, 100);
                return;
            }
        }
        if (!android.speech.SpeechRecognizer.isRecognitionAvailable(this)) {
            if (!startVoiceRecognitionFallback()) {
                Toast.makeText(this, "系统未提供语音识别服务", Toast.LENGTH_SHORT).show();
            }
            return;
        }
        if (!canRecordAudio()) {
            Toast.makeText(this, "无法使用麦克风，请检查系统麦克风权限或是否被占用", Toast.LENGTH_SHORT).show();
            return;
        }
        Log.i("EditNoteActivity", "voice: granted=true recognizerAvailable=true micOk=true");
        if (speechRecognizer == null) {
            // The recognizer is created once, reused for later requests and destroyed in
            // onDestroy.
            speechRecognizer = android.speech.SpeechRecognizer.createSpeechRecognizer(this);
            speechRecognizer.setRecognitionListener(new VoiceRecognitionListener());
        }
        android.content.Intent intent = new android.content.Intent(android.speech.RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(android.speech.RecognizerIntent.EXTRA_LANGUAGE_MODEL, android.speech.RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(android.speech.RecognizerIntent.EXTRA_LANGUAGE, java.util.Locale.getDefault());
        intent.putExtra(android.speech.RecognizerIntent.EXTRA_PROMPT, "请说话");
        try {
            speechRecognizer.startListening(intent);
        } catch (Exception e) {
            if (!voiceFallbackTried) {
                voiceFallbackTried = true;
                if (startVoiceRecognitionFallback()) {
                    return;
                }
            }
            Toast.makeText(this, "启动语音识别失败", Toast.LENGTH_SHORT).show();
        }
    }

    private boolean startVoiceRecognitionFallback() {
        // Starts the system recognition activity; returns false when no activity handles the
        // intent or starting it fails, so callers can show their own error.
        try {
            Intent intent = new Intent(android.speech.RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(android.speech.RecognizerIntent.EXTRA_LANGUAGE_MODEL, android.speech.RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            intent.putExtra(android.speech.RecognizerIntent.EXTRA_LANGUAGE, java.util.Locale.getDefault());
            intent.putExtra(android.speech.RecognizerIntent.EXTRA_PROMPT, "请说话");
            startActivityForResult(intent, REQUEST_CODE_SPEECH);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    private boolean canRecordAudio() {
        // Probes the microphone by opening it at 16 kHz mono 16-bit and starting to record; it is
        // true only if recording actually starts. The finally block stops and releases the
        // recorder in every case.
        android.media.AudioRecord recorder = null;
        boolean ok = false;
        try {
            int sampleRate = 16000;
            int channel = android.media.AudioFormat.CHANNEL_IN_MONO;
            int encoding = android.media.AudioFormat.ENCODING_PCM_16BIT;
            int minBuf = android.media.AudioRecord.getMinBufferSize(sampleRate, channel, encoding);
            // getMinBufferSize returns a negative error code for unsupported parameters.
            if (minBuf <= 0) return false;
            recorder = new android.media.AudioRecord(android.media.MediaRecorder.AudioSource.MIC, sampleRate, channel, encoding, minBuf);
            if (recorder.getState() != android.media.AudioRecord.STATE_INITIALIZED) return false;
            recorder.startRecording();
            if (recorder.getRecordingState() == android.media.AudioRecord.RECORDSTATE_RECORDING) {
                ok = true;
            }
        } catch (Exception e) {
            ok = false;
        } finally {
            try {
                if (recorder != null) {
                    try { recorder.stop(); } catch (Exception ignored) {}
                    recorder.release();
                }
            } catch (Exception ignored) {}
        }
        return ok;
    }

    private synchronized String startAudioRecordInternal() {
        // Synchronized because it is called from the bridge thread, while stopping runs on the UI
        // thread and in onDestroy; a second start while recording returns "OK_ALREADY" and keeps
        // the first file.
        if (audioRecorder != null) {
            return "OK_ALREADY";
        }
        java.io.File dir = new java.io.File(getFilesDir(), "audio");
        if (!dir.exists()) dir.mkdirs();
        // The millisecond timestamp keeps each recording in its own file.
        String name = "audio_" + System.currentTimeMillis() + ".m4a";
        java.io.File file = new java.io.File(dir, name);
        try {
            audioRecorder = new android.media.MediaRecorder();
            audioRecorder.setAudioSource(android.media.MediaRecorder.AudioSource.MIC);
            audioRecorder.setOutputFormat(android.media.MediaRecorder.OutputFormat.MPEG_4);
            audioRecorder.setAudioEncoder(android.media.MediaRecorder.AudioEncoder.AAC);
            audioRecorder.setAudioSamplingRate(44100);
            audioRecorder.setAudioChannels(1);
            audioRecorder.setAudioEncodingBitRate(96000);
            audioRecorder.setOutputFile(file.getAbsolutePath());
            audioRecorder.setOnErrorListener(new RecorderErrorListener());
            audioRecorder.setOnInfoListener(new RecorderInfoListener());
            // MediaRecorder must be configured in this order (source, format, encoder, output) and
            // prepared before start, or it throws.
            audioRecorder.prepare();
            audioRecorder.start();
            recordingAudioPath = file.getAbsolutePath();
            if (stopRecordRunnable != null) recordHandler.removeCallbacks(stopRecordRunnable);
            stopRecordRunnable = new AudioAutoStopTask();
            // Recording stops on its own after ten minutes
            recordHandler.postDelayed(stopRecordRunnable, 10 * 60 * 1000);
            return "OK";
        } catch (Exception e) {
            // A failed start releases the recorder and clears both fields, so the next call can
            // try again.
            try { if (audioRecorder != null) audioRecorder.release(); } catch (Exception ignored) {}
            audioRecorder = null;
            recordingAudioPath = null;
            return "ERROR";
        }
    }

    private synchronized String stopAudioRecordInternal(boolean silent) {
        // The pending auto-stop is cancelled first, so a manual stop cannot be followed by a
        // second stop.
        if (stopRecordRunnable != null) {
            recordHandler.removeCallbacks(stopRecordRunnable);
            stopRecordRunnable = null;
        }
        if (audioRecorder == null || TextUtils.isEmpty(recordingAudioPath)) {
            return "";
        }
        // stop throws when almost nothing was recorded; the error is ignored, and the file is then
        // reported only if it exists and is not empty.
        try { audioRecorder.stop(); } catch (Exception ignored) {}
        try { audioRecorder.release(); } catch (Exception ignored) {}
        audioRecorder = null;
        java.io.File f = new java.io.File(recordingAudioPath);
        String uri = (f.exists() && f.length() > 0) ? Uri.fromFile(f).toString() : "";
        recordingAudioPath = null;
        return uri;
    }

    private class RecorderErrorListener implements android.media.MediaRecorder.OnErrorListener {
        @Override
        public void onError(android.media.MediaRecorder mr, int what, int extra) {
            // An error ends the recording and discards its path, and the user is told; the page
            // receives no URI.
            try { stopAudioRecordInternal(true); } catch (Exception ignored) {}
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(EditNoteActivity.this, "录音异常中断，请重试", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    private class RecorderInfoListener implements android.media.MediaRecorder.OnInfoListener {
        @Override
        public void onInfo(android.media.MediaRecorder mr, int what, int extra) {
            Log.w("EditNoteActivity", "record info what=" + what + " extra=" + extra);
        }
    }

    private class AudioAutoStopTask implements Runnable {
        @Override
        public void run() {
            // Runs on recordHandler's main-thread looper, so it may call evaluateJavascript
            // directly and passes the file URI to the page, escaped for a single-quoted literal.
            String uri = stopAudioRecordInternal(true);
            if (!TextUtils.isEmpty(uri) && webView != null) {
                String esc = uri.replace("\\", "\\\\").replace("'", "\\'");
                String js = "window.__onAutoStopAudio('" + esc + "')";
                webView.evaluateJavascript(js, null);
            }
        }
    }

    private class VoiceRecognitionListener implements RecognitionListener {
        @Override
        public void onReadyForSpeech(Bundle params) {
            Toast.makeText(EditNoteActivity.this, "请说话...", Toast.LENGTH_SHORT).show();
        }
        
        @Override
        public void onBeginningOfSpeech() {}
        
        @Override
        public void onRmsChanged(float rmsdB) {}
        
        @Override
        public void onBufferReceived(byte[] buffer) {}
        
        @Override
        public void onEndOfSpeech() {}
        
        @Override
        public void onError(int error) {
            String msg = "未知错误";
            switch (error) {
                case SpeechRecognizer.ERROR_AUDIO: msg = "音频录制错误"; break;
                case SpeechRecognizer.ERROR_CLIENT: msg = "客户端错误"; break;
                case SpeechRecognizer.ERROR_NETWORK: msg = "网络错误"; break;
                case SpeechRecognizer.ERROR_NETWORK_TIMEOUT: msg = "网络超时"; break;
                case SpeechRecognizer.ERROR_NO_MATCH: msg = "未匹配到语音"; break;
                case SpeechRecognizer.ERROR_SERVER: msg = "服务器错误"; break;
                case SpeechRecognizer.ERROR_SPEECH_TIMEOUT: msg = "说话超时"; break;
                case SpeechRecognizer.ERROR_RECOGNIZER_BUSY: msg = "识别服务繁忙"; break;
                case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                    msg = "系统语音识别服务权限不足";
                    boolean granted = true;
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            granted = checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) == android.content.pm.PackageManager.PERMISSION_GRANTED;
                        }
                    } catch (Exception ignored) {}
                    if (!granted) {
                        msg = "未获得麦克风权限";
                    } else if (!canRecordAudio()) {
                        msg = "系统禁止麦克风或被占用";
                    }
                    break;
            }
            Log.w("EditNoteActivity", "voice error=" + error + " msg=" + msg);
            // Permission and client errors try the activity fallback once per request; if it
            // starts, no error toast is shown.
            if ((error == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS || error == SpeechRecognizer.ERROR_CLIENT)
                && !voiceFallbackTried) {
                voiceFallbackTried = true;
                if (startVoiceRecognitionFallback()) {
                    return;
                }
            }
            Toast.makeText(EditNoteActivity.this,
                "语音识别失败: " + msg,
                Toast.LENGTH_SHORT).show();
        }
        
        @Override
        public void onResults(Bundle results) {
            // Only the best-ranked match is inserted.
            java.util.ArrayList<String> matches = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            if (matches != null && !matches.isEmpty()) {
                String res = matches.get(0);
                String js = "javascript:insertText('" + res.replace("'", "\\'") + "')";
                webView.evaluateJavascript(js, null);
            }
        }
        
        @Override
        public void onPartialResults(Bundle partialResults) {}
        
        @Override
        public void onEvent(int eventType, Bundle params) {}
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 100 is the voice input's request, so its grant goes on to startVoiceRecognition. The
        // recording's request (102) needs nothing here: the page asks the user to tap again.
        if (requestCode == 100) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startVoiceRecognition();
            } else {
                // After a denial, false from shouldShowRequestPermissionRationale usually means
                // the user chose not to be asked again, so the message points to the system
                // settings.
                boolean showRationale = true;
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        showRationale = shouldShowRequestPermissionRationale(android.Manifest.permission.RECORD_AUDIO);
                    }
                } catch (Exception ignored) {}
                if (!showRationale) {
                    Toast.makeText(this, "麦克风权限被永久拒绝，可在系统设置中开启", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, "需要录音权限才能使用语音输入", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Everything is stopped: the recognizer, any recording, pending auto-stop and auto-save
        // callbacks, and the executor, whose queued tasks are dropped.
        if (speechRecognizer != null) {
            speechRecognizer.destroy();
        }
        try { stopAudioRecordInternal(true); } catch (Exception ignored) {}
        if (recordHandler != null) recordHandler.removeCallbacksAndMessages(null);
        if (autoSaveHandler != null) autoSaveHandler.removeCallbacksAndMessages(null);
        if (ioExecutor != null) {
            ioExecutor.shutdownNow();
        }
    }

    /**
     * Keeps the existing note's id and createdAt so the save replaces it. A new note uses the
     * three-argument constructor and becomes currentNote. The time is always "now", and the colors
     * come from the current theme fields.
     */
    private Note snapshotNote(String title, String content) {
        Note n;
        if (currentNote == null) {
            n = new Note(title, content, formatNow());
            // From its first snapshot a new note keeps this id, so a save queued while an earlier
            // one is still writing replaces the same note.
            currentNote = n;
        } else {
            n = new Note(currentNote.id, title, content, formatNow());
            n.createdAt = currentNote.createdAt;
        }
        // The theme fields, not currentNote's colors, go into the snapshot, so colors set through
        // setNoteTheme are saved.
        n.bgColor = themeBgColor;
        n.textColor = themeTextColor;
        return n;
    }

    private void setInputsEnabled(boolean enabled) {
        // Used while a note loads and while the exit save is pending, so no input starts a
        // competing change.
        if (etTitle != null) etTitle.setEnabled(enabled);
        if (webView != null) webView.setEnabled(enabled);
        if (btnBack != null) btnBack.setEnabled(enabled);
        if (btnSave != null) btnSave.setEnabled(enabled);
    }
}

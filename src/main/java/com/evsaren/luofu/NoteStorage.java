/*
 * Stores each note on disk and reads it back for the note list and the editor. saveNote derives
 * the preview, word count, audio flag and thumbnail from the body, then writes content.html and
 * after it meta.json. loadAllNotesMeta and loadNote share readMeta, so both see the same fields
 * and defaults; only loadNote also reads the body. Whether meta.json exists decides whether a
 * folder counts as a note: listing skips folders without it, and loadNote reports them as missing.
 */
package com.evsaren.luofu;

import android.text.Html;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Keeps each note in a folder of its own under filesDir/notes: meta.json holds what the cards
 * show, content.html the body, and thumb.png or thumb.jpg the body's first embedded picture.
 * Listing reads only the meta files. Every failure is thrown to the caller.
 */
public class NoteStorage {
    /**
     * Fixed file names inside each note's folder; readMeta and saveNote must agree on them.
     */
    private static final String META = "meta.json";
    private static final String CONTENT = "content.html";
    /**
     * Group 1 is the picture subtype (png, jpg or jpeg) and group 2 the base64 text up to the
     * closing quote. The lazy [^>]*? lets other attributes come before src. For example, <img
     * class="a" src='data:image/JPEG;base64,AAAA'> matches with group 1 "JPEG" and group 2 "AAAA".
     */
    private static final Pattern DATA_IMG = Pattern.compile(
            "<img[^>]*?src\\s*=\\s*[\"']data:image/(png|jpe?g);base64,([^\"']+)[\"']", Pattern.CASE_INSENSITIVE);
    /**
     * Matches only opening img and audio tags, so previewText can drop them before turning the
     * HTML into plain text.
     */
    private static final Pattern MEDIA_TAG = Pattern.compile("<(img|audio)[^>]*>", Pattern.CASE_INSENSITIVE);
    /**
     * Limit in UTF-16 units, not bytes or visible characters.
     */
    private static final int PREVIEW_MAX = 200;

    /**
     * Fixed at construction. Nothing is created on disk until ensureStorageDir or saveNote runs.
     */
    private final File storageDir;

    public NoteStorage(File filesDir) {
        this.storageDir = new File(filesDir, "notes");
    }

    public File getStorageDir() {
        return storageDir;
    }

    public void ensureStorageDir() throws IOException {
        // mkdirs also returns false when the folder already exists, so isDirectory is checked
        // first. A plain file named notes makes both checks fail and throws.
        if (!storageDir.isDirectory() && !storageDir.mkdirs()) {
            throw new IOException("无法创建笔记目录: " + storageDir);
        }
    }

    /** Every note with content null, newest updatedAt first. */
    public ArrayList<Note> loadAllNotesMeta() throws IOException, JSONException {
        ArrayList<Note> notes = new ArrayList<>();
        // listFiles gives null when the folder is missing or is not a directory, so listing before
        // the first save returns an empty list.
        File[] dirs = storageDir.listFiles();
        if (dirs == null) return notes;
        for (File dir : dirs) {
            File meta = new File(dir, META);
            // Folders without meta.json are skipped, and so are plain files, because new
            // File(file, META) is never a file. One malformed meta.json throws and aborts the
            // whole listing.
            if (meta.isFile()) notes.add(readMeta(meta));
        }
        // Sorts newest first. Collections.sort is stable, so notes with equal updatedAt keep the
        // order listFiles returned.
        Collections.sort(notes, new Comparator<Note>() {
            @Override
            public int compare(Note a, Note b) {
                // Long.compare with b before a gives descending order without the overflow a
                // subtraction could hit.
                return Long.compare(b.updatedAt, a.updatedAt);
            }
        });
        return notes;
    }

    public Note loadNote(String id) throws IOException, JSONException {
        File dir = noteDir(id);
        File meta = new File(dir, META);
        // Checked here so a missing note surfaces as FileNotFoundException. Editor tests expect
        // this to end in a failure toast.
        if (!meta.isFile()) throw new FileNotFoundException("笔记不存在: " + id);
        Note note = readMeta(meta);
        // Throws if content.html is missing even when meta.json exists.
        note.content = read(new File(dir, CONTENT));
        return note;
    }

    /** Creates or replaces the note by id, and fills its metadata from the body. */
    public void saveNote(Note note) throws IOException, JSONException {
        File dir = noteDir(note.id);
        // mkdirs also creates the notes folder itself if needed, so saveNote works without a prior
        // ensureStorageDir.
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("无法创建笔记目录: " + dir);
        // A null body is saved as an empty file; note.content itself is left null.
        String content = note.content == null ? "" : note.content;
        long now = System.currentTimeMillis();
        // A positive createdAt survives every re-save, so only the first save stamps it; on that
        // save createdAt equals updatedAt.
        if (note.createdAt <= 0) note.createdAt = now;
        note.updatedAt = now;
        note.preview = previewText(content);
        note.wordCountCached = Note.calculateWordCount(content);
        // A case-insensitive substring test, so "<AUDIO controls>" also sets the flag.
        note.hasAudio = content.toLowerCase(Locale.ROOT).contains("<audio");
        // writeThumb returns null when the body has no data picture. org.json's put with a null
        // value removes the key, so meta.json then has no thumbPath and readMeta reads it back as
        // null.
        note.thumbPath = writeThumb(dir, content);

        JSONObject json = new JSONObject()
                .put("id", note.id)
                .put("title", note.title)
                .put("time", note.time)
                .put("preview", note.preview)
                .put("bgColor", note.bgColor)
                .put("textColor", note.textColor)
                .put("thumbPath", note.thumbPath)
                .put("wordCountCached", note.wordCountCached)
                .put("hasAudio", note.hasAudio)
                .put("createdAt", note.createdAt)
                .put("updatedAt", note.updatedAt);
        // The body goes first and the meta last. If the body write fails on a first save, the
        // folder has no meta.json and listing skips it.
        write(new File(dir, CONTENT), content);
        write(new File(dir, META), json.toString());
    }

    /** Removes the note's folder with all its files; a note that is not there is no error. */
    public void deleteNote(String id) throws IOException {
        // A missing folder gives null from listFiles and false from exists, so nothing is thrown.
        // The first file that cannot be deleted stops the loop and leaves the others.
        File dir = noteDir(id);
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (!f.delete()) throw new IOException("无法删除: " + f);
            }
        }
        if (dir.exists() && !dir.delete()) throw new IOException("无法删除: " + dir);
    }

    public static String formatTime(long millis) {
        // A new formatter each call, since SimpleDateFormat is not thread-safe. Month and day are
        // not zero-padded, the hour is 24-hour and padded, and the device's default time zone
        // applies.
        return new SimpleDateFormat("yyyy/M/d HH:mm", Locale.getDefault()).format(new Date(millis));
    }

    private File noteDir(String id) {
        // The id is used as the folder name exactly as given.
        return new File(storageDir, id);
    }

    private Note readMeta(File meta) throws IOException, JSONException {
        JSONObject json = new JSONObject(read(meta));
        // getString makes id required and throws when it is absent. The other keys fall back to
        // "", 0 or false, and content stays null for listing.
        Note note = new Note(json.getString("id"), json.optString("title"), null, json.optString("time"));
        note.preview = json.optString("preview");
        note.bgColor = json.optString("bgColor");
        note.textColor = json.optString("textColor");
        // The null default keeps an absent thumbPath as null rather than "".
        note.thumbPath = json.optString("thumbPath", null);
        note.wordCountCached = json.optInt("wordCountCached");
        note.hasAudio = json.optBoolean("hasAudio");
        note.createdAt = json.optLong("createdAt");
        note.updatedAt = json.optLong("updatedAt");
        return note;
    }

    private static String previewText(String content) {
        @SuppressWarnings("deprecation")
        String text = Html.fromHtml(MEDIA_TAG.matcher(content).replaceAll("")).toString().trim();
        return text.length() > PREVIEW_MAX ? text.substring(0, PREVIEW_MAX) : text;
    }

    /** Writes the first data: picture as thumb.png or thumb.jpg and returns its relative path. */
    private String writeThumb(File dir, String content) throws IOException {
        // Both old thumbnails are removed first, so a changed or deleted picture leaves no stale
        // file. A false result just means there was no such file.
        new File(dir, "thumb.png").delete();
        new File(dir, "thumb.jpg").delete();
        Matcher m = DATA_IMG.matcher(content);
        if (!m.find()) return null;
        // Both jpg and jpeg map to thumb.jpg, and png in any case maps to thumb.png.
        String name = "thumb." + (m.group(1).equalsIgnoreCase("png") ? "png" : "jpg");
        // Android's Base64.decode throws an unchecked IllegalArgumentException on text it cannot
        // decode, and that exception passes up through saveNote.
        write(new File(dir, name), Base64.decode(m.group(2), Base64.DEFAULT));
        // Relative to getStorageDir(); a note with id "abc" and a PNG gets "abc/thumb.png".
        return dir.getName() + "/" + name;
    }

    private static String read(File f) throws IOException {
        try (InputStream in = new FileInputStream(f)) {
            // All bytes are collected before decoding, so a multi-byte UTF-8 character split
            // across two 8 KiB reads still decodes correctly.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) bos.write(buffer, 0, n);
            return new String(bos.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    private static void write(File f, String text) throws IOException {
        write(f, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void write(File f, byte[] data) throws IOException {
        // FileOutputStream truncates an existing file, so a shorter new body leaves no old tail
        // behind.
        try (OutputStream out = new FileOutputStream(f)) {
            out.write(data);
        }
    }
}

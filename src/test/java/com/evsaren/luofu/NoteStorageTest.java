/*
 * Exercises the note storage directly. Saving derives the preview, the thumbnail and the audio
 * flag from the HTML body, and saving again under the same id replaces the note. Listing reads
 * metadata only, newest first, and deleting removes a note's folder so it can no longer be loaded.
 */
package com.evsaren.luofu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

/** The storage rules that the list, the editor and the floating window rest on. */
public class NoteStorageTest extends AppTest {

    @Test
    public void savingFillsTheMetadataAndReplacesByIdKeepingCreatedAt() throws Exception {
        NoteStorage storage = storage();
        // Escaped tags in the body become literal text in the preview, and the embedded image
        // yields a thumbnail file at id/thumb.jpg.
        Note note = new Note("图", "<p>a &lt;b&gt;</p><img src=\"data:image/jpeg;base64," + PNG_BASE64 + "\">", "t");
        storage.saveNote(note);
        assertEquals("a <b>", note.preview);
        assertEquals(note.id + "/thumb.jpg", note.thumbPath);
        assertTrue(new File(storage.getStorageDir(), note.thumbPath).isFile());
        assertFalse(note.hasAudio);
        long created = note.createdAt;
        assertTrue(created > 0);

        Thread.sleep(2);
        // New content under the same id replaces the stored note, and createdAt is carried over by
        // hand.
        Note edited = new Note(note.id, "图", "<audio controls src=\"file:///a.m4a\"></audio>", "t");
        edited.createdAt = created;
        storage.saveNote(edited);
        List<Note> all = storage.loadAllNotesMeta();
        assertEquals(1, all.size());
        Note meta = all.get(0);
        // Metadata returned by the list has no content loaded.
        assertNull("the list reads no bodies", meta.content);
        assertEquals(created, meta.createdAt);
        assertTrue(meta.updatedAt > created);
        assertTrue(meta.hasAudio);
        assertEquals(1, meta.wordCount());
        // With the image gone, saving again drops the thumbnail path and deletes the old file.
        assertNull("the picture is gone, and so is the thumbnail", meta.thumbPath);
        assertFalse(new File(storage.getStorageDir(), note.thumbPath).exists());
    }

    @Test
    public void listsNewestFirstAndDeletesWholeNotes() throws Exception {
        NoteStorage storage = storage();
        Note older = save("旧", "<img src=\"data:image/png;base64," + PNG_BASE64 + "\">", "t");
        Thread.sleep(2);
        save("新", "x", "t");
        assertEquals("新", storage.loadAllNotesMeta().get(0).title);

        storage.deleteNote(older.id);
        assertFalse(new File(storage.getStorageDir(), older.id).exists());
        assertEquals(1, storage.loadAllNotesMeta().size());
        // Loading a deleted id throws FileNotFoundException, and its message names the id.
        try {
            storage.loadNote(older.id);
            fail("a deleted note cannot be loaded");
        } catch (FileNotFoundException expected) {
            assertTrue(expected.getMessage().contains(older.id));
        }
    }
}

/*
 * Drives the main note list through Robolectric: each test writes notes to storage, starts the
 * activity, and checks what the list, search overlay, dialogs and toasts show. Inherited helpers
 * start the activity (startMain), save notes (save), read cards in display order (cards, titles,
 * text), let pending work finish (settle) and read the next started activity (nextStarted). Cards
 * come back newest first, so a note saved later sits at a lower index. Short sleeps between saves
 * keep the timestamps apart, which fixes that order.
 */
package com.evsaren.luofu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/**
 * Native graphics mode decodes bitmaps at their real size, and the thumbnail width check relies on
 * that.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest extends AppTest {

    /**
     * The activity is started once with no notes, then again after two saves, so both the empty
     * state and a filled list come from a fresh activity.
     */
    @Test
    public void opensWithEmptyStateThenShowsTheCards() throws Exception {
        MainActivity empty = startMain();
        assertEquals(View.VISIBLE, empty.findViewById(R.id.empty_state).getVisibility());
        assertEquals("暂无笔记", text(empty, R.id.empty_text));
        assertEquals("全部笔记：0条", text(empty, R.id.tv_note_count));

        // The body mixes an escaped entity, an embedded image and an audio tag, so this one card
        // exercises the preview text, the thumbnail and the audio badge together.
        Note rich = new Note("周末", "<div>去爬山 &amp; 野餐</div><img src=\"data:image/png;base64," + PNG_BASE64
                + "\"><audio controls src=\"file:///a.m4a\"></audio>", "2026/12/5 09:30");
        rich.bgColor = "#2B2D42";
        rich.textColor = "#EDF2F4";
        storage().saveNote(rich);
        // With the saves two milliseconds apart, the plain note saved next is the newer one and
        // lands first in the list.
        Thread.sleep(2);
        save("", "纯文字", "2026/12/6 10:00");

        MainActivity main = startMain();
        assertEquals(View.GONE, main.findViewById(R.id.empty_state).getVisibility());
        assertEquals("全部笔记：2条", text(main, R.id.tv_note_count));
        List<View> cards = cards(main);
        // Both cards share a single child of note_list, laid out as two columns.
        assertEquals("two columns in one row", 1, ((ViewGroup) main.findViewById(R.id.note_list)).getChildCount());
        // An empty title shows as 无标题笔记, and the newer plain note comes before 周末.
        assertEquals(Arrays.asList("无标题笔记", "周末"), titles(main));

        View plain = cards.get(0);
        assertEquals("纯文字", text(plain, R.id.tv_preview));
        assertEquals(View.GONE, plain.findViewById(R.id.tv_audio_badge).getVisibility());
        assertEquals(View.GONE, plain.findViewById(R.id.iv_thumb).getVisibility());
        // With no colours set, the title keeps the theme's text_title colour.
        assertEquals(main.getResources().getColor(R.color.text_title), ((TextView) plain.findViewById(R.id.tv_title)).getCurrentTextColor());

        View card = cards.get(1);
        // Tags are stripped and &amp; becomes &, so only the div's visible text remains; the image
        // and the audio add nothing to the preview.
        assertEquals("去爬山 & 野餐", text(card, R.id.tv_preview));
        // The time string 2026/12/5 09:30 is shown as its date alone, with dots as separators.
        assertEquals("2026.12.5", text(card, R.id.tv_time));
        assertEquals("14字", text(card, R.id.tv_word_count));
        assertEquals(View.VISIBLE, card.findViewById(R.id.tv_audio_badge).getVisibility());
        assertEquals(Color.parseColor("#EDF2F4"), ((TextView) card.findViewById(R.id.tv_title)).getCurrentTextColor());
        // The card's first child carries the note's background colour as a GradientDrawable.
        GradientDrawable body = (GradientDrawable) ((ViewGroup) card).getChildAt(0).getBackground();
        assertEquals(Color.parseColor("#2B2D42"), body.getColor().getDefaultColor());
        ImageView thumb = card.findViewById(R.id.iv_thumb);
        assertEquals(View.VISIBLE, thumb.getVisibility());
        assertEquals(2, ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void unreadableStorageShowsTheErrorAndAnEmptyList() throws Exception {
        // A note folder whose meta.json holds only "{" cannot be parsed, so listing the notes
        // fails.
        File broken = new File(storage().getStorageDir(), "broken");
        assertTrue(broken.mkdirs());
        try (FileOutputStream out = new FileOutputStream(new File(broken, "meta.json"))) {
            out.write("{".getBytes(StandardCharsets.UTF_8));
        }
        MainActivity main = startMain();
        // The failure shows up in a toast, and the list falls back to the empty state.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("读取笔记失败: "));
        assertEquals("暂无笔记", text(main, R.id.empty_text));
        assertEquals(View.VISIBLE, main.findViewById(R.id.empty_state).getVisibility());
    }

    @Test
    public void longPressedCardDeletesItsNote() throws Exception {
        // 第一条 is saved first, so it is the older note and sits at index 1.
        Note first = save("第一条", "一", "2026/12/1 08:00");
        Thread.sleep(2);
        save("第二条", "二", "2026/12/2 08:00");
        MainActivity main = startMain();

        View card = cards(main).get(1);
        // The delete button stays disabled until a long press puts that card into delete state.
        assertFalse(card.findViewById(R.id.btn_delete).isEnabled());
        card.performLongClick();
        // The card is looked up again because the list can be redrawn after a long press.
        card = cards(main).get(1);
        assertTrue(card.findViewById(R.id.btn_delete).isEnabled());
        assertEquals(1f, card.findViewById(R.id.btn_delete).getAlpha(), 0f);

        card.performLongClick();
        assertFalse("a second long-press leaves delete state", cards(main).get(1).findViewById(R.id.btn_delete).isEnabled());

        cards(main).get(1).performLongClick();
        // Tapping the other card only clears the delete state, and nextStarted returns null, so no
        // editor was opened.
        cards(main).get(0).performClick();
        assertFalse("a tap elsewhere leaves delete state", cards(main).get(1).findViewById(R.id.btn_delete).isEnabled());
        assertNull("and opens nothing", nextStarted(main, EditNoteActivity.class));

        cards(main).get(1).performLongClick();
        cards(main).get(1).findViewById(R.id.btn_delete).performClick();
        // Lets the deletion and the list refresh finish before the checks run.
        settle(main);
        assertEquals(Arrays.asList("第二条"), titles(main));
        assertEquals(1, storage().loadAllNotesMeta().size());
        // The whole folder named by the note's id is removed, not just its list entry.
        assertFalse(new File(storage().getStorageDir(), first.id).exists());
    }

    @Test
    public void deletesSeveralAfterConfirmation() throws Exception {
        // All three share a date string but have separate timestamps, so the list reads 丙, 乙, 甲.
        for (String title : new String[] {"甲", "乙", "丙"}) {
            save(title, title + "的内容", "2026/12/3 08:00");
            Thread.sleep(2);
        }
        MainActivity main = startMain();
        TextView selectAll = main.findViewById(R.id.btn_select_all);
        View delete = main.findViewById(R.id.btn_delete_selected);

        // Long-pressing the note count enters multi-select mode. This shows the bottom bar and
        // relabels the edit button 取消, while delete stays disabled because nothing is chosen yet.
        main.findViewById(R.id.tv_note_count).performLongClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.bottom_edit_bar).getVisibility());
        assertEquals("取消", text(main, R.id.btn_edit_mode));
        assertFalse(delete.isEnabled());

        selectAll.performClick();
        assertEquals("取消全选", selectAll.getText().toString());
        // Index 2 is 甲. Select-all marks every card, and a second tap clears them all.
        assertEquals("✓", text(cards(main).get(2), R.id.edit_check));
        selectAll.performClick();
        assertEquals("全选", selectAll.getText().toString());
        assertEquals("", text(cards(main).get(2), R.id.edit_check));

        // Picks 丙 (index 0) and 甲 (index 2), which makes 2 the count in the dialog and leaves 乙 as
        // the only survivor.
        cards(main).get(0).performClick();
        cards(main).get(2).performClick();
        assertTrue(delete.isEnabled());
        delete.performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("确定要删除选中的 2 条笔记吗？", shadowOf(dialog).getMessage().toString());
        // Cancelling the dialog deletes nothing, so all three notes remain in storage.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle(main);
        assertEquals(3, storage().loadAllNotesMeta().size());

        // The selection survives the cancelled dialog, so confirming removes the same two notes
        // and also ends multi-select mode.
        delete.performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(main);
        assertEquals(Arrays.asList("乙"), titles(main));
        assertEquals(1, storage().loadAllNotesMeta().size());
        assertEquals(View.GONE, main.findViewById(R.id.bottom_edit_bar).getVisibility());
    }

    @Test
    public void searchFindsTitlesAndBodiesAndOpensTheEditor() throws Exception {
        // 午餐 matches only through its HTML body, and Apple Pie is later reached through butter, a
        // word in its body.
        Note pie = save("Apple Pie", "flour and butter", "2026/12/1 08:00");
        save("午餐", "<div>Banana salad</div>", "2026/12/2 08:00");
        MainActivity main = startMain();
        View overlay = main.findViewById(R.id.search_overlay);
        EditText query = main.findViewById(R.id.et_search);
        ViewGroup results = main.findViewById(R.id.search_result_list);

        // Opening search shows the overlay and the empty hint before anything is typed.
        main.findViewById(R.id.fab_search).performClick();
        settle(main);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.search_empty_hint).getVisibility());

        // Matching ignores case: lowercase apple finds Apple Pie by its title, and uppercase
        // BANANA finds 午餐 by its div text.
        query.setText("apple");
        assertEquals(1, results.getChildCount());
        assertEquals("Apple Pie", text(results.getChildAt(0), R.id.tv_title));
        query.setText("BANANA");
        assertEquals(1, results.getChildCount());
        assertEquals("午餐", text(results.getChildAt(0), R.id.tv_title));
        // A query of only spaces counts as empty, so the results are cleared and the hint returns.
        query.setText("  ");
        assertEquals(0, results.getChildCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.search_empty_hint).getVisibility());

        query.setText("butter");
        // Opening a result hides the overlay and starts the editor with that note's id.
        results.getChildAt(0).performClick();
        assertEquals(View.GONE, overlay.getVisibility());
        Intent open = nextStarted(main, EditNoteActivity.class);
        assertEquals(pie.id, open.getStringExtra(EditNoteActivity.EXTRA_NOTE_ID));

        main.findViewById(R.id.fab_search).performClick();
        // Back closes the open overlay rather than finishing the activity, and the close button
        // does the same.
        main.onBackPressed();
        assertEquals(View.GONE, overlay.getVisibility());
        assertFalse(main.isFinishing());
        main.findViewById(R.id.fab_search).performClick();
        main.findViewById(R.id.btn_search_close).performClick();
        assertEquals(View.GONE, overlay.getVisibility());
    }
}

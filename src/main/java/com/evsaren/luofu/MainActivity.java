/*
 * Shows the notes as a staggered two-column grid with a multi-select edit mode, a long-press
 * delete state on single cards, a search overlay, and a toggle for a floating note window that
 * needs the overlay permission. Storage work for list loads, deletes, thumbnail decodes and search
 * loads runs on one single-thread executor, and each result is posted back with runOnUiThread
 * before it touches views or the notes list. UI state lives in isEditMode, deleteModeIndex, the
 * selected flag on each Note and isSearchOpen. renderNotes rebuilds every card from that state, so
 * handlers change state and then call renderNotes instead of editing views. Results from the
 * editor and syncs from the floating window reload the list through loadNotesAsync.
 */
package com.evsaren.luofu;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The listeners and tasks at the end are non-static inner classes, so each reads and changes this
 * activity's fields and calls its methods directly.
 */
public class MainActivity extends Activity {

    /**
     * Request code for the overlay settings screen. onActivityResult checks it first and returns,
     * so the note-reload path below it sees only other results.
     */
    private static final int REQUEST_CODE_OVERLAY = 2003;

    private LinearLayout noteList;
    /**
     * Holds both the loading text and the empty-list text; emptyText inside it switches between
     * the two strings.
     */
    private View emptyState;
    private TextView emptyText;
    private ScrollView noteScroll;
    
    // 错位双列布局相关
    private TextView tvNoteCount;
    private TextView btnEditMode;
    /**
     * Shown only in edit mode. While it is visible, updateScrollPadding adds 60dp of bottom
     * padding to the scroll view.
     */
    private View bottomEditBar;
    private TextView btnSelectAll;
    private TextView btnDeleteSelected;
    
/**
 * ToggleButton whose checked state is kept in line with whether the floating window is showing.
 */
private ToggleButton fabWindow;
    private TextView fabAdd;
    private TextView fabSearch;
    /**
     * Request codes for the editor. onActivityResult treats both alike and reloads on RESULT_OK
     * whichever one started it.
     */
    private static int REQUEST_CODE_ADD = 1001;
    private static int REQUEST_CODE_EDIT = 1002;
// 搜索浮层
    private View searchOverlay;
    private EditText etSearch;
    private TextView btnSearchClose;
    private LinearLayout searchResultList;
    private TextView searchEmptyHint;
    /**
     * Full notes loaded for search, kept apart from notes, which holds list metadata. Matching
     * reads title and content from these.
     */
    private ArrayList<Note> searchAllNotes = new ArrayList<>();
    /**
     * Gate for filterAndRenderSearch and onBackPressed. It is set before the input is cleared on
     * open, so the cleared text still renders the empty hint.
     */
    private boolean isSearchOpen = false;
    /**
     * Reapplied when the search load finishes, so text typed during loading is filtered once the
     * data arrives. It is reset on close.
     */
    private String lastSearchQuery = "";
    
    private boolean isEditMode = false;          // 是否处于编辑模式
    /**
     * Holds a position in notes, not a note id, and -1 means no card. Only one card can be in the
     * delete state at a time.
     */
    private int deleteModeIndex = -1;            // 当前处于长按删除状态的笔记索引
    
    /**
     * Created on first show and reused after that; onDestroy dismisses it.
     */
    private FloatingNoteWindow floatingNoteWindow;
    /**
     * Carries a show request across the round trip to the overlay settings screen, and
     * onActivityResult consumes it.
     */
    private boolean pendingShowFloating = false;
    /** Repeats forever, so onDestroy cancels it. */
    private ObjectAnimator searchBreathingAnimator;
    private ArrayList<Note> notes = new ArrayList<>();
    private NoteStorage storage;

    /**
     * A single thread, so storage operations run in submission order. The same executor is also
     * handed to FloatingNoteWindow.
     */
    private ExecutorService ioExecutor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Views are bound before setupActions and setupSearchBreathing, because both dereference
        // them.
        bindViews();

        // storage and ioExecutor must exist before loadNotesAsync, which submits to the executor a
        // task that uses storage.
        storage = new NoteStorage(getFilesDir());
        ioExecutor = Executors.newSingleThreadExecutor();
        setupActions();
        setupSearchBreathing();

        // 异步加载列表
        loadNotesAsync(true);

        // 启动参数要求时自动开启悬浮窗
        Intent startIntent = getIntent();
        // This extra asks for the floating window at launch. If permission is missing,
        // pendingShowFloating carries the request to onActivityResult. Any other launch asks for the
        // permission up front, so either way it is asked for once.
        if (startIntent != null && startIntent.getBooleanExtra("open_floating_note", false)) {
            pendingShowFloating = true;
            if (canDrawOverlaysCompat()) {
                showFloatingNoteWindow();
            } else {
                requestOverlayPermission();
            }
        } else {
            ensureOverlayPermissionOnStart();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_OVERLAY) {
            // Permission granted: a pending request shows the window. Without one, the toggle is
            // synced to the window's real state.
            if (canDrawOverlaysCompat()) {
                if (pendingShowFloating) {
                    pendingShowFloating = false;
                    showFloatingNoteWindow();
                } else {
                    updateFloatingToggleUi(floatingNoteWindow != null && floatingNoteWindow.isShowing());
                }
            } else {
                // Denied: the pending request is dropped and the toggle unchecked, because the
                // ToggleButton flipped itself when it was tapped.
                pendingShowFloating = false;
                updateFloatingToggleUi(false);
            }
            return;
        }

        // Editor results: edit and delete states are cleared before the reload, so the new cards
        // are rendered with no selection or delete state.
        if (resultCode == Activity.RESULT_OK) {
            clearDeleteMode();
            setEditMode(false);
            loadNotesAsync(false);
        }
    }

    private void bindViews() {
        noteList = findViewById(R.id.note_list);
        emptyState = findViewById(R.id.empty_state);
        emptyText = findViewById(R.id.empty_text);
        noteScroll = findViewById(R.id.note_scroll);
        
        tvNoteCount = findViewById(R.id.tv_note_count);
        btnEditMode = findViewById(R.id.btn_edit_mode);
        bottomEditBar = findViewById(R.id.bottom_edit_bar);
        btnSelectAll = findViewById(R.id.btn_select_all);
        btnDeleteSelected = findViewById(R.id.btn_delete_selected);

fabWindow = findViewById(R.id.fab_window);
        fabAdd = findViewById(R.id.fab_add);
        fabSearch = findViewById(R.id.fab_search);

        // 搜索浮层
        searchOverlay = findViewById(R.id.search_overlay);
        etSearch = findViewById(R.id.et_search);
        btnSearchClose = findViewById(R.id.btn_search_close);
        searchResultList = findViewById(R.id.search_result_list);
        searchEmptyHint = findViewById(R.id.search_empty_hint);
    }

    /**
     * Only a full refresh shows the loading text. Later reloads keep the current cards on screen
     * until NotesLoadTask replaces them, and the same task runs in both cases.
     */
    private void loadNotesAsync(final boolean fullRefresh) {
        if (fullRefresh) showLoadingState();
        ioExecutor.execute(new NotesLoadTask());
    }

    private void showLoadingState() {
        if (emptyText != null) emptyText.setText("正在加载…");
        emptyState.setVisibility(View.VISIBLE);
    }

    /**
     * Only restores the empty-list text; renderNotes decides whether emptyState stays visible.
     */
    private void hideLoadingState() {
        if (emptyText != null) emptyText.setText("暂无笔记");
    }

    private void setupActions() {
        btnEditMode.setOnClickListener(new EditModeToggleListener());

        // Long pressing the count label enters edit mode. This matters because renderNotes hides
        // the edit button outside the edit and delete states.
        tvNoteCount.setOnLongClickListener(new EditModeLongClickListener());

        btnSelectAll.setOnClickListener(new SelectAllListener());

        btnDeleteSelected.setOnClickListener(new DeleteSelectedListener());

        // The scale feedback only animates and returns false, so the click listeners set below
        // still fire.
        attachScaleTouch(fabWindow);
        attachScaleTouch(fabAdd);
        attachScaleTouch(fabSearch);

fabWindow.setOnClickListener(new FloatingToggleListener());
        fabAdd.setOnClickListener(new AddNoteListener());
        fabSearch.setOnClickListener(new SearchOpenListener());

        // 搜索浮层交互
        if (btnSearchClose != null) btnSearchClose.setOnClickListener(new SearchCloseListener());

        // The search views are null-checked here and in the search methods, so a layout without
        // them simply has no search.
        if (etSearch != null) {
            etSearch.addTextChangedListener(new SearchTextWatcher());
        }
    }

    /**
     * 首页搜索入口：轻微呼吸动画
     */
    private void setupSearchBreathing() {
        // Scales to 1.08 and fades to 0.88 alpha over 900 ms, then REVERSE plays it back, so one
        // full pulse takes 1800 ms.
        final PropertyValuesHolder pvhX = PropertyValuesHolder.ofFloat("scaleX", 1f, 1.08f);
        final PropertyValuesHolder pvhY = PropertyValuesHolder.ofFloat("scaleY", 1f, 1.08f);
        final PropertyValuesHolder pvhA = PropertyValuesHolder.ofFloat("alpha", 1f, 0.88f);
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(fabSearch, pvhX, pvhY, pvhA);
        searchBreathingAnimator = animator;
        animator.setDuration(900);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.REVERSE);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.start();
    }

    private void attachScaleTouch(final View v) {
        v.setOnTouchListener(new ScaleTouchListener());
    }

    private void showFloatingNoteWindow() {
        if (floatingNoteWindow == null) {
        floatingNoteWindow = new FloatingNoteWindow(this, storage, ioExecutor, new FloatingCallbackAdapter());
        }

        // A failed show is reported as a toast. The toggle then follows isShowing, not the
        // request.
        try {
            floatingNoteWindow.show();
        } catch (Exception e) {
            Toast.makeText(this, "悬浮窗启动失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
        updateFloatingToggleUi(floatingNoteWindow != null && floatingNoteWindow.isShowing());
    }

    private void updateFloatingToggleUi(boolean checked) {
        if (fabWindow == null) return;
        fabWindow.setChecked(checked);
    }
    
    /**
     * 进入页面时预先申请悬浮窗权限
     */
    private void ensureOverlayPermissionOnStart() {
        // Posting to the decor view runs the request after onCreate has returned. Any exception is
        // swallowed, so a failing permission check does not stop start-up.
        try {
            if (canDrawOverlaysCompat()) return;
            if (getWindow() != null && getWindow().getDecorView() != null) {
                getWindow().getDecorView().post(new OverlayPermissionRequest());
            } else {
                requestOverlayPermission();
            }
        } catch (Exception e) {
            // 静默忽略
        }
    }
    

private boolean canDrawOverlaysCompat() {
        // Below API 23 no check is made and access counts as granted. An exception from the check
        // counts as not granted.
        if (Build.VERSION.SDK_INT < 23) return true;
        try {
            return Settings.canDrawOverlays(this);
        } catch (Exception e) {
            return false;
        }
    }

    private void requestOverlayPermission() {
        if (Build.VERSION.SDK_INT < 23) return;
        try {
            // Opens this app's overlay permission page for a result. If that fails, it falls back
            // to the app details page, started without a result so onActivityResult does not run
            // for it, and last to a toast.
            Intent i = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
            startActivityForResult(i, REQUEST_CODE_OVERLAY);
        } catch (Exception e) {
            try {
                Intent i2 = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
                startActivity(i2);
            } catch (Exception e2) {
                Toast.makeText(this, "无法打开权限设置，请手动开启悬浮窗权限", Toast.LENGTH_SHORT).show();
            }
        }
    }
    
    /**
     * Any mode change drops the long-press delete state. Leaving edit mode also clears every
     * selected flag, so the next entry starts with nothing selected, and renderNotes then rebuilds
     * all cards.
     */
    private void setEditMode(boolean mode) {
        isEditMode = mode;
        clearDeleteMode();
        
        if (!isEditMode) {
            // 退出编辑模式时，取消所有选中状态
            for (int i = 0; i < notes.size(); i++) {
                notes.get(i).selected = false;
            }
        }
        
        bottomEditBar.setVisibility(isEditMode ? View.VISIBLE : View.GONE);
        btnEditMode.setText(isEditMode ? "取消" : "编辑");
        updateScrollPadding();
        updateEditBarText();
        renderNotes();
    }
    
    private void updateEditBarText() {
        // 更新全选按钮文本
        int selectedCount = 0;
        boolean allSelected = true;
        for (int i = 0; i < notes.size(); i++) {
            if (notes.get(i).selected) {
                selectedCount++;
            } else {
                allSelected = false;
            }
        }
        
        btnSelectAll.setText(allSelected && !notes.isEmpty() ? "取消全选" : "全选");
        
        // 更新删除按钮状态
        int pl = btnDeleteSelected.getPaddingLeft();
        int pt = btnDeleteSelected.getPaddingTop();
        int pr = btnDeleteSelected.getPaddingRight();
        int pb = btnDeleteSelected.getPaddingBottom();
        android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
        bg.setShape(android.graphics.drawable.GradientDrawable.RECTANGLE);
        bg.setCornerRadius(dp(20));
        // Delete is enabled only with at least one selection; otherwise the button is grey, half
        // transparent and disabled.
        if (selectedCount > 0) {
            bg.setColor(0xFFE76F51);
            btnDeleteSelected.setBackground(bg);
            btnDeleteSelected.setPadding(pl, pt, pr, pb);
            btnDeleteSelected.setAlpha(1.0f);
            btnDeleteSelected.setEnabled(true);
        } else {
            bg.setColor(0xFFADB5BD);
            btnDeleteSelected.setBackground(bg);
            btnDeleteSelected.setPadding(pl, pt, pr, pb);
            btnDeleteSelected.setAlpha(0.5f);
            btnDeleteSelected.setEnabled(false);
        }
    }
    
    /**
     * Rebuilds the list from scratch on every call: all rows are removed and each card is inflated
     * and bound again, which also starts fresh thumbnail loads.
     */
    private void renderNotes() {
        tvNoteCount.setText("全部笔记：" + notes.size() + "条");
        btnEditMode.setText(isEditMode ? "取消" : "编辑");
        // && binds tighter than ||, so the button is hidden when the list is empty or when neither
        // edit mode nor a delete state is active. It shows only during one of those states.
        btnEditMode.setVisibility(!isEditMode && deleteModeIndex == -1 || notes.isEmpty() ? View.GONE : View.VISIBLE);
        updateScrollPadding();
        noteList.removeAllViews();

        // An empty list shows emptyState and skips building rows.
        if (notes.isEmpty()) {
            emptyState.setVisibility(View.VISIBLE);
            return;
        }

        emptyState.setVisibility(View.GONE);

        LayoutInflater inflater = LayoutInflater.from(this);
        int cardHeight = dp(300);
        // At density 2, overlap is -60 px, so the left card gets rightMargin -30 and the right
        // card leftMargin -30, pulling their inner edges into each other.
        int overlap = dp(-30); // 错位堆叠重叠量，负数便于左右交错
        int rowGap = dp(8); // 行间距
        
        // 双列布局渲染
        for (int i = 0; i < notes.size(); i += 2) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            rowLp.bottomMargin = rowGap;
            row.setLayoutParams(rowLp);

            int colCount = 0;
            for (int col = 0; col < 2; col++) {
                int noteIndex = i + col;
                if (noteIndex >= notes.size()) break;
                colCount++;
                final Note note = notes.get(noteIndex);
                final View card = inflater.inflate(R.layout.item_note, noteList, false);

                // Width 0 with weight 1 splits the row evenly between the cards.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        0,
                        cardHeight,
                        1);
                // 左右交错堆叠：左卡向右重叠，右卡向左重叠
                lp.leftMargin = col == 0 ? 0 : (overlap / 2);
                lp.rightMargin = col == 1 ? 0 : (overlap / 2);
                card.setLayoutParams(lp);
                bindNoteCard(card, note, noteIndex);
                row.addView(card, lp);
            }
            // A lone last card gets an invisible weighted spacer, so it keeps half the row width
            // instead of stretching across it.
            if (colCount == 1) {
                // 占位以保持双列等宽
                View spacer = new View(this);
                LinearLayout.LayoutParams keep = new LinearLayout.LayoutParams(0, cardHeight, 1);
                row.addView(spacer, keep);
            }
            noteList.addView(row, rowLp);
        }
        
        // Runs after the rows exist, so the select-all and delete buttons match the current
        // selected flags.
        updateEditBarText();
    }

    /**
     * Content is bound first and the edit and delete overlays after. applyCardContent sets the
     * note background, which updateCardDeleteMode may then replace, so the order matters. index is
     * the note's position in notes and is captured by the long-click listener.
     */
    private void bindNoteCard(View card, final Note note, final int index) {
        View selectArea = card.findViewById(R.id.edit_check_area);
        TextView checkView = card.findViewById(R.id.edit_check);
        TextView delBtn = card.findViewById(R.id.btn_delete);

        // 先填充内容
        applyCardContent(card, note);

        boolean inDeleteState = (deleteModeIndex == index);

        // 同步编辑态与删除态的显示
        updateCardEditMode(card, selectArea, checkView, note);
        updateCardDeleteMode(card, delBtn, inDeleteState, note);

        card.setOnClickListener(new NoteCardClickListener(note));

        card.setOnLongClickListener(new NoteCardLongClickListener(index));

        delBtn.setOnClickListener(new NoteDeleteClickListener(note));
    }

    /**
     * Padding is reset to 18dp on every bind. The check mark shows only when edit mode is on and
     * the note is selected.
     */
    private void updateCardEditMode(View card, View selectArea, TextView checkView, Note note) {
        int pad18 = dp(18);
        
        // 重置 padding
        card.setPadding(pad18, pad18, pad18, pad18);
        
        selectArea.setVisibility(isEditMode ? View.VISIBLE : View.GONE);
        if (isEditMode && note.selected) {
            checkView.setBackgroundResource(R.drawable.bg_check_selected);
            checkView.setText("✓");
        } else {
            checkView.setBackgroundResource(R.drawable.bg_check_unselected);
            checkView.setText("");
        }
    }

    private void updateCardDeleteMode(View card, TextView delBtn, boolean inDeleteState, Note note) {
        // The card's first child is treated as the clickable body carrying the note color; the
        // card itself keeps its base background.
        View clickableArea = card instanceof ViewGroup && ((ViewGroup) card).getChildCount() > 0 ? ((ViewGroup) card).getChildAt(0) : null;
        // The delete state shows only outside edit mode. The delete button is hidden by alpha 0
        // and disabled instead of GONE, so it keeps its layout space.
        if (inDeleteState && !isEditMode) {
            delBtn.setAlpha(1f);
            delBtn.setEnabled(true);
            if (clickableArea != null) {
                // 进入长按删除态，仅调整可点击主体背景，保留整卡底层底色
                clickableArea.setBackgroundResource(R.drawable.bg_note_card_delete);
            }
            card.setAlpha(0.9f);
        } else {
            delBtn.setAlpha(0f);
            delBtn.setEnabled(false);
            applyCardBackground(card, note);
            card.setAlpha(1f);
        }
    }

    /**
     * Only resets the index; callers re-render to update the cards.
     */
    private void clearDeleteMode() {
        deleteModeIndex = -1;
    }

    /**
     * Bottom padding is 80dp, or 140dp in edit mode, so the last row can scroll above the edit bar
     * when it is shown. The -4dp side padding widens the area the cards can use.
     */
    private void updateScrollPadding() {
        int left = dp(-4);
        int top = dp(140);
        int right = dp(-4);
        int basePadding = dp(80);
        int extraForEditBar = isEditMode ? dp(60) : 0;
        int bottom = basePadding + extraForEditBar;
        noteScroll.setPadding(left, top, right, bottom);
    }

    /**
     * Shared by list and search cards. Every view lookup is null-checked, so a view missing from
     * the layout is just skipped.
     */
    private void applyCardContent(View card, Note note) {
        TextView tvTitle = card.findViewById(R.id.tv_title);
        TextView tvPreview = card.findViewById(R.id.tv_preview);
        TextView tvTime = card.findViewById(R.id.tv_time);
        TextView tvWordCount = card.findViewById(R.id.tv_word_count);
        TextView tvAudioBadge = card.findViewById(R.id.tv_audio_badge);
        android.widget.ImageView ivThumb = card.findViewById(R.id.iv_thumb);

        if (tvTitle != null) tvTitle.setText(safe(note.title, "无标题笔记"));
        if (tvPreview != null) tvPreview.setText(previewOf(note));
        if (tvTime != null) tvTime.setText(timeOf(note));
        if (tvWordCount != null) tvWordCount.setText(note.wordCount() + "字");
        if (tvAudioBadge != null) tvAudioBadge.setVisibility(note.hasAudio ? View.VISIBLE : View.GONE);

        applyCardTextColors(note, tvTitle, tvPreview, tvTime, tvWordCount, tvAudioBadge);

        applyCardBackground(card, note);

        // 异步加载缩略图：以 thumbPath 作为 tag，回调时校验，避免旧图错位
        if (ivThumb != null) {
            // The thumbnail slot shows only when the note names a file that exists under the
            // storage dir. The tag records which path this ImageView waits for, and
            // ThumbnailApplyRunnable drops a bitmap whose path no longer matches.
            if (!TextUtils.isEmpty(note.thumbPath)) {
                File tf = new File(storage.getStorageDir(), note.thumbPath);
                if (tf.exists()) {
                    ivThumb.setVisibility(View.VISIBLE);
                    ivThumb.setTag(note.thumbPath);
                    ioExecutor.execute(new ThumbnailLoadTask(tf, note, ivThumb));
                } else {
                    ivThumb.setVisibility(View.GONE);
                }
            } else {
                ivThumb.setVisibility(View.GONE);
            }
        }
    }

    private void applyCardBackground(View card, Note note) {
        View clickableArea = card instanceof ViewGroup && ((ViewGroup) card).getChildCount() > 0 ? ((ViewGroup) card).getChildAt(0) : null;
        if (clickableArea == null) return;
        // A null note is treated like one with no color and gets the base drawable.
        String raw = note == null ? "" : note.bgColor;
        int defaultBg = getResources().getColor(R.color.card_bg);
        if (TextUtils.isEmpty(raw)) {
            // 恢复默认状态时，主体背景回到基底drawable
            clickableArea.setBackgroundResource(R.drawable.bg_note_card);
            return;
        }
        int color = parseColorOrDefault(raw, defaultBg);
        // The base drawable is set again first, so the color goes onto a fresh copy and replaces
        // any delete-state background. mutate() keeps the color change from reaching other views
        // that share the drawable's state.
        clickableArea.setBackgroundResource(R.drawable.bg_note_card);
        if (clickableArea.getBackground() instanceof android.graphics.drawable.GradientDrawable) {
            ((android.graphics.drawable.GradientDrawable) clickableArea.getBackground().mutate()).setColor(color);
        } else {
            // If the resource is not a GradientDrawable, the body's background is replaced by a
            // plain color.
            clickableArea.setBackgroundColor(color);
        }
    }

    private void applyCardTextColors(Note note, TextView title, TextView preview, TextView time, TextView word, TextView badge) {
        String rawTextColor = note == null ? "" : note.textColor;
        int defaultTitleColor = getResources().getColor(R.color.text_title);
        int defaultBodyColor = getResources().getColor(R.color.text_body);
        int defaultMutedColor = getResources().getColor(R.color.text_muted);

        // Without a custom color, each view gets its own title, body or muted default. A custom
        // color is applied to all five views, and a value that fails to parse gives all five the
        // title color.
        if (TextUtils.isEmpty(rawTextColor)) {
            if (title != null) title.setTextColor(defaultTitleColor);
            if (preview != null) preview.setTextColor(defaultBodyColor);
            if (time != null) time.setTextColor(defaultMutedColor);
            if (word != null) word.setTextColor(defaultMutedColor);
            if (badge != null) badge.setTextColor(defaultMutedColor);
            return;
        }

        int unifiedTextColor = parseColorOrDefault(rawTextColor, defaultTitleColor);
        if (title != null) title.setTextColor(unifiedTextColor);
        if (preview != null) preview.setTextColor(unifiedTextColor);
        if (time != null) time.setTextColor(unifiedTextColor);
        if (word != null) word.setTextColor(unifiedTextColor);
        if (badge != null) badge.setTextColor(unifiedTextColor);
    }

    /**
     * Color.parseColor accepts #RRGGBB, #AARRGGBB and some color names and throws on anything
     * else, which falls back here. Null or blank input also falls back. For example " #FF0000 " is
     * trimmed and parsed, while "red1" returns the fallback.
     */
    private int parseColorOrDefault(String colorValue, int fallback) {
        if (colorValue == null) return fallback;
        String trimmed = colorValue.trim();
        if (trimmed.isEmpty()) return fallback;
        try {
            return Color.parseColor(trimmed);
        } catch (Exception ignored) {
            return fallback;
        }
    }


    /**
     * The stored preview is used first. Only a preview that starts with '<' after trimming is
     * stripped; any other is returned exactly as stored. Without a preview, content is stripped,
     * trimmed and cut to 200 chars.
     */
    private String previewOf(Note note) {
        // 优先直接使用 preview，并检测是否为HTML格式
        if (note == null) return "无内容";
        if (!TextUtils.isEmpty(note.preview)) {
            String preview = note.preview.trim();
            // 检测到HTML内容时，清理后显示
            if (preview.startsWith("<")) {
                // 是HTML格式，提取纯文本预览
                preview = preview.replaceAll("<[^>]*>", "")
                        .replace("&nbsp;", " ")
                        .replace("&lt;", "<")
                        .replace("&gt;", ">")
                        .replace("&amp;", "&")
                        .replace("&quot;", "\"")
                        .replace("&apos;", "'");
                // 过滤后仍为空，显示占位文本
                if (preview.trim().isEmpty()) return "无内容";
                return preview;
            }
            return note.preview;
        }

        // 回退到 content，过滤HTML标签
        if (!TextUtils.isEmpty(note.content)) {
            // Entities are decoded after tags are removed, and &amp; is decoded after &lt; and
            // &gt;. So "&amp;lt;" ends as the literal "&lt;", not "<". The preview branch above
            // uses the same order.
            String cleaned = note.content.replaceAll("<[^>]*>", "")
                .replace("&nbsp;", " ")
                .replace("&lt;", "<")
                .replace("&gt;", ">")
                .replace("&amp;", "&")
                .replace("&quot;", "\"")
                .replace("&apos;", "'")
                .trim();
            if (cleaned.isEmpty()) return "无内容";
            String preview = cleaned;
            // 限制预览长度，避免显示过长的内容
            if (preview.length() > 200) {
                preview = preview.substring(0, 200);
            }
            return preview;
        }

        return "无内容";
    }

    /**
     * Prefers the stored time text and otherwise formats updatedAt when it is positive. Only the
     * part before the first space is kept, with slashes turned into dots, so "a/b/c hh:mm" becomes
     * "a.b.c". A leading space (idx 0) keeps the whole string.
     */
    private String timeOf(Note note) {
        if (note == null) {
            return "";
        }
        String rawTime = null;
        if (!TextUtils.isEmpty(note.time)) {
            rawTime = note.time;
        } else if (note.updatedAt > 0L) {
            rawTime = NoteStorage.formatTime(note.updatedAt);
        }

        if (rawTime == null || rawTime.isEmpty()) {
            return "";
        }

        int idx = rawTime.indexOf(' ');
        String datePart = idx > 0 ? rawTime.substring(0, idx) : rawTime;
        return datePart.replace('/', '.');
    }

    /**
     * Null and empty both return the fallback.
     */
    private String safe(String in, String fallback) {
        if (TextUtils.isEmpty(in)) return fallback;
        return in;
    }

    /**
     * Rounds to the nearest pixel: at density 2.75, dp(18) = round(49.5) = 50 and dp(-4) = -11.
     */
    private int dp(int value) {
        float d = getResources().getDisplayMetrics().density;
        return Math.round(value * d);
    }

    @Override
    public void onBackPressed() {
        // Back first closes the search overlay and keeps its text; only after that does it leave
        // the activity.
        if (isSearchOpen) {
            closeSearchOverlay(false);
            return;
        }
        super.onBackPressed();
    }

    // ===== 搜索浮层交互 =====

    private void openSearchOverlay() {
        if (searchOverlay == null || etSearch == null) return;
        if (isSearchOpen) {
            // 已经展开：只唤起键盘
            showKeyboard(etSearch);
            return;
        }
        // Set before the input is cleared, so the watcher fired by setText gets past the gate in
        // filterAndRenderSearch and shows the empty hint.
        isSearchOpen = true;
        // 进入搜索时退出多选/删除态
        clearDeleteMode();
        // setEditMode also re-renders the list behind the overlay.
        setEditMode(false);

        // 显示浮层
        searchOverlay.setVisibility(View.VISIBLE);

        // 清空输入、聚焦、弹出键盘
        etSearch.setText("");
        etSearch.requestFocus();
        showKeyboard(etSearch);

        // 初始空态
        renderSearchEmpty(true);

        // 异步拉取全量笔记用于搜索
        loadAllNotesForSearchAsync();
    }

    private void closeSearchOverlay(boolean clearInput) {
        if (searchOverlay == null || etSearch == null) return;
        hideKeyboard(etSearch);
        // The input is cleared while isSearchOpen is still true, so the watcher empties the result
        // list. Without clearing, the old cards stay in the hidden overlay until the next open
        // clears the input.
        if (clearInput) etSearch.setText("");
        searchOverlay.setVisibility(View.GONE);
        isSearchOpen = false;
        lastSearchQuery = "";
    }

    /**
     * Runs on every opening, so the search set is reloaded from storage each time.
     */
    private void loadAllNotesForSearchAsync() {
        ioExecutor.execute(new SearchLoadTask());
    }

    /**
     * Rebuilds the result list against searchAllNotes on every keystroke. A query that is blank
     * after trimming shows only the hint; a query with no hits hides the hint and leaves the list
     * empty.
     */
    private void filterAndRenderSearch(String query) {
        if (!isSearchOpen || searchResultList == null || searchEmptyHint == null) return;
        String q = query == null ? "" : query.trim();
        if (TextUtils.isEmpty(q)) {
            searchResultList.removeAllViews();
            renderSearchEmpty(true);
            return;
        }

        renderSearchEmpty(false);
        searchResultList.removeAllViews();

        LayoutInflater inflater = LayoutInflater.from(this);
        for (int i = 0; i < searchAllNotes.size(); i++) {
            Note n = searchAllNotes.get(i);
            if (n == null) continue;
            // Matches title or content without regard to case, so "Tea" finds "green tea". The
            // preview text is not searched.
            boolean hit = containsIgnoreCase(n.title, q) || containsIgnoreCase(n.content, q);
            if (!hit) continue;

            View card = inflater.inflate(R.layout.item_note, searchResultList, false);
            // 搜索结果不进入编辑/删除态，直接复用 item_note 的外观
            View selectArea = card.findViewById(R.id.edit_check_area);
            View delBtn = card.findViewById(R.id.btn_delete);
            TextView preview = card.findViewById(R.id.tv_preview);
            if (selectArea != null) selectArea.setVisibility(View.GONE);
            if (delBtn != null) {
                delBtn.setAlpha(0f);
                delBtn.setEnabled(false);
            }
            applyCardContent(card, n);
            // 搜索模式里也只做最小化展示：标题/预览走原逻辑
            if (preview != null) preview.setMaxLines(1);
            card.setOnClickListener(new SearchResultClickListener(n));
            searchResultList.addView(card);
        }
    }

    private void renderSearchEmpty(boolean show) {
        if (searchEmptyHint == null) return;
        searchEmptyHint.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private boolean containsIgnoreCase(String src, String sub) {
        if (src == null || sub == null) return false;
        // toLowerCase uses the default locale on both sides.
        return src.toLowerCase().contains(sub.toLowerCase());
    }

    private void showKeyboard(View v) {
        try {
            // Failures are swallowed; a missing keyboard only costs the auto-popup.
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
        } catch (Exception ignored) {
        }
    }

    private void hideKeyboard(View v) {
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onDestroy() {
        // The animator is canceled and the floating window dismissed before super. shutdownNow
        // afterwards interrupts the running task and drops any queued ones, including pending
        // thumbnail decodes.
        if (searchBreathingAnimator != null) searchBreathingAnimator.cancel();
        if (floatingNoteWindow != null) {
            floatingNoteWindow.dismiss();
        }
        super.onDestroy();
        if (ioExecutor != null) {
            ioExecutor.shutdownNow();
        }
    }


    // region Inner listener and task classes
    class AddNoteListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Opens the editor for a new note; its RESULT_OK reloads the list in onActivityResult.
            // The button gets a 100 ms bump to 1.05 while the editor opens.
            Intent intent = new Intent(MainActivity.this, EditNoteActivity.class);
            startActivityForResult(intent, REQUEST_CODE_ADD);
            v.animate().scaleX(1.05f).scaleY(1.05f).setDuration(100).withEndAction(new AddNoteAnimEndRunnable()).start();
        }
    
        class AddNoteAnimEndRunnable implements Runnable {
            /**
             * Runs when the bump ends and returns the add button to scale 1.
             */
            @Override
            public void run() {
                fabAdd.animate().scaleX(1f).scaleY(1f).setDuration(100).start();
            }
        }
    }
    
    class EditModeToggleListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The same button enters and leaves edit mode.
            setEditMode(!isEditMode);
        }
    }
    
    class EditModeLongClickListener implements View.OnLongClickListener {
        @Override
        public boolean onLongClick(View v) {
            // Enters edit mode only when there are notes and it is not already on. Returning true
            // consumes the long press in every case.
            if (!notes.isEmpty() && !isEditMode) setEditMode(true);
            return true;
        }
    }
    
    class SelectAllListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // If every note is selected, all are cleared; otherwise all are selected. With 3 notes
            // and 2 selected, all 3 become selected, and a second tap clears them.
            boolean allSelected = true;
            for (int i = 0; i < notes.size(); i++) {
                if (!notes.get(i).selected) { allSelected = false; break; }
            }
            boolean newSelected = !allSelected;
            for (int i = 0; i < notes.size(); i++) notes.get(i).selected = newSelected;
            updateEditBarText();
            renderNotes();
        }
    }
    
    class SelectAllOrExitListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            boolean allSelected = true;
            for (int i = 0; i < notes.size(); i++) {
                if (!notes.get(i).selected) { allSelected = false; break; }
            }
            // 已全选时退出编辑模式，否则全选
            if (allSelected && !notes.isEmpty()) {
                setEditMode(false);
                return;
            }
            for (int i = 0; i < notes.size(); i++) notes.get(i).selected = true;
            updateEditBarText();
            renderNotes();
        }
    }
    
    class DeleteSelectedListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Every selected note is counted for the dialog, but only non-empty ids are collected,
            // so a selected note without an id is counted yet not deleted.
            int selectedCount = 0;
            java.util.ArrayList<String> toDeleteIds = new java.util.ArrayList<>();
            for (int i = 0; i < notes.size(); i++) {
                if (notes.get(i).selected) {
                    selectedCount++;
                    if (!TextUtils.isEmpty(notes.get(i).id)) toDeleteIds.add(notes.get(i).id);
                }
            }
            if (selectedCount == 0) return;
            
            new AlertDialog.Builder(MainActivity.this)
                .setMessage("确定要删除选中的 " + selectedCount + " 条笔记吗？")
                .setPositiveButton("确定", new DeleteConfirmListener(toDeleteIds))
                .setNegativeButton("取消", null)
                .show();
        }
    
        /**
         * Deletion starts only after confirmation. The id list was fixed when the dialog opened.
         */
        class DeleteConfirmListener implements android.content.DialogInterface.OnClickListener {
            private final java.util.ArrayList<String> ids;
            @Override
            public void onClick(android.content.DialogInterface dialog, int which) {
                ioExecutor.execute(new BulkDeleteTask(ids));
            }
            DeleteConfirmListener(java.util.ArrayList<String> ids) { this.ids = ids; }
    
            class BulkDeleteTask implements Runnable {
                private final java.util.ArrayList<String> ids;
                @Override
                public void run() {
                    try {
                        // Deletes in list order and stops at the first id that throws; deletions
                        // before it stay done.
                        for (int i = 0; i < ids.size(); i++) storage.deleteNote(ids.get(i));
                    } catch (Exception e) {
                        runOnUiThread(new BulkDeleteErrorToast(e));
                    } finally {
                        // Posted in every case, after the error toast when there is one, so edit
                        // mode ends and the list reloads to show what storage now holds.
                        runOnUiThread(new BulkDeleteDoneRunnable());
                    }
                }
                BulkDeleteTask(java.util.ArrayList<String> ids) { this.ids = ids; }
    
                class BulkDeleteErrorToast implements Runnable {
                    private final Exception error;
                    @Override
                    public void run() {
                        Toast.makeText(MainActivity.this, "删除失败: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                    BulkDeleteErrorToast(Exception error) { this.error = error; }
                }
    
                class BulkDeleteDoneRunnable implements Runnable {
                    @Override
                    public void run() {
                        setEditMode(false);
                        loadNotesAsync(false);
                    }
                }
            }
        }
    }
    
    class FloatingToggleListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The ToggleButton has already flipped its checked state when onClick runs, so
            // isChecked is the state the user asked for.
            boolean targetChecked = fabWindow != null && fabWindow.isChecked();
            pendingShowFloating = targetChecked;

            // Without permission, the request is kept in pendingShowFloating and completed in
            // onActivityResult.
            if (!canDrawOverlaysCompat()) {
                requestOverlayPermission();
                return;
            }

            if (targetChecked) {
                showFloatingNoteWindow();
            } else {
                // Turning the toggle off dismisses the window only if it is showing, and clears
                // any pending show.
                if (floatingNoteWindow != null && floatingNoteWindow.isShowing()) {
                    floatingNoteWindow.dismiss();
                }
                pendingShowFloating = false;
                updateFloatingToggleUi(false);
            }
        }
    }
    
    class RefreshRunnable implements Runnable {
        @Override
        public void run() {
            loadNotesAsync(false);
        }
    }
    
    class NotesLoadTask implements Runnable {
        @Override
        public void run() {
            try {
                // Runs on ioExecutor: creates the storage dir if needed, reads metadata only and
                // hands the list to the UI thread. Any failure ends in LoadErrorApply.
                storage.ensureStorageDir();
                java.util.ArrayList<Note> loaded = storage.loadAllNotesMeta();
                runOnUiThread(new LoadedNotesApply(loaded));
            } catch (Exception e) {
                runOnUiThread(new LoadErrorApply(e));
            }
        }
        class LoadedNotesApply implements Runnable {
            private final java.util.ArrayList<Note> loaded;
            @Override
            public void run() {
                // notes is changed only on the UI thread; its contents are replaced in place
                // before renderNotes rebuilds the cards.
                notes.clear();
                notes.addAll(loaded);
                hideLoadingState();
                renderNotes();
            }
            LoadedNotesApply(java.util.ArrayList<Note> loaded) { this.loaded = loaded; }
        }
        class LoadErrorApply implements Runnable {
            private final Exception error;
            @Override
            public void run() {
                hideLoadingState();
                Toast.makeText(MainActivity.this, "读取笔记失败: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                // On failure the list is emptied, so the empty state shows instead of old cards.
                notes.clear();
                renderNotes();
            }
            LoadErrorApply(Exception error) { this.error = error; }
        }
    }
    
    class NoteCardClickListener implements View.OnClickListener {
        private final Note note;
        @Override
        public void onClick(View v) {
            // In edit mode a tap toggles selection. In the delete state any card tap only leaves
            // that state. Otherwise the tap opens the editor with the note id.
            if (isEditMode) {
                note.selected = !note.selected;
                updateEditBarText();
                renderNotes();
                return;
            }

            if (deleteModeIndex != -1) {
                clearDeleteMode();
                renderNotes();
                return;
            }

            Intent intent = new Intent(MainActivity.this, EditNoteActivity.class);
            intent.putExtra("extra_note_id", note.id);
            startActivityForResult(intent, REQUEST_CODE_EDIT);
        }
        NoteCardClickListener(Note note) { this.note = note; }
    }
    
    class NoteCardLongClickListener implements View.OnLongClickListener {
        private final int index;
        @Override
        public boolean onLongClick(View v) {
            // Ignored in edit mode. Long pressing the card already in the delete state clears it,
            // and any other card takes the state. Returning true stops a click from following.
            if (isEditMode) return true;
            if (deleteModeIndex == index) {
                clearDeleteMode();
            } else {
                deleteModeIndex = index;
            }
            renderNotes();
            return true;
        }
        NoteCardLongClickListener(int index) { this.index = index; }
    }
    
    class NoteDeleteClickListener implements View.OnClickListener {
        private final Note note;
        @Override
        public void onClick(View v) {
            // Deletes this one note straight away, with no confirmation.
            final String noteId = note.id;
            ioExecutor.execute(new NoteDeleteTask(noteId));
        }
        NoteDeleteClickListener(Note note) { this.note = note; }
    
        class NoteDeleteTask implements Runnable {
            private final String id;
            @Override
            public void run() {
                try {
                    storage.deleteNote(id);
                    // Only a successful delete clears the delete state and reloads. On failure the
                    // toast shows and the card stays in the delete state.
                    runOnUiThread(new NoteDeleteDoneRunnable());
                } catch (Exception e) {
                    runOnUiThread(new NoteDeleteErrorToast(e));
                }
            }
            NoteDeleteTask(String id) { this.id = id; }
            class NoteDeleteDoneRunnable implements Runnable {
                @Override
                public void run() {
                    clearDeleteMode();
                    loadNotesAsync(false);
                }
            }
            class NoteDeleteErrorToast implements Runnable {
                private final Exception error;
                @Override
                public void run() {
                    Toast.makeText(MainActivity.this, "删除失败: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                }
                NoteDeleteErrorToast(Exception error) { this.error = error; }
            }
        }
    }
    
    class ThumbnailLoadTask implements Runnable {
        private final java.io.File thumbFile;
        private final Note note;
        private final android.widget.ImageView ivThumb;
        @Override
        public void run() {
            // Decodes the whole file on ioExecutor. decodeFile returns null for a file it cannot
            // read, and the apply step then hides the image.
            android.graphics.Bitmap bmp = android.graphics.BitmapFactory.decodeFile(thumbFile.getAbsolutePath());
            runOnUiThread(new ThumbnailApplyRunnable(note, ivThumb, bmp));
        }
        ThumbnailLoadTask(java.io.File thumbFile, Note note, android.widget.ImageView ivThumb) {
            this.thumbFile = thumbFile; this.note = note; this.ivThumb = ivThumb;
        }
    
        class ThumbnailApplyRunnable implements Runnable {
            private final Note note;
            private final android.widget.ImageView ivThumb;
            private final android.graphics.Bitmap bmp;
            @Override
            public void run() {
                // The tag check drops a bitmap whose ImageView has since been bound to another
                // path.
                if (note.thumbPath.equals(ivThumb.getTag())) {
                    if (bmp != null) {
                        ivThumb.setImageBitmap(bmp);
                    } else {
                        ivThumb.setVisibility(View.GONE);
                    }
                }
            }
            ThumbnailApplyRunnable(Note note, android.widget.ImageView ivThumb, android.graphics.Bitmap bmp) {
                this.note = note; this.ivThumb = ivThumb; this.bmp = bmp;
            }
        }
    }
    
    class SearchOpenListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            openSearchOverlay();
        }
    
        class SearchFabAnimEndRunnable implements Runnable {
            @Override
            public void run() {
                fabSearch.animate().scaleX(1f).scaleY(1f).setDuration(100).start();
            }
        }
    }
    
    class SearchCloseListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            closeSearchOverlay(true);
        }
    }
    
    class SearchTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Filters on every change, including the programmatic clears done on open and close.
            lastSearchQuery = s == null ? "" : s.toString();
            filterAndRenderSearch(lastSearchQuery);
        }
        @Override
        public void afterTextChanged(Editable s) {}
    }
    
    class ScaleTouchListener implements android.view.View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Grows to 1.05 in 80 ms on press and returns in 120 ms on release or cancel.
            // Returning false leaves the event to the view's own click handling.
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                v.animate().scaleX(1.05f).scaleY(1.05f).setDuration(80).start();
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                v.animate().scaleX(1f).scaleY(1f).setDuration(120).start();
            }
            return false;
        }
    }
    
    class FloatingCallbackAdapter implements FloatingNoteWindow.Callback {
        @Override
        public void onNoteSynced() {
            // A sync from the floating window reloads the list without the loading text. As on
            // the add and edit paths, edit mode and with it the delete state are cleared first.
            setEditMode(false);
            loadNotesAsync(false);
        }
        @Override
        public void onVisibilityChanged(boolean visible) {
            updateFloatingToggleUi(visible);
        }
    }
    
    class OverlayPermissionRequest implements Runnable {
        @Override
        public void run() {
            // Posted by ensureOverlayPermissionOnStart to the decor view.
            requestOverlayPermission();
        }
    }
    
    class SearchLoadTask implements Runnable {
        @Override
        public void run() {
            try {
                storage.ensureStorageDir();
                // Reads metadata, then loads each note in full by id so content is available for
                // matching. Notes with no id are skipped, and a note that fails to load is left
                // out without stopping the rest.
                java.util.ArrayList<Note> metas = storage.loadAllNotesMeta();
                java.util.ArrayList<Note> full = new java.util.ArrayList<>();
                for (int i = 0; i < metas.size(); i++) {
                    Note m = metas.get(i);
                    if (m == null || TextUtils.isEmpty(m.id)) continue;
                    try {
                        Note n = storage.loadNote(m.id);
                        full.add(n);
                    } catch (Exception ignored) {
                    }
                }
                runOnUiThread(new SearchLoadDoneRunnable(full));
            } catch (Exception e) {
                runOnUiThread(new SearchLoadErrorToast(e));
            }
        }
        class SearchLoadDoneRunnable implements Runnable {
            private final java.util.ArrayList<Note> full;
            @Override
            public void run() {
                // Replaces the search set and re-runs the last query, so text typed before the
                // load finished is applied now.
                searchAllNotes.clear();
                searchAllNotes.addAll(full);
                filterAndRenderSearch(lastSearchQuery);
            }
            SearchLoadDoneRunnable(java.util.ArrayList<Note> full) { this.full = full; }
        }
        class SearchLoadErrorToast implements Runnable {
            private final Exception error;
            @Override
            public void run() {
                Toast.makeText(MainActivity.this, "搜索加载失败: " + error.getMessage(), Toast.LENGTH_SHORT).show();
            }
            SearchLoadErrorToast(Exception error) { this.error = error; }
        }
    }
    
    class SearchResultClickListener implements View.OnClickListener {
        private final Note note;
        @Override
        public void onClick(View v) {
            // Closes the overlay with its input cleared before opening the editor; the editor's
            // result then reloads the main list.
            closeSearchOverlay(true);
            Intent intent = new Intent(MainActivity.this, EditNoteActivity.class);
            intent.putExtra("extra_note_id", note.id);
            startActivityForResult(intent, REQUEST_CODE_EDIT);
        }
        SearchResultClickListener(Note note) { this.note = note; }
    }

    // endregion
}

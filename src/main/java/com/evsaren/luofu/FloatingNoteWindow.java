/*
 * Runs a note pad in a system overlay window through WindowManager. It switches one window between
 * three forms: a 56dp draggable ball, a 340x460dp editable card, and a 200dp semi-transparent
 * picture-in-picture card. show() inflates the layout, restores the draft and the ball's saved
 * spot, then adds the window; dismiss() removes it and nulls every view, so a non-null rootView is
 * the sign that it is showing. Each mode change rewrites the shared windowLayoutParams (size,
 * focusable flag, x/y) and pushes them with updateViewLayout. Typing saves the draft on each
 * change, and Sync hands a Note to the IO executor, then trims the synced text from the field on
 * the UI thread and notifies the Callback.
 */
package com.evsaren.luofu;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;
import java.util.concurrent.ExecutorService;

/**
 * 悬浮笔记窗口（WindowManager）：
 *  - 收缩：56dp 小球
 *  - 展开：卡片态，支持拖动移动（禁止缩放）
 *  - 三指下滑：收起键盘（保持悬浮窗显示）
 *  - 同步：把草稿保存为笔记，成功后清空草稿并触发回调（通知主界面刷新）
 */
public class FloatingNoteWindow {

    /**
     * Hooks for the host screen; either method is skipped when no callback was passed to the
     * constructor.
     */
    public interface Callback {
        /** 悬浮窗显示/隐藏状态变化 */
        void onVisibilityChanged(boolean visible);

        /** 悬浮窗保存/同步后通知主界面刷新 */
        void onNoteSynced();
    }

    /**
     * One SharedPreferences file holds the draft, the ball position and the PIP position (the PIP
     * keys are written as literals further down).
     */
    private static final String PREF = "floating_note";
    private static final String KEY_DRAFT = "draft";

    /**
     * Saved ball coordinates are window x/y in pixels; -1 marks "never saved" and makes
     * restoreLastBallPosition fall back to its default spot.
     */
    private static final String KEY_BALL_X = "ball_x";
    private static final String KEY_BALL_Y = "ball_y";

    private final Activity activity;
    private final NoteStorage storage;
    private final ExecutorService ioExecutor;
    private final Callback callback;

    // UI
    private WindowManager windowManager;
    /**
     * Single set of window parameters shared by every mode; methods change size, flags and x/y on
     * it and then call updateViewLayout, so it only exists between a successful show() and
     * dismiss().
     */
    private WindowManager.LayoutParams windowLayoutParams;

    /**
     * Second draft store, read at show() only when the preferences draft is empty and written by
     * persistDraft.
     */
    private FloatingDraftDb draftDb;

    private View rootView;           // overlay_floating_note
    private View cardView;           // 展开卡片容器
    private View dragArea;           // 卡片顶部拖拽区

    // 专注模式相关
    private View focusMask;          // 蒙层
    private TextView focusTip;       // 蒙层提示

    private TextView ballView;       // 小球（用 TextView 当按钮）

    private EditText etInput;
    private TextView tvCount;
    private View btnSync;
    private View btnClear;
    private View btnMinimize;
    private View btnPip;

    /**
     * Bound to the main looper so the delayed hiding of the focus tip runs on the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    // 状态
    private boolean isExpanded = false;
    /**
     * Only meaningful while isExpanded is true; togglePipMode refuses to switch when the card is
     * collapsed.
     */
    private boolean isPip = false;     // 画中画：无蒙层、固定大小、可拖动、可透明度调整
    // PIP 透明度档位（0~4），对应不透明度 50%~80%
    private int pipAlphaIndex = 4;

    // 画中画：记录上次位置
    private float lastPipX = -1f;
    private float lastPipY = -1f;

    // 小球拖拽
    private float ballDownRawX, ballDownRawY;
    /**
     * Window x/y captured at the start of a ball drag; each MOVE adds the finger's raw offset to
     * these, not to the current position.
     */
    private float ballDownX, ballDownY;
    private boolean ballDragging = false;
    /**
     * System touch slop in pixels, read in show(); a ball gesture that never exceeds it on either
     * axis counts as a tap.
     */
    private int touchSlop;

    // 卡片拖拽
    private float cardDownRawX, cardDownRawY;
    /**
     * Window x/y captured when a card drag starts, used the same way as the ball's start values.
     */
    private float cardDownTx, cardDownTy;

    // 记录上次小球位置
    private float lastBallX = -1f;
    /**
     * Last clamped ball position in pixels, or -1 until one has been applied; showBallOnly
     * reapplies it after a collapse.
     */
    private float lastBallY = -1f;

    // 三指下滑检测
    private float threeDownStartY = -1f;
    /**
     * Starting average Y of a three-finger gesture (-1 when none is tracked) and whether this
     * gesture already hid the keyboard, so one swipe fires only once.
     */
    private boolean threeFingerTriggered = false;

    /**
     * Hides the focus tip after its display delay; the null check covers a run after dismiss() has
     * cleared the views.
     */
    private final Runnable hideFocusTipRunnable = new Runnable() {
        @Override
        public void run() {
            if (focusTip != null) focusTip.setVisibility(View.GONE);
        }
    };

    /**
     * Only stores collaborators; views, WindowManager and the draft DB are created in show() and
     * released in dismiss().
     */
    public FloatingNoteWindow(Activity activity, NoteStorage storage, ExecutorService ioExecutor, Callback callback) {
        this.activity = activity;
        this.storage = storage;
        this.ioExecutor = ioExecutor;
        this.callback = callback;
    }

    /**
     * rootView doubles as the showing flag: it is set only after inflation succeeds and is nulled
     * again if addView fails or on dismiss().
     */
    public boolean isShowing() {
        return rootView != null;
    }

    /**
     * Calling show() twice does not add a second window; the second call at most gives the editor
     * focus back.
     */
    public void show() {
        if (isShowing()) {
            // 已显示：如果在展开态，只需要拿回输入焦点（保留当前草稿）
            if (isExpanded && !isPip) {
                focusInput(true);
            }
            return;
        }

        try {
            // Inflation and view lookup come first; any failure here resets every field so
            // isShowing() stays false and a later show() starts clean.
            touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
            windowManager = (WindowManager) activity.getApplicationContext()
                    .getSystemService(Activity.WINDOW_SERVICE);
            // Application context is used for the WindowManager and the DB so they are not tied to
            // the activity's own window.
            draftDb = new FloatingDraftDb(activity.getApplicationContext());

            LayoutInflater inflater = LayoutInflater.from(activity);
            // Inflated with a null parent because the view's only parent will be the overlay
            // window added below.
            rootView = inflater.inflate(R.layout.overlay_floating_note, null, false);

            cardView = rootView.findViewById(R.id.floating_card);
            dragArea = rootView.findViewById(R.id.drag_area);

            focusMask = rootView.findViewById(R.id.focus_mask);
            focusTip = rootView.findViewById(R.id.focus_tip);

            ballView = rootView.findViewById(R.id.floating_ball);

            etInput = rootView.findViewById(R.id.et_float_input);
            tvCount = rootView.findViewById(R.id.tv_float_count);
            btnSync = rootView.findViewById(R.id.btn_float_sync);
            btnClear = rootView.findViewById(R.id.btn_float_clear);
            btnMinimize = rootView.findViewById(R.id.btn_float_minimize);
            btnPip = rootView.findViewById(R.id.btn_float_pip);

        } catch (Exception ex) {
            try {
                // The toast itself is guarded, so a failure while reporting cannot escape show().
                Toast.makeText(activity, "悬浮窗初始化失败: " + ex.getMessage(), Toast.LENGTH_SHORT).show();
            } catch (Exception ignored) {
            }
            rootView = null;
            cardView = null;
            dragArea = null;
            focusMask = null;
            focusTip = null;
            ballView = null;
            etInput = null;
            tvCount = null;
            btnSync = null;
            btnClear = null;
            btnMinimize = null;
            btnPip = null;
            windowManager = null;
            windowLayoutParams = null;
            draftDb = null;
            isExpanded = false;
            isPip = false;
            return;
        }

        // 事件绑定
        if (btnClear != null) {
            // Listeners are wired before the window is added, so the first touch on the overlay is
            // already handled.
            btnClear.setOnClickListener(new ClearClickListener());
        }

        if (btnSync != null) {
            btnSync.setOnClickListener(new SyncClickListener());
        }

        if (btnMinimize != null) {
            btnMinimize.setOnClickListener(new MinimizeClickListener());
        }

        // 画中画：单击切换；长按调整透明度
        if (btnPip != null) {
            // Long-press only changes alpha while in PIP; cyclePipAlpha ignores it otherwise.
            btnPip.setOnClickListener(new PipClickListener());
            btnPip.setOnLongClickListener(new PipLongClickListener());
        }

        // 输入监听
        if (etInput != null) {
            // 恢复草稿
            String draft = activity.getSharedPreferences(PREF, Context.MODE_PRIVATE)
                    .getString(KEY_DRAFT, "");
            // The DB copy is only consulted when the prefs draft is empty. persistDraft writes it
            // while available memory is low, and empties it whenever the draft is emptied.
            if (TextUtils.isEmpty(draft)) draft = draftDb.loadDraft();
            // Restoring sets the text before the TextWatcher is attached, so loading the draft
            // does not write it straight back to storage.
            if (!TextUtils.isEmpty(draft)) {
                etInput.setText(draft);
                etInput.setSelection(draft.length());
                updateCount(draft.length());
            }

            // From here on every edit updates the counter and calls persistDraft.
            etInput.addTextChangedListener(new DraftTextWatcher());

            // 不监听焦点变化
            etInput.setOnFocusChangeListener(null);
        }

        // 小球点击/拖拽
        if (ballView != null) {
            // The ball handles its own taps and drags through raw touch events rather than a click
            // listener.
            ballView.setOnTouchListener(new BallTouchListener());
        }

        // 卡片拖拽
        if (dragArea != null) {
            // Only the card's top strip moves the window, so touches in the editor keep selecting
            // text.
            dragArea.setOnTouchListener(new CardTouchListener());
        }

        // 三指下滑收起键盘：挂在卡片 + 根布局即可
        if (rootView != null) {
            // The root listener receives ACTION_OUTSIDE (enabled by FLAG_WATCH_OUTSIDE_TOUCH
            // below) and three-finger swipes.
            rootView.setOnTouchListener(new RootTouchListener());
        }

        // Also covers the no-draft case, so the counter shows 0 instead of the layout's
        // placeholder.
        updateCount(etInput == null ? 0 : etInput.length());

        // WindowManager 设置
        windowLayoutParams = new WindowManager.LayoutParams();

        // The window starts at ball size; expandFromBall and enterPip resize it later.
        windowLayoutParams.width = dp(56);
        windowLayoutParams.height = dp(56);
        windowLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        windowLayoutParams.format = PixelFormat.TRANSLUCENT;

        // NOT_FOCUSABLE lets keys and the keyboard go to the app underneath while only the ball is
        // shown; NOT_TOUCH_MODAL passes touches outside the window through; IN_SCREEN allows
        // positioning in full screen coordinates.
        windowLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;

        // Lets the card's layout shrink when the soft keyboard opens while the window is
        // focusable.
        windowLayoutParams.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;

        // From Android O onward other apps' overlays must use TYPE_APPLICATION_OVERLAY; older
        // releases use TYPE_PHONE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            windowLayoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            //noinspection deprecation
            windowLayoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        }

        try {
            // Fails without the draw-over-apps permission; nulling rootView then keeps isShowing()
            // false while the other fields stay assigned until the next show().
            windowManager.addView(rootView, windowLayoutParams);
        } catch (Exception e) {
            rootView = null;
            Toast.makeText(activity, "悬浮窗显示失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            return;
        }

        // 恢复小球位置并以小球形态显示
        restoreLastBallPosition();
        showBallOnly();

        if (callback != null) callback.onVisibilityChanged(true);
    }

    public void dismiss() {
        if (!isShowing()) return;

        // Cancels a pending tip hide so it does not run after the views are released.
        mainHandler.removeCallbacks(hideFocusTipRunnable);
        // Done before the views are nulled because hiding the keyboard needs the editor's window
        // token.
        releaseFocus();

        try {
            if (windowManager != null && rootView != null) {
                // removeViewImmediate detaches synchronously, so the window is gone before the
                // fields below are cleared.
                windowManager.removeViewImmediate(rootView);
            }
        } catch (Exception ignored) {
        } finally {
            // Cleanup runs in finally so state is reset even when removal throws, letting a later
            // show() rebuild from scratch.
            rootView = null;
            cardView = null;
            dragArea = null;
            focusMask = null;
            focusTip = null;
            ballView = null;
            etInput = null;
            tvCount = null;
            btnSync = null;
            btnClear = null;
            btnMinimize = null;
            btnPip = null;

            windowManager = null;
            windowLayoutParams = null;
            draftDb = null;

            isExpanded = false;
            isPip = false;
        }

        if (callback != null) callback.onVisibilityChanged(false);
    }

    public boolean isExpanded() {
        return isExpanded;
    }

    /**
     * Focus is requested first so showSoftInput targets the editor; SHOW_IMPLICIT lets the system
     * decline when the keyboard was not explicitly requested.
     */
    private void focusInput(boolean reopenKeyboard) {
        if (etInput == null) return;
        etInput.requestFocus();

        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (imm == null) return;

        if (reopenKeyboard) {
            imm.showSoftInput(etInput, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Clearing focus and hiding the keyboard keep the draft text; only the input state is
     * released.
     */
    private void releaseFocus() {
        if (etInput != null) etInput.clearFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (imm != null && etInput != null) {
            imm.hideSoftInputFromWindow(etInput.getWindowToken(), 0);
        }
    }

    /**
     * Each call restarts the 3-second timer, because a pending hide is removed before the new one
     * is posted.
     */
    private void showFocusTip() {
        if (focusTip == null) return;
        focusTip.setVisibility(View.VISIBLE);
        mainHandler.removeCallbacks(hideFocusTipRunnable);
        mainHandler.postDelayed(hideFocusTipRunnable, 3000L);
    }

    /**
     * Requires both views from a successful show(); otherwise nothing changes, not even
     * isExpanded.
     */
    private void expandFromBall() {
        if (cardView == null || ballView == null) return;
        isExpanded = true;
        isPip = false;

        // 展开：允许窗口获取焦点，便于编辑
        if (windowLayoutParams != null) {
            // NOT_FOCUSABLE is cleared before applyExpandedSize because that method's
            // updateViewLayout is what pushes the new flag to the window, letting the editor
            // receive keyboard input.
            windowLayoutParams.flags &= ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        }
        applyExpandedSize();

        // The card starts at 85% scale and fully transparent so the animation below grows and
        // fades it in.
        cardView.setVisibility(View.VISIBLE);
        cardView.setScaleX(0.85f);
        cardView.setScaleY(0.85f);
        cardView.setAlpha(0f);

        // The ball fades over 120ms and is then removed from layout; the null check covers a
        // dismiss() during the fade.
        ballView.animate().alpha(0f).setDuration(120).withEndAction(new Runnable() {
            @Override
            public void run() {
                if (ballView != null) ballView.setVisibility(View.GONE);
            }
        }).start();

        cardView.animate()
                .alpha(1f)
                .scaleX(1f)
                .scaleY(1f)
                .setDuration(300)
                .setInterpolator(new OvershootInterpolator(0.9f))
                .start();

        // Centering is queued on the card's message queue so it runs after the resize above has
        // been submitted, using the 340x460dp window size.
        cardView.post(new Runnable() {
            @Override
            public void run() {
                applyExpandedDefaultPosition();
            }
        });

        // 展开时自动拿回焦点并尝试弹出键盘
        focusInput(true);
    }

    /**
     * Keyboard and focus are released before the card fades, while the editor is still attached to
     * the window.
     */
    private void collapseToBall() {
        if (cardView == null || ballView == null) return;
        releaseFocus();
        isExpanded = false;
        isPip = false;

        // The window keeps its card size during the 220ms fade; it shrinks to the ball only in the
        // end action, so the fade stays visible.
        cardView.animate()
                .alpha(0f)
                .scaleX(0.9f)
                .scaleY(0.9f)
                .setDuration(220)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        if (cardView != null) cardView.setVisibility(View.GONE);
                        showBallOnly();
                    }
                })
                .start();
    }

    /**
     * Restores the ball size (56x56dp) and NOT_FOCUSABLE together so input returns to the app
     * underneath.
     */
    private void showBallOnly() {
        if (ballView == null) return;

        // 窗口缩回小球大小，并恢复为不可获取焦点
        if (windowLayoutParams != null) {
            windowLayoutParams.width = dp(56);
            windowLayoutParams.height = dp(56);
            windowLayoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            try {
                if (windowManager != null && rootView != null) {
                    windowManager.updateViewLayout(rootView, windowLayoutParams);
                }
            } catch (Exception ignored) {
            }
        }

        ballView.setVisibility(View.VISIBLE);
        ballView.setAlpha(1f);

        // Reapplying the saved spot clamps it against the new 56dp size, because the window's x/y
        // were last set for the larger card.
        if (lastBallX >= 0 && lastBallY >= 0) {
            applyBallPosition(lastBallX, lastBallY);
        }
    }

    // ===== 画中画（PIP）模式 =====

    private void togglePipMode() {
        // PIP is a sub-state of the expanded card, so a click while collapsed does nothing.
        if (!isExpanded) return;
        if (!isPip) {
            enterPip();
        } else {
            exitPip();
        }
    }

    /**
     * Focus is dropped and the window made non-focusable, so the semi-transparent card stays
     * draggable but cannot be typed into.
     */
    private void enterPip() {
        if (cardView == null) return;
        isPip = true;

        // 无蒙层
        releaseFocus();

        // PIP：窗口不可获取焦点，仍可拖动
        if (windowLayoutParams != null) {
            // Set before applyPipSize so its updateViewLayout carries the flag to the window.
            windowLayoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        }

        applyPipSize();
        // The PIP card uses its own remembered position (pip_x/pip_y), separate from the expanded
        // card's centered spot.
        restoreLastPipPositionOrDefault();
        applyPipAlpha();
    }

    /**
     * Reverses enterPip: focusable again, 340x460dp, centered, opaque, and the keyboard reopened.
     */
    private void exitPip() {
        if (cardView == null) return;
        isPip = false;

        // 退出 PIP：恢复可编辑
        if (windowLayoutParams != null) {
            windowLayoutParams.flags &= ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        }

        applyExpandedSize();
        applyExpandedDefaultPosition();

        // 退出 PIP：取消透明度
        cardView.setAlpha(1f);

        // 退出 PIP 后默认回到输入态（无蒙层）
        focusInput(true);
    }

    /**
     * Wraps through five levels; from the highest, (4 + 1) % 5 = 0 drops back to 50%.
     */
    private void cyclePipAlpha() {
        if (!isPip || cardView == null) return;
        pipAlphaIndex = (pipAlphaIndex + 1) % 5;
        applyPipAlpha();
    }

    private void applyPipAlpha() {
        if (cardView == null) return;
        // Clamped into 0..4 so the index is always valid for the five-entry table.
        int idx = Math.max(0, Math.min(4, pipAlphaIndex));
        // Opacity rises in even steps of 0.075 from 0.50 to 0.80; index 2 gives 0.65, shown in the
        // toast as 65%.
        float[] alpha = new float[]{0.50f, 0.575f, 0.65f, 0.725f, 0.80f};
        float a = alpha[idx];
        cardView.setAlpha(a);
        // 轻提示：显示等效透明度档位（近似）
        Toast.makeText(activity, String.format(Locale.getDefault(), "透明度：%d%%", Math.round(a * 100)), Toast.LENGTH_SHORT).show();
    }

    // ===== 同步笔记 =====

    private void syncNow() {
        // Sync is reachable only while the editor exists, i.e. between show() and dismiss().
        if (etInput == null) return;

        // Trimmed text decides whether there is anything to save and feeds the title, so
        // whitespace-only input is rejected.
        String content = etInput.getText() == null ? "" : etInput.getText().toString().trim();
        if (TextUtils.isEmpty(content)) {
            Toast.makeText(activity, "请输入内容后再同步", Toast.LENGTH_SHORT).show();
            return;
        }

        // The note body keeps the untrimmed text; SyncSuccessTask matches this exact string to
        // remove it from the field.
        final String raw = etInput.getText() == null ? "" : etInput.getText().toString();
        String title = buildTitle(content);
        // Built on the UI thread with the current time as the note's timestamp, before the write
        // is handed off.
        Note note = new Note(title, raw, NoteStorage.formatTime(System.currentTimeMillis()));

        // 后台写入
        ioExecutor.execute(new SaveNoteTask(note));
    }

    /** 构建笔记标题：取正文前10个字符（不足则整段）。 */
    private String buildTitle(String content) {
        // Cuts by Java char count: "hello world today" becomes "hello worl". Empty input gets the
        // fixed fallback title.
        final int len = 10;
        if (TextUtils.isEmpty(content)) return "悬浮笔记";
        return content.length() <= len ? content : content.substring(0, len);
    }

    /**
     * Colors only the number; for 12 the text is "记录字数：12字", indexOf finds "12" at 5, and the span
     * covers 5 to 7. The prefix has no digits, so the first match is always the count.
     */
    private void updateCount(int len) {
        if (tvCount == null) return;

        String text = "记录字数：" + len + "字";
        SpannableString ss = new SpannableString(text);

        // 仅数字变色（橙色）
        String digits = String.valueOf(len);
        int start = text.indexOf(digits);
        if (start >= 0) {
            int end = start + digits.length();
            // A parsed color is the fallback; the resource color replaces it when it can be
            // loaded, and a lookup failure keeps the fallback.
            ForegroundColorSpan cs = new ForegroundColorSpan(Color.parseColor("#FF8B5A"));
            try {
                cs = new ForegroundColorSpan(activity.getResources().getColor(R.color.orange_accent));
            } catch (Exception ignored) {
            }
            ss.setSpan(cs, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        tvCount.setText(ss);
    }

    // ===== 拖拽定位 =====

    private void applyWindowPositionForCurrentSize(int x, int y) {
        // Central clamp for every window move: x stays in [0, screenW - w] and y in [safeTopPx(),
        // screenH - h], so the whole window stays on screen below the top strip.
        if (windowManager == null || rootView == null || windowLayoutParams == null) return;

        DisplayMetrics dm = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(dm);
        int screenW = dm.widthPixels;
        int screenH = dm.heightPixels;

        // 小球/窗口当前尺寸
        int w = windowLayoutParams.width > 0 ? windowLayoutParams.width : rootView.getWidth();
        int h = windowLayoutParams.height > 0 ? windowLayoutParams.height : rootView.getHeight();
        if (w <= 0) w = dp(56);
        if (h <= 0) h = dp(56);

        int maxX = screenW - w;
        int maxYVisible = screenH - h;

        // 顶部安全区：避免窗口被拖到状态栏上方导致控件不可见
        int minYVisible = safeTopPx();

        // With a 1080px-wide screen and a 168px window, x = -40 becomes 0 and x = 1000 becomes
        // 912.
        int nx = Math.min(Math.max(x, 0), maxX);
        int ny = Math.min(Math.max(y, minYVisible), maxYVisible);

        windowLayoutParams.x = nx;
        windowLayoutParams.y = ny;
        try {
            windowManager.updateViewLayout(rootView, windowLayoutParams);
        } catch (Exception ignored) {
        }
    }

    /**
     * Card drags go through the same clamp as the ball; float positions are rounded to whole
     * pixels first.
     */
    private void applyCardTranslation(float tx, float ty) {
        // 复用按当前窗口尺寸的定位逻辑
        applyWindowPositionForCurrentSize(Math.round(tx), Math.round(ty));
    }

    /**
     * Stores the clamped result, not the requested one, and saves it; during a ball drag this
     * writes to preferences on every MOVE event.
     */
    private void applyBallPosition(float nx, float ny) {
        if (windowLayoutParams == null) return;

        // 通过窗口坐标定位小球
        applyWindowPositionForCurrentSize(Math.round(nx), Math.round(ny));

        lastBallX = windowLayoutParams.x;
        lastBallY = windowLayoutParams.y;
        persistBallPosition();
    }

    /**
     * Snaps to whichever side the ball's center is on; skipped while expanded so it never moves
     * the card.
     */
    private void snapBallToEdge() {
        if (windowManager == null || windowLayoutParams == null) return;
        if (isExpanded) return;

        DisplayMetrics dm = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(dm);
        int screenW = dm.widthPixels;

        int w = windowLayoutParams.width > 0 ? windowLayoutParams.width : dp(56);

        // With screenW 1080 and w 168, x 400 gives center 484 < 540 and snaps to 0; x 500 gives
        // 584 and snaps to 912.
        int cx = windowLayoutParams.x + w / 2;
        int targetX = cx < screenW / 2 ? 0 : (screenW - w);

        applyWindowPositionForCurrentSize(targetX, windowLayoutParams.y);

        lastBallX = windowLayoutParams.x;
        lastBallY = windowLayoutParams.y;
        persistBallPosition();
    }

    private void applyExpandedDefaultPosition() {
        if (windowManager == null || windowLayoutParams == null) return;
        // Called from the post in expandFromBall as well, so a PIP entered before that post runs
        // still gets its own position.
        if (isPip) {
            // PIP 用单独的记忆/复位
            restoreLastPipPositionOrDefault();
            return;
        }

        DisplayMetrics dm = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(dm);
        int screenW = dm.widthPixels;
        int screenH = dm.heightPixels;

        int w = windowLayoutParams.width > 0 ? windowLayoutParams.width : dp(340);
        int h = windowLayoutParams.height > 0 ? windowLayoutParams.height : dp(460);

        // Centers the window; on a 1080x2340 screen with a 1020x1380 card this gives x 30, y 480,
        // then passes through the clamp.
        int nx = (screenW - w) / 2;
        int ny = (screenH - h) / 2;

        applyWindowPositionForCurrentSize(nx, ny);
    }

    // ===== 展开卡片尺寸 =====

    private void applyExpandedSize() {
        // Card view and window are both set to 340x460dp, so the window never clips or leaves
        // empty space around the card.
        if (cardView == null) return;

        // 卡片尺寸固定
        ViewGroup.LayoutParams lp = cardView.getLayoutParams();
        if (lp != null) {
            lp.width = dp(340);
            lp.height = dp(460);
            cardView.setLayoutParams(lp);
        }

        // 悬浮窗也同步扩大
        if (windowLayoutParams != null) {
            windowLayoutParams.width = dp(340);
            windowLayoutParams.height = dp(460);
            try {
                if (windowManager != null && rootView != null) {
                    windowManager.updateViewLayout(rootView, windowLayoutParams);
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * PIP 尺寸：卡片与悬浮窗均为固定 200dp。
     */
    private void applyPipSize() {
        // Both sizes are set because the window's own size decides its touchable area and
        // on-screen footprint.
        if (cardView == null) return;

        final int pipW = dp(200);
        final int pipH = dp(200);

        ViewGroup.LayoutParams lp = cardView.getLayoutParams();
        if (lp != null) {
            lp.width = pipW;
            lp.height = pipH;
            cardView.setLayoutParams(lp);
        }

        if (windowLayoutParams != null) {
            windowLayoutParams.width = pipW;
            windowLayoutParams.height = pipH;
            try {
                if (windowManager != null && rootView != null) {
                    windowManager.updateViewLayout(rootView, windowLayoutParams);
                }
            } catch (Exception ignored) {
            }
        }
    }

    // ===== 位置记忆 =====

    private void restoreLastBallPosition() {
        // The two saved values are read separately; a negative x or y on either side falls back to
        // the default spot.
        if (windowLayoutParams == null) return;

        float x = activity.getSharedPreferences(PREF, Context.MODE_PRIVATE).getFloat(KEY_BALL_X, -1f);
        float y = activity.getSharedPreferences(PREF, Context.MODE_PRIVATE).getFloat(KEY_BALL_Y, -1f);

        // 小球默认显示在左侧靠上
        if (x < 0 || y < 0) {
            // Default is the left edge, 144dp down (24dp top strip + 120dp); snapBallToEdge then
            // aligns it to the nearest side.
            x = 0;
            y = safeTopPx() + dp(120);
        }

        applyBallPosition(x, y);
        snapBallToEdge();
    }

    /**
     * apply() writes asynchronously, so frequent calls during a drag do not block the UI thread.
     */
    private void persistBallPosition() {
        activity.getSharedPreferences(PREF, Context.MODE_PRIVATE)
                .edit()
                .putFloat(KEY_BALL_X, lastBallX)
                .putFloat(KEY_BALL_Y, lastBallY)
                .apply();
    }

    /**
     * Uses the same -1 sentinel as the ball, so a saved 0 is a valid position.
     */
    private void restoreLastPipPositionOrDefault() {
        if (windowManager == null || windowLayoutParams == null) return;

        float x = activity.getSharedPreferences(PREF, Context.MODE_PRIVATE).getFloat("pip_x", -1f);
        float y = activity.getSharedPreferences(PREF, Context.MODE_PRIVATE).getFloat("pip_y", -1f);

        DisplayMetrics dm = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(dm);
        int screenW = dm.widthPixels;
        int screenH = dm.heightPixels;

        int w = windowLayoutParams.width > 0 ? windowLayoutParams.width : dp(200);
        int h = windowLayoutParams.height > 0 ? windowLayoutParams.height : dp(200);

        if (x < 0 || y < 0) {
            // 默认：右下角，底部留出空间
            int margin = dp(16);
            int bottomSafe = dp(96);
            x = screenW - w - margin;
            y = screenH - h - bottomSafe;
        }

        applyWindowPositionForCurrentSize(Math.round(x), Math.round(y));
    }

    /**
     * Saves the window's clamped x/y after a PIP drag ends; drags of the non-PIP card are not
     * remembered.
     */
    private void persistCardPositionIfPip() {
        if (!isPip || windowLayoutParams == null) return;
        float x = windowLayoutParams.x;
        float y = windowLayoutParams.y;
        activity.getSharedPreferences(PREF, Context.MODE_PRIVATE)
                .edit()
                .putFloat("pip_x", x)
                .putFloat("pip_y", y)
                .apply();
        lastPipX = x;
        lastPipY = y;
    }

    // ===== 三指下滑收起键盘 =====
    private boolean handleThreeFingerDown(MotionEvent e) {
        // Returns true only on the one MOVE that fires the action, so callers consume just that
        // event.
        if (e == null) return false;

        // Lifting below three fingers resets tracking, so the next three-finger touch starts a new
        // gesture.
        if (e.getPointerCount() < 3) {
            threeDownStartY = -1f;
            threeFingerTriggered = false;
            return false;
        }

        int action = e.getActionMasked();
        // The start height is the average of all current pointers' Y when the third finger lands.
        if (action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_DOWN) {
            // 第三指落下瞬间记录起点
            threeDownStartY = avgY(e);
            threeFingerTriggered = false;
            return false;
        }

        if (action == MotionEvent.ACTION_MOVE) {
            // If the gesture was not seen going down (for example it began outside this view), the
            // first MOVE sets the start instead.
            if (threeDownStartY < 0f) {
                threeDownStartY = avgY(e);
                return false;
            }
            float dy = avgY(e) - threeDownStartY;
            // Fires once per gesture after the average moves more than 80dp downward (240px at
            // density 3); upward moves never trigger.
            if (!threeFingerTriggered && dy > dp(80)) {
                threeFingerTriggered = true;
                hideKeyboardKeepUI();
                return true;
            }
        }

        return false;
    }

    /**
     * Mean of every pointer's view-relative Y; callers reach it only with three or more pointers,
     * so n is never zero.
     */
    private float avgY(MotionEvent e) {
        int n = e.getPointerCount();
        float sum = 0f;
        for (int i = 0; i < n; i++) {
            sum += e.getY(i);
        }
        return sum / n;
    }

    /**
     * Unlike releaseFocus, the editor keeps focus, so typing can resume without tapping it again.
     */
    private void hideKeyboardKeepUI() {
        // 收起键盘并隐藏蒙层，保持卡片显示
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (imm != null && etInput != null) {
            imm.hideSoftInputFromWindow(etInput.getWindowToken(), 0);
        }
        if (focusMask != null) {
            focusMask.setVisibility(View.GONE);
        }
    }

    // ===== 工具 =====

    private int safeTopPx() {
        // 固定按 24dp 估算顶部安全区
        return dp(24);
    }

    /**
     * Rounds to the nearest pixel: 56dp at density 2.75 gives 154.
     */
    private int dp(int v) {
        return Math.round(v * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Runs on the UI thread for every text change; any storage failure is swallowed so typing is
     * never interrupted.
     */
    private void persistDraft(String text) {
        try {
            activity.getSharedPreferences(PREF, Context.MODE_PRIVATE)
                    .edit()
                    .putString(KEY_DRAFT, text == null ? "" : text)
                    .apply();

            // 内存紧张时额外写入 DB 持久化草稿
            ActivityManager am = (ActivityManager) activity.getSystemService(Activity.ACTIVITY_SERVICE);
            if (am == null) return;

            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            // 100 MiB, which is 104,857,600 bytes. Below this, the draft is also written to the DB
            // on every text change. An emptied draft (cleared or synced) always empties the DB copy,
            // so an older copy is not restored later.
            if (mi.availMem < 100L * 1024L * 1024L || TextUtils.isEmpty(text)) {
                if (draftDb != null) {
                    draftDb.saveDraft(text == null ? "" : text);
                }
            }
        } catch (Exception ignored) {
        }
    }

    // ===== Touch listeners =====

    /** 卡片拖动触摸监听（禁止缩放） */
    private class CardTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Ignores events arriving after dismiss() has nulled the card.
            if (cardView == null) return false;

            // 三指下滑：无论在哪都优先收起键盘
            if (handleThreeFingerDown(event)) return true;

            int action = event.getActionMasked();

            if (action == MotionEvent.ACTION_DOWN) {
                // Raw screen coordinates are used because the window itself moves under the
                // finger; view-relative coordinates would shift with it.
                cardDownRawX = event.getRawX();
                cardDownRawY = event.getRawY();
                cardDownTx = windowLayoutParams == null ? 0f : windowLayoutParams.x;
                cardDownTy = windowLayoutParams == null ? 0f : windowLayoutParams.y;
                return true;
            }

            if (action == MotionEvent.ACTION_MOVE) {
                float dx = event.getRawX() - cardDownRawX;
                float dy = event.getRawY() - cardDownRawY;
                // New position = window position at touch-down + finger offset, then clamped by
                // applyWindowPositionForCurrentSize.
                applyCardTranslation(cardDownTx + dx, cardDownTy + dy);
                return true;
            }

            // Only the PIP card's final position is remembered; the expanded card is centered
            // again on each expand.
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                if (isPip) {
                    persistCardPositionIfPip();
                }
                return true;
            }

            return false;
        }
    }

    /** 根布局：监听外部点击与三指下滑 */
    private class RootTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // ACTION_OUTSIDE arrives because of FLAG_WATCH_OUTSIDE_TOUCH; returning false leaves
            // the event unconsumed and the overlay stays open.
            if (event != null && event.getActionMasked() == MotionEvent.ACTION_OUTSIDE) {
                // 点击外部：仅让输入失焦，不关闭悬浮窗
                releaseFocus();
                return false;
            }
            // 三指下滑：无论在哪都优先收起键盘
            return handleThreeFingerDown(event);
        }
    }

    /**
     * Tells a tap (expand) from a drag (move and snap) using touchSlop on the distance from the
     * touch-down point.
     */
    private class BallTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                ballDragging = false;
                ballDownRawX = event.getRawX();
                ballDownRawY = event.getRawY();
                ballDownX = windowLayoutParams == null ? 0 : windowLayoutParams.x;
                ballDownY = windowLayoutParams == null ? 0 : windowLayoutParams.y;
                // Dimmed to 60% while pressed as feedback; every UP or CANCEL path restores full
                // opacity.
                v.setAlpha(0.6f);
                return true;
            }

            if (action == MotionEvent.ACTION_MOVE) {
                float dx = event.getRawX() - ballDownRawX;
                float dy = event.getRawY() - ballDownRawY;

                // Once the slop is crossed the gesture stays a drag even if the finger comes back,
                // so releasing near the start does not expand.
                if (!ballDragging && (Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop)) {
                    ballDragging = true;
                }

                // The window follows the finger even within the slop, so small moves before a tap
                // shift it slightly before expansion.
                float nx = ballDownX + dx;
                float ny = ballDownY + dy;
                applyBallPosition(nx, ny);
                return true;
            }

            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                v.setAlpha(1f);

                // A cancelled gesture is never treated as a tap; it snaps to the edge like a
                // finished drag.
                if (!ballDragging && action == MotionEvent.ACTION_UP) {
                    expandFromBall();
                } else {
                    snapBallToEdge();
                }
                return true;
            }

            return false;
        }
    }

    private class MinimizeClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            collapseToBall();
        }
    }

    private class PipClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            togglePipMode();
        }
    }

    /**
     * Returns true to consume the long press, so the click toggle does not also fire on release.
     */
    private class PipLongClickListener implements View.OnLongClickListener {
        @Override
        public boolean onLongClick(View v) {
            cyclePipAlpha();
            return true;
        }
    }

    private class ClearClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Setting empty text triggers DraftTextWatcher, which saves the empty draft and,
            // through persistDraft, empties the DB copy too.
            if (etInput != null) etInput.setText("");
            updateCount(0);
        }
    }

    private class SyncClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            syncNow();
        }
    }

    /**
     * Counts and saves on every change, including programmatic ones such as Clear and the
     * post-sync trim.
     */
    private class DraftTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            int len = s == null ? 0 : s.length();
            updateCount(len);

            // 记录草稿
            persistDraft(s == null ? "" : s.toString());
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    /**
     * Runs on ioExecutor so storage.saveNote stays off the UI thread; results go back through
     * runOnUiThread.
     */
    private class SaveNoteTask implements Runnable {
        private final Note toSave;

        SaveNoteTask(Note note) {
            this.toSave = note;
        }

        @Override
        public void run() {
            try {
                // The success toast and field update are posted only after saveNote returns; an
                // exception posts the failure toast instead.
                storage.saveNote(toSave);
                activity.runOnUiThread(new SyncSuccessTask());
            } catch (final Exception e) {
                activity.runOnUiThread(new SyncFailureTask(e));
            }
        }

        /**
         * Runs on the UI thread, possibly after dismiss(); the null check on etInput covers that
         * case.
         */
        private class SyncSuccessTask implements Runnable {
            @Override
            public void run() {
                Toast.makeText(activity, "同步成功", Toast.LENGTH_SHORT).show();
                // Only the synced text leaves the field: text typed after Sync was tapped stays,
                // and so does all of it if the synced part was changed in the meantime.
                String typed = etInput == null ? "" : etInput.getText().toString();
                // If "abc" was synced and the field now holds "abcde", it becomes "de" and the
                // cursor moves to the end; the resulting text change also saves the shortened
                // draft.
                if (typed.startsWith(toSave.content)) {
                    etInput.setText(typed.substring(toSave.content.length()));
                    etInput.setSelection(etInput.length());
                }
                updateCount(etInput == null ? 0 : etInput.length());
                // 不主动收起键盘/悬浮窗
                if (callback != null) callback.onNoteSynced();
            }
        }

        /**
         * Shows the exception message; the field is left untouched, so the draft can be synced
         * again.
         */
        private class SyncFailureTask implements Runnable {
            private final Exception error;

            SyncFailureTask(Exception error) {
                this.error = error;
            }

            @Override
            public void run() {
                Toast.makeText(activity, "同步失败: " + error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }
}

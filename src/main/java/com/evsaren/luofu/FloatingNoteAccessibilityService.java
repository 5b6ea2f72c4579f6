package com.evsaren.luofu;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;

public class FloatingNoteAccessibilityService extends AccessibilityService {

    @Override
    protected void onServiceConnected() {
        AccessibilityServiceInfo info = getServiceInfo();
        if (info == null) {
            info = new AccessibilityServiceInfo();
        }
        // 请求尽可能多的事件与标志，降低系统过滤导致的无响应可能性
        info.eventTypes = AccessibilityEvent.TYPES_ALL_MASK;
        info.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
        info.notificationTimeout = 50;
        // 允许按键事件过滤
        info.flags |= AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS;
        setServiceInfo(info);
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // 不处理普通无障碍事件
    }

    @Override
    public void onInterrupt() {
        // ignore
    }

    @Override
    protected boolean onKeyEvent(KeyEvent event) {
        // 仅在音量-按下时响应
        if (event != null && event.getAction() == KeyEvent.ACTION_DOWN) {
            int code = event.getKeyCode();
            if (code == KeyEvent.KEYCODE_VOLUME_DOWN) {
                // 打开主活动并请求创建悬浮笔记窗口
                Intent i = new Intent(this, MainActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.putExtra("open_floating_note", true);
                startActivity(i);
                return true; // 消费音量键，避免改变音量
            }
        }
        return super.onKeyEvent(event);
    }
}

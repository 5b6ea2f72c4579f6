package com.evsaren.luofu;

import java.io.Serializable;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Note implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final Pattern IMG_PATTERN = Pattern.compile("<img[^>]+>");
    private static final Pattern AUDIO_PATTERN = Pattern.compile("<audio[^>]+>");
    private static final Pattern TAG_PATTERN = Pattern.compile("<[^>]*>");
    public String id;
    public String title;
    public String content;
    public String time;
    // 轻量元数据
    public String preview; // 预览文本
    public String bgColor; // 背景色
    public String textColor; // 文本颜色
    public String thumbPath; // 缩略图文件路径
    public long createdAt; // 创建时间
    public long updatedAt; // 更新时间
    public long sizeBytes; // 内容大小（字节）
    public String checksum; // 校验值
    public int wordCountCached; // 字数缓存（content 为空时使用）
    public boolean hasAudio = false; // 是否包含语音，默认 false
    // 选择功能：在多选模式下用于标记是否已选中
    public boolean selected = false;

    // 自动生成 id 的构造器
    public Note(String title, String content, String time) {
        this.id = UUID.randomUUID().toString();
        this.title = title;
        this.content = content;
        this.time = time;
    }

    // 带 id 的构造器
    public Note(String id, String title, String content, String time) {
        this.id = id;
        this.title = title;
        this.content = content;
        this.time = time;
    }

    /**
     * 统一的字数统计方法，计算规则：
     * - 统计 <img ...> 标签数量
     * - 统计 <audio ...> 标签数量
     * - 移除所有 HTML 标签并去掉首尾空白后，将剩余字符计入
     */
    public int wordCount() {
        if (content == null) {
            // 若未加载内容，则使用缓存；若缓存为负则返回 0
            return Math.max(0, wordCountCached);
        }
        return calculateWordCount(content);
    }
    public static int calculateWordCount(String html) {
        if (html == null || html.isEmpty()) return 0;
        int count = 0;
        Matcher imgMatcher = IMG_PATTERN.matcher(html);
        while (imgMatcher.find()) count++;
        Matcher audioMatcher = AUDIO_PATTERN.matcher(html);
        while (audioMatcher.find()) count++;
        String plainText = TAG_PATTERN.matcher(html).replaceAll("");
        plainText = plainText.trim();
        count += plainText.length();
        return count;
    }
}

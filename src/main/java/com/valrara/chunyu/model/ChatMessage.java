package com.valrara.chunyu.model;

/**
 * 直播间聊天消息
 */
public class ChatMessage {

    /** 消息id（发送失败的消息用负数临时id） */
    public int id;
    /** 消息类型：1 文字，2 图片，3 语音 */
    public int type;
    /** 0 收到的消息，1 发出的消息 */
    public int direction;
    /** 所属直播id */
    public int liveStreamId;
    /** 发送者id */
    public String userId;
    /** 发送者昵称 */
    public String name;
    /** 发送者头像 */
    public String avatarUrl;
    /** 文字内容 */
    public String content;
    /** 图片或语音地址 */
    public String mediaUrl;
    /** 语音时长（秒） */
    public int voiceLength;
    /** 语音播放状态：0 未播放，1 播放中，2 已播放，3 暂停 */
    public int playState;
    /** 发送状态：1 发送中，2 已发送，3 发送失败 */
    public int sendState;
    /** 发送时间（毫秒） */
    public long time;
    /** 编辑模式下是否选中 */
    public boolean checked;
}

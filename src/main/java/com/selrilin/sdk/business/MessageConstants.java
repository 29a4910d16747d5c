/*
 * Integer codes for message and conversation records: send and receive status, content type,
 * hidden and read flags, direction, and conversation kind. The same number means different things
 * in different groups: HIDE, UNREAD and MSG_RECV are all 1, so a value is meaningful only together
 * with the field it belongs to.
 */
package com.selrilin.sdk.business;

public class MessageConstants {
    public static class Message {
        public static final int STATUS_DRAFT = 0;// 草稿
        /**
         * Each status is the previous one plus one: DRAFT 0, SENDING 1, SENT 2, SEND_FAIL 3, up to
         * CALL_REFUSED 10 and READED 11. Inserting a status in the chain shifts every later value
         * and changes what any stored code means.
         */
        public static final int STATUS_SENDING = STATUS_DRAFT + 1;// 正在发送
        public static final int STATUS_SENT = STATUS_SENDING + 1;// 已发送
        public static final int STATUS_SEND_FAIL = STATUS_SENT + 1;// 发送失败
        public static final int STATUS_RECVING = STATUS_SEND_FAIL + 1;// 正在接收
        public static final int STATUS_RECVED = STATUS_RECVING + 1;// 已接收
        public static final int STATUS_RECV_FAIL = STATUS_RECVED + 1;// 接收失败
        public static final int STATUS_CALL_SUCCESS = STATUS_RECV_FAIL + 1;// 成功接电话
        public static final int STATUS_CALL_FAIL = STATUS_CALL_SUCCESS + 1  ;// 未接电话或者拒接
        public static final int STATUS_CALL_CANCELED =
                STATUS_CALL_FAIL + 1;// 取消电话
        public static final int STATUS_CALL_REFUSED =
                STATUS_CALL_CANCELED + 1;// 拒接
        public static final int STATUS_READED = STATUS_CALL_REFUSED + 1;// 已阅读
        /**
         * Type codes are explicit literals from 0 to 12, so they do not shift when new types are
         * added.
         */
        public static final int TYPE_TEXT = 0;// 文本消息
        public static final int TYPE_PIC = 1;// 图片
        public static final int TYPE_AUDIO = 2;// 语音
        public static final int TYPE_EMOTION = 3;// 表情消息
        public static final int TYPE_VIDEO = 4;// 视频消息
        public static final int TYPE_NOTIFY = 5;// 通知消息
        public static final int TYPE_FILE = 6;// 文件消息
        public static final int TYPE_CALL = 7;// 语音视频通话消息。
        public static final int TYPE_SMS = 8;// 短信
        public static final int TYPE_VOICE_MAIL = 9;// 语音信箱
        public static final int TYPE_LOCATION = 10;// 地理位置
        public static final int TYPE_AT_TEXT = 11;// 文本中@别人的名字
        public static final int TYPE_SYSTEM_MSG = 12;// 系统消息
        public static final int HIDE = 1;// 隐藏消息
        public static final int NOT_HIDE = 0;// 不隐藏
        /**
         * READ is 0 and UNREAD is 1, the reverse of the HIDE/NOT_HIDE pairing where the flagged
         * state is 1.
         */
        public static final int READ = 0;// 已读
        public static final int UNREAD = 1;// 未读
        public static final int MSG_SEND = 0;// 发送的消息
        public static final int MSG_RECV = 1;// 接收的消息
    }

    public static class Conversation {
        public static final int HIDE = 1;// 隐藏消息
        public static final int NOT_HIDE = 0;// 不隐藏
        public static final int NOT_TOP = 0;// 不置顶
        public static final int TOP = 1;// 置顶
        public static final int TYPE_SINGLE = 0;// 单聊消息
        /**
         * The chain makes TYPE_GROUP 1; the kinds after it are explicit literals.
         */
        public static final int TYPE_GROUP = TYPE_SINGLE + 1;// 群聊
        public static final int TYPE_MULTI = 2;// 多人会话
        public static final int TYPE_MERGED_PUBLIC_ACCOUNT = 3;// 公众号合并消息
        public static final int TYPE_MERGED_NOTIFICATION = 4;// 通知合并消息
        public static final int TYPE_MERGED_REMIND = 5;// 提醒合并消息
        public static final int TYPE_MERGED_CUSTOM_PUBLIC_ACCOUNT = 6;
        public static final int TYPE_NOTICE_ONE_OF_GROUP = 7;
        /**
         * Single-item kinds start at 100, apart from the merged kinds 3 to 6 they belong to.
         */
        public static final int TYPE_SINGLE_PUBLIC_ACCOUNT = 100;// 公众号单条消息
        public static final int TYPE_SINGLE_NOTIFICATION = 101;// 广场通知消息
        public static final int TYPE_SINGLE_REMIND = 102; // 广场提醒消息
    }

}

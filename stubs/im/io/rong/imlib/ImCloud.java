// In-process stand-in for the IM cloud (RongCloud), the cloud side of RongIMClient in this
// package. It is not part of the app's calls: the server stand-in uses it the way the real
// backend uses the IM cloud's server API - registering the IM tokens it issues at login and
// register, pushing chat-room messages (live-room messages of any member, the sender included)
// and system messages (questions, replies, quiz questions) to a user, and a second device
// connecting with the same user's token. Messages reach the app's receive listener on the
// main thread.
package io.rong.imlib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.message.TextMessage;

/**
 * IM 云端：token、聊天室消息、系统消息和离线消息。
 */
public final class ImCloud {
    static final Object LOCK = new Object();

    /** 聊天室保留的最近消息条数 */
    private static final int ROOM_HISTORY = 50;

    /** im token → 用户 id */
    private static final Map<String, String> tokens = new HashMap<String, String>();
    /** 聊天室 id → 最近的消息 */
    private static final Map<String, LinkedList<Message>> roomHistory = new HashMap<String, LinkedList<Message>>();
    /** 用户 id → 离线期间收到的系统消息 */
    private static final Map<String, List<Message>> offline = new HashMap<String, List<Message>>();
    private static int nextMessageId = 1;

    private ImCloud() {
    }

    /**
     * 服务端签发 im token 时登记，之后客户端可以用它连接。
     */
    public static void registerToken(String imToken, String userId) {
        synchronized (LOCK) {
            tokens.put(imToken, userId);
        }
    }

    /**
     * 作废该用户的全部 im token（例如修改密码后）。
     */
    public static void revokeTokens(String userId) {
        synchronized (LOCK) {
            tokens.values().removeAll(java.util.Collections.singleton(userId));
        }
    }

    /**
     * 另一台设备用这个 token 连接：若本进程的客户端正以同一用户连接着，它被踢下线
     * （状态 KICKED_OFFLINE_BY_OTHER_CLIENT）。token 无效时返回 false。
     */
    public static boolean connectElsewhere(String imToken) {
        RongIMClient client;
        synchronized (LOCK) {
            String uid = tokens.get(imToken);
            if (uid == null) {
                return false;
            }
            client = RongIMClient.current();
            if (client == null || !uid.equals(client.userId)) {
                return true;
            }
        }
        client.kick();
        return true;
    }

    /**
     * 向聊天室发一条文本消息。已加入该聊天室的客户端会收到（发送者本人也会收到）。
     */
    public static void sendChatRoomMessage(String roomId, String content, String extra) {
        RongIMClient client;
        int session;
        Message message;
        synchronized (LOCK) {
            message = newMessage(Conversation.ConversationType.CHATROOM, content, extra);
            LinkedList<Message> history = roomHistory.get(roomId);
            if (history == null) {
                history = new LinkedList<Message>();
                roomHistory.put(roomId, history);
            }
            history.add(message);
            if (history.size() > ROOM_HISTORY) {
                history.removeFirst();
            }
            client = RongIMClient.current();
            if (client == null || client.status != RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTED
                    || !client.chatRooms.contains(roomId)) {
                return;
            }
            session = client.session;
        }
        client.deliver(session, message, 0, roomId);
    }

    /**
     * 向一个用户发一条系统消息。该用户正连接着就立即送达，否则等他下次连接时送达。
     */
    public static void sendSystemMessage(String userId, String content, String extra) {
        RongIMClient client;
        int session;
        Message message;
        synchronized (LOCK) {
            message = newMessage(Conversation.ConversationType.SYSTEM, content, extra);
            client = RongIMClient.current();
            if (client == null || client.status != RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTED
                    || !userId.equals(client.userId)) {
                List<Message> queue = offline.get(userId);
                if (queue == null) {
                    queue = new ArrayList<Message>();
                    offline.put(userId, queue);
                }
                queue.add(message);
                return;
            }
            session = client.session;
        }
        client.deliver(session, message, 0, null);
    }

    /**
     * 清空云端：token、聊天室消息和离线消息（服务端重新载入数据时调用）。
     */
    public static void reset() {
        synchronized (LOCK) {
            tokens.clear();
            roomHistory.clear();
            offline.clear();
        }
    }

    static String userOfToken(String imToken) {
        if (imToken == null) {
            return null;
        }
        synchronized (LOCK) {
            return tokens.get(imToken);
        }
    }

    /** 客户端连接成功后，把离线消息依次交给它 */
    static void deliverOffline(RongIMClient client, int session, String userId) {
        List<Message> queue;
        synchronized (LOCK) {
            queue = offline.remove(userId);
        }
        if (queue == null) {
            return;
        }
        for (int i = 0; i < queue.size(); i++) {
            client.deliver(session, queue.get(i), queue.size() - 1 - i, null);
        }
    }

    /** 加入聊天室时，把最近的 count 条消息交给客户端 */
    static void deliverRoomHistory(RongIMClient client, int session, String roomId, int count) {
        List<Message> recent;
        synchronized (LOCK) {
            LinkedList<Message> history = roomHistory.get(roomId);
            if (history == null || count == 0) {
                return;
            }
            recent = new ArrayList<Message>(history.subList(Math.max(0, history.size() - count), history.size()));
        }
        for (int i = 0; i < recent.size(); i++) {
            client.deliver(session, recent.get(i), recent.size() - 1 - i, roomId);
        }
    }

    private static Message newMessage(Conversation.ConversationType type, String content, String extra) {
        return new Message(type, new TextMessage(content, extra), nextMessageId++, System.currentTimeMillis());
    }
}

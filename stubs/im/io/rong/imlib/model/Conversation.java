// In-process stand-in for the IM cloud SDK (RongCloud IMLib), written from the app's calls:
// the app reads only the conversation type of a received message (system or chat room).
package io.rong.imlib.model;

/**
 * 会话。
 */
public class Conversation {

    /**
     * 会话类型：系统消息或聊天室消息。
     */
    public enum ConversationType {
        /**
         * The SDK has more conversation types, such as private and group.
         */
        SYSTEM,
        CHATROOM
    }
}

// In-process stand-in for the IM cloud SDK (RongCloud IMLib), written from the app's calls:
// a received message with its content, conversation type, id and send time.
package io.rong.imlib.model;

/**
 * 收到的一条消息。由 {@link io.rong.imlib.ImCloud} 生成并交给接收监听。
 */
public class Message {
    private final Conversation.ConversationType conversationType;
    private final MessageContent content;
    private final int messageId;
    private final long sentTime;

    public Message(Conversation.ConversationType conversationType, MessageContent content, int messageId,
                   long sentTime) {
        this.conversationType = conversationType;
        this.content = content;
        this.messageId = messageId;
        this.sentTime = sentTime;
    }

    public MessageContent getContent() {
        return content;
    }

    public Conversation.ConversationType getConversationType() {
        return conversationType;
    }

    public int getMessageId() {
        return messageId;
    }

    public long getSentTime() {
        return sentTime;
    }
}

// In-process stand-in for the IM cloud SDK (RongCloud IMLib), written from the app's calls:
// a text message whose content is the text and whose extra is the JSON payload the app parses.
package io.rong.message;

import io.rong.imlib.model.MessageContent;

/**
 * 文本消息：content 为文本，extra 为附加的 JSON 字符串。
 */
public class TextMessage extends MessageContent {
    private final String content;
    private final String extra;

    public TextMessage(String content, String extra) {
        this.content = content;
        this.extra = extra;
    }

    public String getContent() {
        return content;
    }

    public String getExtra() {
        return extra;
    }
}

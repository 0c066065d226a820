// In-process stand-in for the IM cloud SDK (RongCloud IMLib), written from the app's calls:
// the app only uses this type as the payload of a Message and downcasts it to TextMessage.
package io.rong.imlib.model;

/**
 * 消息内容的基类。
 */
public abstract class MessageContent {
}

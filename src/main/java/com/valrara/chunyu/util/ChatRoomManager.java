/*
 * Holds chat room state as statics shared by all callers. joinChatRoom2 stores the room id and
 * joins that room with the given count. quitChatRoom2 leaves the stored room. The receive listener
 * passes each incoming message's content to every Handler in the list as an android.os.Message
 * with what set to 0.
 */
package com.valrara.chunyu.util;

import android.os.Handler;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Message;

import java.util.ArrayList;

/*
 * 融云聊天室消息接受
 */
public class ChatRoomManager {
	/**
	 * Written by joinChatRoom2 and read by quitChatRoom2, so quitting always targets the room
	 * joined last.
	 */
	private static String roomId;
	private static ArrayList<Handler> handlers = new ArrayList<Handler>();

	private static RongIMClient.OnReceiveMessageListener receiveListener = new RongIMClient.OnReceiveMessageListener() {
		@Override
		public boolean onReceived(Message message, int nLeft) {
			notifyHandlers(0, message.getContent());
			return false;
		}
	};

	public static void quitChatRoom2(RongIMClient.OperationCallback cb) {
		RongIMClient.getInstance().quitChatRoom(roomId, cb);
	}

	public static void joinChatRoom2(String roomId2, final int num, RongIMClient.OperationCallback cb) {
		roomId = roomId2;
		RongIMClient.getInstance().joinChatRoom(roomId, num, cb);
	}

	private static void notifyHandlers(int what, Object obj) {
		for (Handler handler : handlers) {
			// Each handler gets its own pooled Message, because one Message instance can only be
			// queued once.
			android.os.Message msg = android.os.Message.obtain();
			msg.what = what;
			msg.obj = obj;
			handler.sendMessage(msg);
		}
	}

}

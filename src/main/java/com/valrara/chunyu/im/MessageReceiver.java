/*
 * Receives every RongIM message for the signed-in user and routes it by conversation type and, for
 * system messages, by the message_type in the TextMessage extra JSON. Most system types store a
 * row in MessageNotifyTable, which also plays the alert sound and vibration, and may post a
 * notification that opens the matching detail screen while the app is in the background. Chatroom
 * messages and system type 4 go to the single registered MessageListener instead. Every other
 * message ends with a local broadcast so open screens can react.
 */
package com.valrara.chunyu.im;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.valrara.chunyu.ChunyuApp;
import com.valrara.chunyu.R;
import com.valrara.chunyu.activity.DynamicDetailActivity;
import com.valrara.chunyu.activity.ExpertDetailActivity;
import com.valrara.chunyu.activity.PrizeWebViewActivity;
import com.valrara.chunyu.activity.QuestionDetailActivity;
import com.valrara.chunyu.activity.ReplyListActivity;
import com.valrara.chunyu.manager.AccountManager;
import com.valrara.chunyu.provider.ChunyuContract;
import com.valrara.chunyu.util.CommonUtils;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation.ConversationType;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.message.TextMessage;

import org.json.JSONException;
import org.json.JSONObject;

public final class MessageReceiver implements RongIMClient.OnReceiveMessageListener {
	private static MessageReceiver instance;
	
	/**
	 * One listener at a time; setListener replaces the previous one, and null turns forwarding
	 * off.
	 */
	private static MessageListener listener;
	
	public static MessageReceiver getInstance() {
		if(instance == null) {
			instance = new MessageReceiver();
		}
		return instance;
	}
	
	public static void setListener(MessageListener l) {
		listener = l;
	}

	@Override
	public boolean onReceived(final Message msg, int left) {
		boolean ret = false;
		
		if (msg == null) {
			return false;
		}
		
		if(TextUtils.isEmpty(AccountManager.getToken()))
			return false;
		
		String headUrl = "";
		// Stays true unless the message goes to the listener, and decides whether the closing
		// broadcast is sent.
		boolean isQueue = true;
		int sysType = 0;	//消息事类型
		int typeId = 0;
		String replyId = null;
		
		MessageContent message = msg.getContent();
	 	ConversationType conversationType =  msg.getConversationType();
	 	
	 	// Assumes system message content is a TextMessage: its extra holds the JSON, and its text
	 	// is the title used for types 15, 17 and unlisted types.
	 	if(conversationType == ConversationType.SYSTEM) { 			
			//系统消息
			String title = ((TextMessage)message).getContent();
			String extra = ((TextMessage)message).getExtra();
			
			JSONObject extraObject;
			try {
				// A null extra parses as an empty object, giving message_type 0. If parsing fails,
				// sysType stays 0 and the generic system broadcast below is still sent.
				extraObject = new JSONObject(extra == null ? "{}" : extra);
				sysType = extraObject.optInt("message_type");
				if(sysType == 12) {
					//收到提问
					String question_title = extraObject.optString("title");

					JSONObject questionObject = extraObject.optJSONObject("topic");
					if(questionObject != null) {
						typeId = questionObject.optInt("id");
					}
					
					//收到提问，需要通知
					if(typeId != 0) {
						Intent intent = new Intent(ChunyuApp.instance, QuestionDetailActivity.class)
			          	  		.putExtra("question_id", String.valueOf(typeId))
			          	  		.putExtra("user_id", AccountManager.getUserId());
						// Every notification has id 1; FLAG_UPDATE_CURRENT gives the newest one its own extras.
						PendingIntent pendingIntent = PendingIntent.getActivity(ChunyuApp.instance, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			      	  	showNotification(question_title, "", question_title, pendingIntent);
					}
					// The row is stored even when no notification was shown, for example when the
					// topic id is 0.
					insertSystemMessage("", sysType, msg, question_title, null, typeId);
					
				} else if(sysType == 13) {
					//收到回复
					String reply_title = extraObject.optString("title");
					String userId = "";
					 
					JSONObject replyObject = extraObject.optJSONObject("parent_reply");
					if(replyObject != null) {
						replyId = replyObject.optString("id");
						typeId = replyObject.optInt("topicId");
						userId = replyObject.optString("userId");
					}
					
					//收到回复，需要通知
					if(!TextUtils.isEmpty(replyId) && typeId != 0 && !TextUtils.isEmpty(userId)) {
						Intent intent = new Intent(ChunyuApp.instance, ReplyListActivity.class)
						  	.putExtra("topic_id", String.valueOf(typeId))
						  	.putExtra("question_id", replyId)
						  	.putExtra("user_id", userId);
						PendingIntent pendingIntent = PendingIntent.getActivity(ChunyuApp.instance, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
						showNotification(reply_title, "", reply_title, pendingIntent);
					}
					insertSystemMessage(userId, sysType, msg, reply_title, replyId, typeId);
				} else if(sysType == 10 || sysType == 11) {
					String question_title = extraObject.optString("title");
					
					JSONObject questionObject = extraObject.optJSONObject("user");
					if(questionObject != null) {
						headUrl = questionObject.optString("headImage");
					}
					
					// For types 10 and 11 the topic id sits at the top level, and the user's
					// headImage is kept for the type-10 broadcast.
					typeId = extraObject.optInt("topic_id");
					
					if(typeId != 0) {
						Intent intent = new Intent(ChunyuApp.instance, DynamicDetailActivity.class)
				  			.putExtra("shareId", String.valueOf(typeId));
						PendingIntent pendingIntent = PendingIntent.getActivity(ChunyuApp.instance, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				  		showNotification(question_title, "", question_title, pendingIntent);
					}
					insertSystemMessage("", sysType, msg, question_title, null, typeId);
					
				} else if(sysType == 15) {
		  	  		JSONObject topic = extraObject.optJSONObject("topic"); 
					if(topic != null) {
						typeId = topic.optInt("id");
					}
					
					if(typeId != 0) {
						Intent intent = new Intent(ChunyuApp.instance, DynamicDetailActivity.class)
								.putExtra("shareId", String.valueOf(typeId));

						PendingIntent pendingIntent = PendingIntent.getActivity(ChunyuApp.instance, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
						showNotification(title, "", title, pendingIntent);
					}
					insertSystemMessage("", sysType, msg, title, null, typeId);
				} else if(sysType == 17) {
					JSONObject topic = extraObject.optJSONObject("topic"); 
					if(topic != null) {
						typeId = topic.optInt("topicId");
					}
					if(typeId != 0) {
						Intent intent = new Intent(ChunyuApp.instance, PrizeWebViewActivity.class)
								.putExtra("type", "3")
								.putExtra("topic_id", typeId);
						PendingIntent pendingIntent = PendingIntent.getActivity(ChunyuApp.instance, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
						showNotification(title, "", title, pendingIntent);
					}
				} else if(sysType == 16) {
					String system_title = extraObject.optString("title");
					JSONObject topic = extraObject.optJSONObject("topic"); 
					if(topic != null) {
						typeId = topic.optInt("expertId");
						if(typeId != 0) {
							Intent intent = new Intent(ChunyuApp.instance, ExpertDetailActivity.class)
								  	  		.putExtra("expert_id", String.valueOf(typeId));
							PendingIntent pendingIntent = PendingIntent.getActivity(ChunyuApp.instance, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
							showNotification(system_title, "", system_title, pendingIntent);
						}
					}
					insertSystemMessage("", sysType, msg, system_title, null, typeId);
				} else if(sysType != 4){
					if(!TextUtils.isEmpty(title)) {
						insertSystemMessage("", sysType, msg, title, null, typeId);
					}
				} else {
					// Type 4 skips storage and broadcast and is passed straight to the listener.
					isQueue = false;
					if (listener != null) {
						listener.onMessage(msg, left);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if(conversationType == ConversationType.CHATROOM) {
			isQueue = false;
			if(listener != null) {
				listener.onMessage(msg, left);
			}
		}

		if(isQueue) {
			LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(ChunyuApp.instance);
			Intent intent;
			// Type 10 broadcasts the dynamic-message action with head_url, type 17 the
			// question_pass action with topic_id, and all others the generic system action; each
			// carries system_type.
			if(sysType == 10) {
				//动态
				intent = new Intent("intent.action.receive.new.dynamic.message")
					.putExtra("head_url", headUrl);
			} else if(sysType == 17) {
				//问题通过审核
				intent = new Intent("intent.action.receive.new.question_pass")
					.putExtra("topic_id", typeId);
			} else {
				intent = new Intent("intent.action.receive.new.system.message");
			}
			intent.putExtra("system_type", sysType);
			localBroadcastManager.sendBroadcast(intent);
		}
		
		ret = true;
		return ret;
	}
	
	static public interface MessageListener{
		public boolean onMessage(final Message msg, int left);
	}
	
	/**
	 * Maps fields to columns: userId goes to text_content, reply_id to data, and the account's own
	 * id to userId, with is_new set to 1. Each insert also plays the alert.
	 */
	private static void insertSystemMessage(String userId, int system_type, final Message msg, String title, String reply_id, int typeId){
		ContentValues v = new ContentValues();
		v.put("text_content", userId);
		v.put("system_type", system_type);
		v.put("update_time", msg.getSentTime());
		v.put("is_new", 1);
		v.put("content", title);
		v.put("data", reply_id);
		v.put("message_id", msg.getMessageId());
		v.put("type_id", typeId);
		v.put("userId", AccountManager.getUserId());
		ChunyuApp.instance.getContentResolver().insert(ChunyuContract.MessageNotifyTable.contentUri, v); //　消息列表中插入一条记录
		playAlert(); 
	}
	
	private void showNotification(String tickerText, String title, String body, PendingIntent pendingIntent) {
		// Notifies only while the app is in the background; in the foreground the stored row and
		// the broadcast are the only signals. title is empty at every call, so the shown text is
		// just body.
		if(ChunyuApp.instance != null && CommonUtils.isAppInBackground(ChunyuApp.instance)) {
    		NotificationManager notificationManager = (NotificationManager)ChunyuApp.instance.getSystemService(Context.NOTIFICATION_SERVICE);
    		long notifyTime = System.currentTimeMillis();
    		int nameId = R.string.app_name;
    		// Uses the legacy Notification constructor and setLatestEventInfo; FLAG_AUTO_CANCEL
    		// removes the notification once tapped.
    		Notification notification = new Notification(R.mipmap.ic_launcher, tickerText, notifyTime);
    		notification.flags |= Notification.FLAG_AUTO_CANCEL;
    		notification.setLatestEventInfo(ChunyuApp.instance, ChunyuApp.instance.getString(nameId),
	                title + body, pendingIntent);
    		notificationManager.notify(1, notification);
		}
	}
	
	private static void playAlert() {			
		MediaPlayer mMediaPlayer = null;
    	try {
    		 
    		// A new player is made for each alert and released when playback completes.
    		mMediaPlayer = new MediaPlayer();
    		
    		mMediaPlayer.reset();
    		
    		// Plays the system's default notification sound; prepare() runs synchronously before
    		// start.
    		mMediaPlayer.setDataSource(ChunyuApp.instance, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
    		mMediaPlayer.prepare();
    		mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
    			@Override
    			public void onCompletion(MediaPlayer mp) {
    				mp.release();
    			}
    		});
    		mMediaPlayer.start();
		} catch (Exception exp) {
			exp.printStackTrace();
			// On any failure the half-built player is released here, since the completion listener
			// will not fire.
			if (mMediaPlayer != null) {
				mMediaPlayer.release();
			}
		}
    	
		// The pattern waits 100 ms, vibrates 150 ms, pauses 150 ms and vibrates 150 ms; -1 means
		// no repeat. It runs even if the sound failed.
		Vibrator bVibrator = (Vibrator)ChunyuApp.instance.getSystemService(Context.VIBRATOR_SERVICE);
		bVibrator.vibrate(new long[]{100, 150, 150, 150}, -1);
	}

}

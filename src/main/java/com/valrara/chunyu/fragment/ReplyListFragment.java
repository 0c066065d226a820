/*
 * Shows one reply thread with its replies and lets the user post a new reply. initViews reads the
 * topic, question and user ids from the arguments, attaches an InputFragment as a child, adds a
 * header view and then calls refresh. onDataReady requests a page of replies for the question, and
 * parseResponse fills the header, caches each listed user in userMap and bulk-inserts the reply
 * rows into ReplyTable, tagged with tagId. createLoader reads rows with that same tag back for the
 * adapter. Tapping a reply hands its author to the input box, and onSend posts the text and calls
 * refresh when the server accepts it.
 */
package com.valrara.chunyu.fragment;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.support.libs.adapter.CursorAdapter;
import com.support.libs.fragment.BaseCursorListFragment;
import com.support.libs.utils.ToastUtils;
import com.support.libs.volley.callback.JsonCallback;
import com.support.libs.widgets.EmptyView;
import com.valrara.chunyu.ActivityApi;
import com.valrara.chunyu.ChunyuApp;
import com.valrara.chunyu.R;
import com.valrara.chunyu.adapter.StaffReplyAdapter;
import com.valrara.chunyu.manager.AccountManager;
import com.valrara.chunyu.model.UserInfo;
import com.valrara.chunyu.provider.ChunyuContract;
import com.valrara.chunyu.util.CommonUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as both the adapter's reply-click listener and the input fragment's listener, so reply
 * taps and sends both come back to this class.
 */
public class ReplyListFragment extends BaseCursorListFragment implements StaffReplyAdapter.StaffReplyClickListener,
		InputFragment.InputListener
{
	private TextView headerName;
	private ImageView headerImage;
	private TextView headerTime;
	private TextView headerContent;

	private String userId;
	private String topicId;
	private String questionId;
	/**
	 * Maps a user id to the UserInfo built from a response's users array; it is filled page after
	 * page and never cleared here, so a user seen earlier is not rebuilt.
	 */
	private HashMap<String, UserInfo> userMap;
	private StaffReplyAdapter replyAdapter;
	private InputFragment inputFragment;

	/**
	 * Stores the ids that initViews reads back; tagId and load_id are fixed at 16 for this list,
	 * while SalonDetailFragment uses 27 for the same keys.
	 */
	public static BaseCursorListFragment newInstance(String topicId, String questionId, String userId)
	{
		BaseCursorListFragment fragment = new ReplyListFragment();
		if (fragment != null)
		{
			Bundle args = new Bundle(4);
			args.putString("tagId", String.valueOf(16));
			args.putInt("load_id", 16);
			args.putInt("layoutResId", R.layout.fragment_question_reply_layout);
			args.putString("topic_id", topicId);
			args.putString("question_id", questionId);
			args.putString("user_id", userId);
			fragment.setArguments(args);
		}
		return fragment;
	}

	@Override
	protected void initViews(LayoutInflater inflater, View root)
	{
		userMap = new HashMap<String, UserInfo>();
		// These ids must be read before refresh below, because onDataReady, parseResponse and
		// onSend all use them.
		topicId = getArguments().getString("topic_id");
		questionId = getArguments().getString("question_id");
		userId = getArguments().getString("user_id");

		FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
		inputFragment = InputFragment.newInstance();
		transaction.add(R.id.input_container, inputFragment);
		transaction.show(inputFragment);
		transaction.commit();
		// The listener is set on the instance directly, so it is in place whether or not the
		// transaction committed above has run yet.
		inputFragment.setInputListener(this);

		// Shows the keyboard 200 ms later, posted to this thread's looper, instead of immediately
		// after the transaction is scheduled.
		new Handler().postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				inputFragment.showKeyboard();
			}
		},200);

		// 添加头部视图
		View headerView = inflater.inflate(R.layout.fragment_header_question_layout, recyclerView, false);
		headerImage = (ImageView) headerView.findViewById(R.id.header_image);
		headerName = (TextView) headerView.findViewById(R.id.question_name);
		headerTime = (TextView) headerView.findViewById(R.id.question_time);
		headerContent = (TextView) headerView.findViewById(R.id.question_content);

		// The header fields must be bound before refresh, since parseResponse writes the author,
		// time and text into them.
		recyclerView.addHeaderView(headerView);
		refresh();
	}

	@Override
	protected CursorAdapter newAdapter()
	{
		replyAdapter = new StaffReplyAdapter(activity, null);
		replyAdapter.setListener(this);
		return replyAdapter;
	}

	@Override
	protected void onNoCache()
	{
		// Keeps the list visible and hides the empty view, so the header still shows when there
		// are no replies; the NO_DATA state is set while the view is hidden.
		if (emptyView != null)
		{
			recyclerView.setVisibility(View.VISIBLE);
			emptyView.setVisibility(View.GONE);
			emptyView.setOnClickListener(null);
			emptyView.setState(EmptyView.State.NO_DATA, "暂无数据", R.drawable.ico_empty_message);
		}
	}

	@Override
	protected void onCursorLoaded(Cursor cursor)
	{

	}

	@Override
	public void onReplyClick(String userName, String userId, String replyId)
	{
		// Passes the tapped reply's author and id to the input box, so the next send can quote
		// that reply.
		inputFragment.replyTo(userName, userId, replyId);
	}

	@Override
	protected void onDataReady()
	{
		// currentPage and pageSize come from the base class; questionId is sent as id, and the
		// response goes to the inherited requestCallback.
		Map<String, String> params = new HashMap<String, String>();
		params.put("page", String.valueOf(currentPage));
		params.put("size", String.valueOf(pageSize));
		params.put("id", questionId);
		params.put("channel", "2");
		ActivityApi.request(activity, "https://api.service.example/api/v1/topic/query_reply", params, requestCallback, false);
	}

	@Override
	protected boolean parseResponse(JSONObject response)
	{
		// Returns true only when at least one reply row was bulk-inserted; a non-zero code, a
		// missing data or users section, an empty page or a JSONException all lead to false.
		JSONObject result = response.optJSONObject("result");
		try
		{
			int code = result.getInt("code");
			if (code == 0)
			{
				JSONObject data = response.optJSONObject("data");
				if (data == null)
					return false;

				JSONObject replyObject = data.optJSONObject("reply");
				String replyContent = "";
				String replyTime = "";
				if (replyObject != null)
				{
					String contentInfo = replyObject.optString("content");
					// The content field is itself a JSON string and is parsed a second time, e.g.
					// "{\"text\":\"hi\"}" gives "hi"; a content string that is not JSON throws and
					// ends the whole parse with false.
					JSONObject contentJson = new JSONObject(contentInfo);
					if (contentJson != null)
					{
						replyContent = contentJson.optString("text");
						replyTime = CommonUtils.formatTimeAgo(replyObject.optLong("created_at"));
					}

					if (headerTime != null && headerContent != null)
					{
						headerContent.setText(replyContent);
						headerTime.setText(replyTime);
					}
				}

				JSONArray users = data.optJSONArray("users");
				// A missing users array ends parsing before any reply rows are stored.
				if (users == null)
					return false;

				int userLength = users.length();
				if (userLength > 0 && userMap != null)
				{
					for (int i = 0; i < userLength; i++)
					{
						JSONObject userObject = users.getJSONObject(i);
						String contactId = userObject.optString("id");
						// A user already in the map keeps the info built the first time and is
						// skipped.
						if (!userMap.containsKey(contactId))
						{
							String nickname = userObject.optString("nickname");
							String name = userObject.optString("name");
							String headImage = userObject.optString("head_image");
							String position = userObject.optString("position");
							String levelLabel = userObject.optString("level_label");
							int sex = userObject.optInt("sex");

							UserInfo userInfo = new UserInfo();
							// Falls back to name when nickname is empty, e.g. nickname "" and name
							// "x" gives "x".
							userInfo.nickName = TextUtils.isEmpty(nickname) ? name : nickname;
							userInfo.userId = contactId;

							// Only users that carry a type get a position, with level_label
							// preferred over position; a user with no type gets type 1 and no
							// position.
							if (userObject.has("type"))
							{
								int type = userObject.optInt("type");
								userInfo.type = type;
								userInfo.position = TextUtils.isEmpty(levelLabel) ? position : levelLabel;
							}
							else
							{
								userInfo.type = 1;
							}
							userInfo.headIcon = headImage;
							userInfo.sex = sex;
							userMap.put(userInfo.userId, userInfo);
						}
					}
				}

				if (userMap != null && userMap.containsKey(userId))
				{
					UserInfo userInfo = userMap.get(userId);
					String header = userInfo.headIcon;
					String name = userInfo.nickName;
					String position = userInfo.position;
					// The author part of the header is filled only on page 1, so loading later
					// pages does not rewrite it.
					if (headerImage != null && headerName != null && currentPage == 1)
					{
						if (!TextUtils.isEmpty(header))
							Glide.with(ChunyuApp.instance).load(header).placeholder(R.drawable.default_header).into(headerImage);

						headerName.setText(name);
						if (!TextUtils.isEmpty(position))
						{
							// With a position, the header reads name, two spaces, position, e.g.
							// "x  y"; without one it shows just the name.
							headerName.setText(name + "  " + position);
						}
					}
				}

				JSONObject pageObject = data.optJSONObject("replies");
				if (pageObject != null)
				{
					JSONArray jsonArray = pageObject.optJSONArray("rows");
					if (jsonArray == null)
						return false;

					int length = jsonArray.length();
					if (length <= 0)
					{
						// An empty first page deletes every cached row of this tag, so stale
						// replies vanish, then sets the empty state; an empty later page leaves
						// the cache alone and returns false.
						if (currentPage == 1)
						{
							activity.getContentResolver().delete(ChunyuContract.ReplyTable.contentUri, "type=? ", new String[]{tagId});
							onNoCache();
							return false;
						}
					}
					else
					{
						ContentResolver cr = activity.getContentResolver();
						ContentValues[] values = new ContentValues[length];
						for (int i = 0; i < length; i++)
						{
							JSONObject jsonObject = jsonArray.optJSONObject(i);
							values[i] = new ContentValues();
							// A failing row is only logged; its partly filled values stay in the
							// array and are inserted with the rest.
							try
							{
								String contentInfo = jsonObject.optString("content");
								JSONObject contentJson = new JSONObject(contentInfo);
								if (contentJson != null)
								{
									String content = contentJson.optString("text").trim();
									values[i].put("reply_content", content);
								}
								values[i].put("reply_id", jsonObject.optString("id"));
								values[i].put("user_id", jsonObject.optString("user_id"));
								// Name, avatar and position are copied into the row only when the
								// author is in userMap; otherwise the row keeps just the user id.
								if (userMap != null && userMap.containsKey(jsonObject.optString("user_id")))
								{
									UserInfo userInfo = userMap.get(jsonObject.optString("user_id"));
									values[i].put("user_name", userInfo.nickName);
									values[i].put("header_url", userInfo.headIcon);
									values[i].put("user_position", userInfo.position);
								}
								values[i].put("quote_id", jsonObject.optString("quote_id"));

								// 子回复
								String quoteUserId = jsonObject.optString("quote_user_id");
								// A quote user id is stored even if that user is unknown; name and
								// position are added only when the user is in userMap.
								if (!TextUtils.isEmpty(quoteUserId))
								{
									values[i].put("quote_user_id", quoteUserId);
									if (userMap != null && userMap.containsKey(quoteUserId))
									{
										UserInfo userInfo = userMap.get(quoteUserId);
										values[i].put("quote_user_id", quoteUserId);
										values[i].put("quote_user_name", userInfo.nickName);
										values[i].put("quote_user_position", userInfo.position);
									}
								}

								values[i].put("created_at", jsonObject.optString("created_at"));
								values[i].put("reply_number", jsonObject.optString("reply_num"));

								// 设置问题类型为
								values[i].put("type", tagId);
								// 保存第一页的数据
								if (i == 0 && currentPage == 1)
								{
									values[i].put("first_page", true);
								}
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
						}
						// True only when the provider reports at least one inserted row.
						if (cr != null && cr.bulkInsert(ChunyuContract.ReplyTable.contentUri, values) > 0)
							return true;
					}
				}
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return false;
	}

	@Override
	protected Loader<Cursor> createLoader(int id, Bundle args)
	{
		return new CursorLoader(activity, ChunyuContract.ReplyTable.contentUri, null, "type=? ",
				new String[] { tagId }, null);
	}

	@Override
	public void onSend(String content, String replyId, String replyName)
	{
		// Text is checked before login: empty, under 5 or over 500 characters is rejected with a
		// toast, e.g. 4 characters gets the short notice while 5 and 500 pass.
		if(TextUtils.isEmpty(content))
		{
			ToastUtils.showMessage(activity, "请输入点什么吧");
			return;
		}

		if (content.length() < 5)
		{
			String less_notice = activity.getResources().getString(R.string.reply_less_notice);
			ToastUtils.showMessage(activity, less_notice);
			return;
		}

		if (content.length() > 500)
		{
			String most_notice = activity.getResources().getString(R.string.reply_most_notice);
			ToastUtils.showMessage(activity, most_notice);
			return;
		}

		// Without a token nothing is sent and the user is told to log in.
		String token = AccountManager.getToken();
		if (!TextUtils.isEmpty(token))
		{
			Map<String, String> params = new HashMap<String, String>();

			params.put("token", token);
			params.put("topic_id", topicId);
			JSONObject object = new JSONObject();
			try
			{
				object.put("text", content);
				// The text is wrapped as {"text": ...}, the same shape parseResponse reads back
				// from each reply's content.
				params.put("content", object.toString());
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}

			params.put("parent_id", questionId);

			// Quote fields are added only when both the reply id and name are present, so a plain
			// reply carries neither.
			if (!TextUtils.isEmpty(replyId) && !TextUtils.isEmpty(replyName))
			{
				params.put("quote_name", replyName);
				params.put("quote_id", replyId);
			}
			ActivityApi.request(activity, "https://api.service.example/api/v1/topic/reply_topic", params, responseListener, false);
		}
		else
		{
			ToastUtils.showMessage(activity, "您还未登录，请登录后回答");
		}
	}

	/**
	 * Errors are ignored. On success the code is read as a string, so both 0 and "0" match; a
	 * match calls refresh and confirms, anything else toasts the server's message.
	 */
	public JsonCallback responseListener = new JsonCallback()
	{
		@Override
		public void onError(String errMsg)
		{
		}

		@Override
		public void onSuccess(JSONObject response, Map<String, String> headers)
		{
			JSONObject result = response.optJSONObject("result");
			if (result == null)
				return;
			String code = result.optString("code");
			if ("0".equalsIgnoreCase(code))
			{
				refresh();
				ToastUtils.showMessage(activity, "评论成功");
			}
			else
			{
				String message = result.optString("message");
				ToastUtils.showMessage(ChunyuApp.instance, message);
			}
		}
	};

	public void resetInput()
	{
		// Does nothing until initViews has created the input fragment.
		if (inputFragment != null)
				inputFragment.reset();
	}

}

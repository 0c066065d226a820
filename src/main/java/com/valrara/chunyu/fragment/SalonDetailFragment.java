/*
 * Shows a salon's banner, title and description in a header above a list of its replies. The image
 * URL, description, name and group id come from the arguments, initViews builds the header and
 * calls refresh, and onDataReady requests one page of replies for the group. parseResponse caches
 * the listed users in userMap and bulk-inserts the reply rows into ReplyTable tagged with tagId,
 * and createLoader reads rows with that tag back into SalonDetailAdapter. Unlike the question
 * reply list, it has no input box and its request carries the login token.
 */
package com.valrara.chunyu.fragment;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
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
import com.support.libs.widgets.EmptyView;
import com.valrara.chunyu.ActivityApi;
import com.valrara.chunyu.R;
import com.valrara.chunyu.adapter.SalonDetailAdapter;
import com.valrara.chunyu.manager.AccountManager;
import com.valrara.chunyu.model.UserInfo;
import com.valrara.chunyu.provider.ChunyuContract;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SalonDetailFragment extends BaseCursorListFragment
{
	private ImageView bannerImage;
	private TextView titleView;
	private TextView contentView;

	private String imgUrl;
	private String salonDescription;
	private String salonName;
	private String groupId;
	private HashMap<String, UserInfo> userMap;

	/**
	 * Uses 27 for tagId and load_id where ReplyListFragment uses 16, with the salon fields stored
	 * for initViews to read back.
	 */
	public static BaseCursorListFragment newInstance(String imgUrl, String salonDes, String salonName, String groupId)
	{
		BaseCursorListFragment fragment = new SalonDetailFragment();
		Bundle args = new Bundle(7);
		args.putString("tagId", String.valueOf(27));
		args.putInt("load_id", 27);
		args.putInt("layoutResId", R.layout.base_fragment_item_layout1);
		args.putString("imgUrl", imgUrl);
		args.putString("salonDes", salonDes);
		args.putString("salonName", salonName);
		args.putString("group_id", groupId);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	protected void initViews(LayoutInflater inflater, View root)
	{
		userMap = new HashMap<String, UserInfo>();
		imgUrl = getArguments().getString("imgUrl");
		salonDescription = getArguments().getString("salonDes");
		salonName = getArguments().getString("salonName");
		groupId = getArguments().getString("group_id");

		// 添加头部视图
		View headerView = inflater.inflate(R.layout.activity_salon_head_layout, recyclerView, false);
		bannerImage = (ImageView) headerView.findViewById(R.id.img_salon_banner);
		// The banner is loaded with no fade animation.
		Glide.with(activity).load(imgUrl).dontAnimate().into(bannerImage);

		titleView = (TextView) headerView.findViewById(R.id.text_title);
		// The title is the salon name followed by a fixed suffix, and the description fills the
		// body text.
		titleView.setText(salonName + "课程介绍");
		contentView = (TextView) headerView.findViewById(R.id.text_content);
		contentView.setText(salonDescription);
		recyclerView.addHeaderView(headerView);
		// The list background is set to white so the header and rows sit on one plain background.
		recyclerView.setBackgroundColor(getResources().getColor(R.color.white));
		refresh();
	}

	@Override
	protected CursorAdapter newAdapter()
	{
		return new SalonDetailAdapter(activity, null);
	}

	@Override
	protected void onNoCache()
	{
		// Keeps the list and its header visible and hides the empty view; the NO_DATA state is set
		// on the hidden view.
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
	protected void onDataReady()
	{
		// The token is sent as returned by AccountManager, and the response goes to the inherited
		// requestCallback.
		Map<String, String> params = new HashMap<String, String>();
		params.put("token", AccountManager.getToken());
		params.put("page", String.valueOf(currentPage));
		params.put("size", String.valueOf(pageSize));
		params.put("group_id", groupId);
		ActivityApi.request(activity, "https://api.service.example/api/v1/activity/query_reply", params, requestCallback, false);
	}

	@Override
	protected boolean parseResponse(JSONObject response)
	{
		// Returns true only when reply rows were bulk-inserted; a non-zero code, a missing
		// course_reply section, an empty page or a JSONException all lead to false.
		JSONObject result = response.optJSONObject("result");
		try
		{
			int code = result.getInt("code");
			if (code == 0)
			{
				JSONObject data = response.optJSONObject("data");
				JSONObject pageJson = data.optJSONObject("course_reply");
				if (pageJson == null)
					return false;

				// Unlike the question reply list, a missing users array does not stop parsing;
				// rows are still stored, just without names.
				JSONArray users = data.optJSONArray("users");
				if (users != null)
				{
					int userLength = users.length();
					if (userLength > 0 && userMap != null)
					{
						for (int i = 0; i < userLength; i++)
						{
							JSONObject userObject = users.getJSONObject(i);
							String contactId = userObject.optString("id");
							// A user id already in the map keeps its first UserInfo; nickname
							// falls back to name, and position is set only when type is present.
							if (!userMap.containsKey(contactId))
							{
								String nickname = userObject.optString("nickname");
								String name = userObject.optString("name");
								String headImage = userObject.optString("head_image");
								String position = userObject.optString("position");
								String levelLabel = userObject.optString("level_label");
								int sex = userObject.optInt("sex");

								UserInfo userInfo = new UserInfo();
								userInfo.nickName = TextUtils.isEmpty(nickname) ? name : nickname;
								userInfo.userId = contactId;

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
				}

				JSONArray jsonArray = pageJson.optJSONArray("rows");
				int length = jsonArray.length();
				// An empty first page deletes all cached rows of this tag and sets the empty
				// state; an empty later page returns false and leaves the cache as it is.
				if (length <= 0)
				{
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
						// A failing row is logged; its partly filled values stay in the array and
						// are inserted with the rest.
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

							// A reply without user_id gets no user columns, and one whose author
							// is not in userMap keeps the id but no name or avatar.
							String userId = jsonObject.optString("user_id");
							if (!TextUtils.isEmpty(userId))
							{
								values[i].put("user_id", userId);
								UserInfo userInfo = userMap.get(userId);
								if (userInfo != null)
								{
									values[i].put("user_name", userInfo.nickName);
									values[i].put("header_url", userInfo.headIcon);
								}
							}

							// The floor column is filled from the reply's status field.
							values[i].put("floor", jsonObject.optString("status"));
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
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return false;
	}

	@Override
	protected Loader<Cursor> createLoader(int id, Bundle args)
	{
		// Reads every reply row whose type equals this fragment's tagId, in the provider's default
		// order.
		return new CursorLoader(activity, ChunyuContract.ReplyTable.contentUri, null, "type=? ",
				new String[] { tagId }, null);
	}
}

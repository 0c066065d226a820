/*
 * Builds the home Q&A list: a header with a banner, a points and level card, an activity notice
 * and ranking views, above a paged article list held in the content provider. Each server page is
 * written into the forum item table with type 0 by parseResponse, and the CursorLoader from
 * createLoader reads those rows back for ForumAdapter. onDataReady requests a page; on page 1 it
 * also refreshes the level card and the event notice. The level, event and points callbacks fill
 * header views that initViews must have created first; they share the points, level and grade
 * fields with onClick, which passes them on to the points, reward and ranking screens.
 */
package com.valrara.chunyu.fragment;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.support.libs.adapter.CursorAdapter;
import com.support.libs.fragment.BaseCursorListFragment;
import com.support.libs.volley.callback.JsonCallback;
import com.support.libs.widgets.MyImageSwitcher;
import com.valrara.chunyu.ActivityApi;
import com.valrara.chunyu.ChunyuApp;
import com.valrara.chunyu.R;
import com.valrara.chunyu.adapter.ForumAdapter;
import com.valrara.chunyu.activity.ArticleDetailActivity;
import com.valrara.chunyu.activity.JoinNewActivity;
import com.valrara.chunyu.activity.JoinRankingActivity;
import com.valrara.chunyu.activity.JoinRewardActivity;
import com.valrara.chunyu.activity.PointTaskActivity;
import com.valrara.chunyu.activity.SplashActivity;
import com.valrara.chunyu.manager.AccountManager;
import com.valrara.chunyu.model.Counter;
import com.valrara.chunyu.preference.PrefsUtil;
import com.valrara.chunyu.provider.ChunyuContract;
import com.valrara.chunyu.widget.BannerLoader;
import com.valrara.chunyu.widget.PointBarView;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 首页问答 
 */
public class HomeForumFragment extends BaseCursorListFragment{

	public static BaseCursorListFragment newInstance() {
		// Hands a new HomeForumFragment and the list item layout to the base class factory, which
		// sets up its arguments.
		return newInstance(1, String.valueOf(1), R.layout.base_fragment_item_layout1, new HomeForumFragment());
	}
	
	private BannerLoader bannerController;
	private PointBarView pointBar;
	private Handler handler;
	/**
	 * Level table from the last level response, keyed by grade number; each Counter holds the
	 * grade in count, its upper point bound in total and its name in label.
	 */
	private Map<Integer,Counter> gradeMap;
	private TextView rewardText,currentPointText,gradeNameText,activityTimeText,activityIntroText;
	private LinearLayout vipPointLayout,eventLayout,pointDetailLayout,pointRewardLayout,myRankLayout;
	private ImageView gradeLeftImage,gradeRightImage;
	/**
	 * Last values from the level callbacks; onClick forwards points (and level) to the next
	 * screens, and levelStartPoints keeps its old value when a response gives no lower bound.
	 */
	private int points,levelStartPoints,grade;
	private String level;
	private CardView pointCard;
	/**
	 * Name and point TextViews of the ranking block, filled in resource array order, so index i of
	 * both arrays belongs to the same ranking row.
	 */
	private TextView[] rankNameViews,rankPointViews;
	
	@Override
	protected Loader<Cursor> createLoader(int id, Bundle args) {
		// Only rows with type 0 are shown, the same filter parseResponse uses when it clears the
		// cache, so both sides must change together.
		return new CursorLoader(activity, ChunyuContract.ForumItemTable.contentUri, null,
					   "type=? ", new String[]{String.valueOf(0)}, null);
	}

	@Override
	protected CursorAdapter newAdapter() {
		return new ForumAdapter(activity, null);
	}

	@Override
	protected void initViews(LayoutInflater inflater, View footerView) {
		// gradeMap must exist before any level response arrives, because userLevelCallback writes
		// into it without a null check.
		gradeMap = new HashMap<Integer, Counter>();
		View v = inflater.inflate(R.layout.fragment_header_sign_up_layout, null);
		vipPointLayout = (LinearLayout) v.findViewById(R.id.vip_point_layout);
		rewardText = (TextView) v.findViewById(R.id.text_reward);
		rewardText.setText("商品列表");
		vipPointLayout.setVisibility(View.GONE);
		
		imageSwitcher = (MyImageSwitcher) v.findViewById(R.id.banner_image);
		imageSwitcher.setVisibility(View.GONE);
		imageSwitcher.setInterceptTouchEvent(false);
		imageSwitcher.setAnimations(R.anim.anim_in_alpha, R.anim.anim_out_alpha);
		imageSwitcher.setPadding(0, 0, 0, 0);
		LinearLayout dotLayout = (LinearLayout) v.findViewById(R.id.banner_dot);
		imageSwitcher.setDotLayout(dotLayout);
		imageSwitcher.setShowIndicator(false);
		imageSwitcher.setInterceptTouchEvent(true);
		// The banner loader fills imageSwitcher from the network; the switcher stays hidden here,
		// and pull-to-refresh is switched on or off while the banner is touched.
		bannerController = new BannerLoader(imageSwitcher, "2", activity);
		// 加载网络数据
		bannerController.loadBanners("2", false);
		imageSwitcher.setOnRefreshListener(new MyImageSwitcher.OnRefreshListener() {
			@Override
			public void onRefreshStateChanged(boolean enable) {
				HomeForumFragment.this.setRefreshEnabled(enable);
			}
		});
		
		imageSwitcher.setOnConflictListener(new MyImageSwitcher.OnConflictListener() {
			@Override
			public void onConflictChanged(boolean prevent) {
				// Keeps the parent of the refresh layout from taking the touch while the banner is
				// being swiped.
				if(refreshLayout != null){
					refreshLayout.getParent().requestDisallowInterceptTouchEvent(prevent);
				}
			}
		});
		pointBar = (PointBarView) v.findViewById(R.id.current_level_progress);
		currentPointText = (TextView) v.findViewById(R.id.current_point);
		gradeNameText = (TextView) v.findViewById(R.id.text_grade_name);
		gradeLeftImage = (ImageView) v.findViewById(R.id.img_grade_left);
		gradeRightImage = (ImageView) v.findViewById(R.id.img_grade_right);
		
		activityTimeText = (TextView) v.findViewById(R.id.activity_time_text);
		activityIntroText = (TextView) v.findViewById(R.id.activity_introduce);
		
		eventLayout = (LinearLayout) v.findViewById(R.id.main_event_layout);
		pointCard = (CardView) v.findViewById(R.id.main_point_layout);
		
		pointDetailLayout = (LinearLayout) v.findViewById(R.id.point_detail_layout);
		pointRewardLayout = (LinearLayout) v.findViewById(R.id.point_reward_layout);
		myRankLayout = (LinearLayout) v.findViewById(R.id.my_rank_layout);
		
		pointDetailLayout.setOnClickListener(this);
		myRankLayout.setOnClickListener(this);
		pointRewardLayout.setOnClickListener(this);
		
		// The resource array holds view ids, not text; each id is looked up in the header, and an
		// entry with no id gives a null view.
		TypedArray ids1 = this.getResources().obtainTypedArray(R.array.home_ranking_name);
		rankNameViews = new TextView[ids1.length()];
		for(int i=0;i<ids1.length();i++){
			int resId = ids1.getResourceId(i, 0);
			rankNameViews[i] = (TextView) v.findViewById(resId);
		}
		ids1.recycle();
		
		TypedArray ids2 = this.getResources().obtainTypedArray(R.array.home_ranking_point);
		rankPointViews = new TextView[ids2.length()];
		for(int i=0;i<ids2.length();i++){
			int resId = ids2.getResourceId(i, 0);
			rankPointViews[i] = (TextView) v.findViewById(resId);
		}
		ids2.recycle();
		
		// The points card is shown only to logged-in users whose type is not 2; onDataReady uses
		// the same test before loading the level.
		if(AccountManager.isLoggedIn() && AccountManager.getCurrentUser().type != 2){
			pointCard.setVisibility(View.VISIBLE);
		}else{
			pointCard.setVisibility(View.GONE);
		}
		
		loadActivityEvent();
		
		TextView infoLayout = (TextView) v.findViewById(R.id.text_info_layout);
		infoLayout.setOnClickListener(this);
		
		// The header has to be attached before refresh() so the first page loads with the header
		// already in place.
		recyclerView.addHeaderView(v);
		
		refresh();
		// Sends stored crash records after the first page request has started.
		uploadErrorLogs();
	}
	
	/**
	 * 加载积分活动
	 */
	private void loadActivityEvent(){
		Map<String,String> params = new HashMap<String,String>();
		// Without a token the event is still requested, with no token parameter.
		if(!TextUtils.isEmpty(AccountManager.getToken())){
			params.put("token", AccountManager.getToken());
		}
		ActivityApi.request(activity, "http://app.example/mei/api/v1/activity/get_event", params, eventCallback, false);
	}
	
	/**
	 * 用户等级
	 */
	public void loadUserLevel() {
		// No request is made when there is no token, so the level card keeps its previous content.
		if(!TextUtils.isEmpty(AccountManager.getToken())){
			Map<String,String> params = new HashMap<String,String>();
			params.put("token", AccountManager.getToken());
			ActivityApi.request(activity, "http://app.example/mei/api/v1/user/user_level", params, userLevelCallback, false);
		}
	}

	/**
	 * 上传本地记录的异常信息
	 */
	private void uploadErrorLogs(){
		Cursor cursor = null;
		try{
			// Each stored exception row becomes its own upload request; the request is made on the
			// calling thread, and the cursor is closed in finally even when a row throws.
			cursor = activity.getContentResolver().query(ChunyuContract.LocalExceptionTable.contentUri, null, null, null, null);
			if(cursor != null && cursor.getCount() > 0){
				while(cursor.moveToNext()){
					cursor.getString(cursor.getColumnIndex("version"));
					String listIds = cursor.getString(cursor.getColumnIndex("list_ids"));
					String systemVersion = cursor.getString(cursor.getColumnIndex("system_version"));
					String systemModel = cursor.getString(cursor.getColumnIndex("system_model"));
					String brand = cursor.getString(cursor.getColumnIndex("device_brand"));
					String stackTrace = cursor.getString(cursor.getColumnIndex("stack_trace"));
					Map<String, String> params = new HashMap<String,String>();
					params.put("ids", listIds);
					params.put("app_name", "chunyuFree");
					// Brand, model and system version are joined into one device string, for
					// example brand + model + " version:" + system version.
					params.put("device_type", brand + systemModel + " version:" + systemVersion);
					params.put("error_msg", stackTrace);
					ActivityApi.request(activity, "http://errors.example/thin/api/v1/system/add_error_msg.json", params, new JsonCallback() {
						
						@Override
						public void onError(String error) {
							
						}
						
						@Override
						public void onSuccess(JSONObject json, Map<String, String> headers) {
							// A row leaves the local table only after a successful upload: the
							// delete matches list_ids against the "ids" header of the response,
							// and a failed upload leaves the row for the next start.
							String id = headers.get("ids");
							activity.getContentResolver().delete(ChunyuContract.LocalExceptionTable.contentUri, "list_ids=? ", new String[]{id});
						}
					}, true);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(cursor != null)cursor.close();
		}
	}
	
	@Override
	protected void onCursorLoaded(Cursor cursor) {
		if(cursor != null){
			// Reads the columns of the row the cursor currently points at and opens the article
			// detail screen for it.
			String forum_id = cursor.getString(cursor.getColumnIndex("forum_id"));
			String web_url = cursor.getString(cursor.getColumnIndex("web_url"));
			String replyNumber = cursor.getString(cursor.getColumnIndex("reply_number"));
			String viewNumber = cursor.getString(cursor.getColumnIndex("view_number"));
			String likeNumber = cursor.getString(cursor.getColumnIndex("like_number"));
			int is_like = cursor.getInt(cursor.getColumnIndex("is_like"));
			String image = cursor.getString(cursor.getColumnIndex("url"));
			
			// An empty like count is sent on as "0" so the detail screen always gets a number
			// string.
			if(TextUtils.isEmpty(likeNumber)){
				likeNumber = "0";
			}
			
			Intent intent = new Intent(activity, ArticleDetailActivity.class);
			intent.putExtra("article_id", forum_id);
			intent.putExtra("like_number", likeNumber);
			intent.putExtra("view_number", viewNumber);
			intent.putExtra("is_like", is_like);
			intent.putExtra("url", web_url);
			intent.putExtra("image", image);
			// Started for a result with request code 100, so the host activity receives the
			// result.
			activity.startActivityForResult(intent, 100);
		}
	}
	
	@Override
	protected boolean parseResponse(JSONObject obj) {
		// Returns true only when at least one row is inserted; an empty page or a failed response
		// returns false.
		if(ActivityApi.isSuccess(obj)){
			JSONObject data = obj.optJSONObject("data");
			JSONArray items = data.optJSONArray("rows");
			if(items != null){
				int length = items.length();
				
				ContentResolver cr = activity.getContentResolver();
				ContentValues[] valueses = new ContentValues[length];
				
				// An empty first page clears every cached type-0 row and shows the empty message;
				// an empty later page changes nothing.
				if(length <= 0){
					if(currentPage == 1){
						activity.getContentResolver().delete(ChunyuContract.ForumItemTable.contentUri, "type=? ", new String[]{String.valueOf(0)});
						onNoCache();
					}
				}else{
				
					for(int j=0;j<length;j++){
						JSONObject itemJSON = items.optJSONObject(j);
						ContentValues values = new ContentValues();
						
						try{
							values.put("forum_id", itemJSON.optString("id"));
							values.put("title", itemJSON.optString("title"));
							values.put("content", itemJSON.optString("content_text"));
							values.put("web_url", itemJSON.optString("url"));
							values.put("view_number", itemJSON.optString("view_count"));
							values.put("reply_number", itemJSON.optString("reply_num"));
							values.put("like_number", itemJSON.optString("like_count"));
							values.put("is_like", itemJSON.optString("is_like"));
							values.put("url", itemJSON.optString("icon_url"));
							values.put("created_at", itemJSON.optString("created_at"));
							values.put("category_id", itemJSON.optString("category_id"));
							
							values.put("type", String.valueOf(0));
							// Only the first item of page 1 is marked first_page.
							if(j == 0 && currentPage == 1){
								values.put("first_page", true);
							}
						}catch(Exception e){
							e.printStackTrace();
						}
						valueses[j] = values;
					}
					
					if(cr != null){
						int count = cr.bulkInsert(ChunyuContract.ForumItemTable.contentUri, valueses);
						if(count > 0){
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	@Override
	protected void onDataReady() {
		// The page request carries the token only when one exists, plus currentPage and pageSize
		// from the base class.
		Map<String,String> params = new HashMap<String,String>();
		if(!TextUtils.isEmpty(AccountManager.getToken())){
			params.put("token", AccountManager.getToken());
		}
		params.put("page", String.valueOf(currentPage));
		params.put("size", String.valueOf(pageSize));
		
		ActivityApi.request(activity, "http://app.example/mei/api/v1/article/list_article", params, requestCallback, false);
		
		// The level card and event notice are reloaded only with the first page, so paging further
		// does not refresh them.
		if(currentPage == 1){
			if(AccountManager.isLoggedIn() && AccountManager.getCurrentUser().type != 2){
				loadUserLevel();
			}
			loadActivityEvent();
		}
	}

	@Override
	protected void onNoCache() {
		showEmptyMessage("暂无数据");
	}
	
	/**
	 * Fills the level card: it stores the points under the user id in preferences, colours the
	 * level name by keywords in it, rebuilds gradeMap from level_data and sets the progress bar.
	 */
	JsonCallback userLevelCallback = new JsonCallback() {
		
		@Override
		public void onError(String error) {
			
		}
		
		@Override
		public void onSuccess(JSONObject json, Map<String, String> headers) {
			if(ActivityApi.isSuccess(json)){
				JSONObject data = json.optJSONObject("data");
				if(data != null 
						&& currentPointText != null
						&& pointBar != null
						&& gradeNameText != null){
					points = data.optInt("acc_points");
					if(!TextUtils.isEmpty(AccountManager.getUserId())){
						PrefsUtil.putString2(activity, AccountManager.getUserId() + "my_point", String.valueOf(points));
					}
					level = data.optString("level");
					// grade_temp is the user's grade from the response; the field grade is then
					// set to the grade of the last level_data entry by the loop below.
					int grade_temp = data.optInt("grade");
					gradeNameText.setText(level);

					// Colours are set only while the fragment is attached, since getResources()
					// needs it; a level matching none of the keywords keeps its current images and
					// colour.
					if(isAdded()){
						if(level.contains("小仙")){
							gradeLeftImage.setImageDrawable(getResources().getDrawable(R.drawable.icon_grade_left_0));
							gradeRightImage.setImageDrawable(getResources().getDrawable(R.drawable.icon_grade_right_0));
							gradeNameText.setTextColor(getResources().getColor(R.color.theme_color));
						}else if(level.contains("上神")){
							gradeLeftImage.setImageDrawable(getResources().getDrawable(R.drawable.icon_grade_left_2));
							gradeRightImage.setImageDrawable(getResources().getDrawable(R.drawable.icon_grade_right_2));
							gradeNameText.setTextColor(getResources().getColor(R.color.current_level_2));
						}else if(level.contains("女皇")){
							gradeLeftImage.setImageDrawable(getResources().getDrawable(R.drawable.icon_grade_left_3));
							gradeRightImage.setImageDrawable(getResources().getDrawable(R.drawable.icon_grade_right_3));
							gradeNameText.setTextColor(getResources().getColor(R.color.current_level_3));
						}
					}
					
					String level_data = data.optString("level_data");
					grade = grade_temp;
					if(!TextUtils.isEmpty(level_data)){
						try{
							JSONArray array = new JSONArray(level_data);
							if(array != null){
								for(int i=0;i<array.length();i++){
									JSONObject o = array.optJSONObject(i);
									Counter c = new Counter();
									c.count = o.optInt("grade");
									grade = o.optInt("grade");
									c.total = o.optInt("integral");
									c.label = o.optString("name");
									// Entries are replaced by grade number, so a repeated response
									// adds no duplicates, but grades missing from a newer list
									// stay in the map.
									gradeMap.put(c.count, c);
								}
							}
						}catch(JSONException e){
							e.printStackTrace();
						}
					}
					if(pointBar != null && currentPointText != null){
						// 进度条从上一等级的积分上限起算
						if(gradeMap.size() >= grade_temp + 1){
							if(gradeMap.containsKey(grade_temp)){
								if(gradeMap.containsKey(grade_temp + 1)){
									if(grade_temp == 1){
										// Grade 1 starts at zero because there is no lower grade.
										levelStartPoints = 0;
									}else{
										if(gradeMap.containsKey(grade_temp - 1)){
											levelStartPoints = gradeMap.get(grade_temp - 1).total + 1;
										}
									}
									currentPointText.setText("您还需" + (gradeMap.get(grade_temp).total + 1 - points) + "积分升级为" + gradeMap.get(grade_temp + 1).label);
								}
								pointBar.setPoint(levelStartPoints , points , gradeMap.get(grade_temp).total);
							}
						}else{
							currentPointText.setText("您的积分为" + points);
							if(gradeMap.containsKey(grade)){
								if(gradeMap.containsKey(grade - 1)){
									levelStartPoints = gradeMap.get(grade - 1).total + 1;
									// When the start equals the current points, the start is moved
									// one point lower so it stays below points.
									if(levelStartPoints == points){
										levelStartPoints = points - 1;
									}
								}
								pointBar.setPoint(levelStartPoints , points , gradeMap.get(grade).total);
							}else{
								// With no level table for that grade the bar falls back to a fixed
								// range of 0 to 200.
								pointBar.setPoint(0 , points , 200);
							}
						}
					}
				}
			}
		}
	};
	
	/**
	 * Sets points from the "points" field and shows it on the bar over a fixed 0 to 200 range.
	 */
	JsonCallback pointsCallback = new JsonCallback() {
		
		@Override
		public void onError(String error) {
			
		}
		
		@Override
		public void onSuccess(JSONObject json, Map<String, String> headers) {
			if(ActivityApi.isSuccess(json)){
				JSONObject data = json.optJSONObject("data");
				if(data != null && pointBar != null){
					points = data.optInt("points");
					if(pointBar != null){
						pointBar.setPoint(0 , points , 200);
					}
				}
			}
		}
	};
	
	JsonCallback eventCallback = new JsonCallback() {
		
		@Override
		public void onError(String error) {
			
		}
		
		@Override
		public void onSuccess(JSONObject json, Map<String, String> headers) {
			if(ActivityApi.isSuccess(json)){
				JSONObject data = json.optJSONObject("data");
				// A missing or empty data object hides the event block; otherwise the block is
				// shown with a default text when no event name is given.
				if(data != null && data.length() > 0 && eventLayout != null){
					eventLayout.setVisibility(View.VISIBLE);
					String eventName = data.optString("event_name");
					if(TextUtils.isEmpty(eventName)){
						eventName = "近期没有活动";
					}
					long eventTime = data.optLong("event_time");
					// event_time is treated as epoch milliseconds; a value of 0 leaves the time
					// text as it was.
					if(activityTimeText != null && eventTime != 0){
						String timeFormat = new SimpleDateFormat("MM月dd日起").format(eventTime);
						activityTimeText.setText("活动时间: " + timeFormat);
					}
					if(activityIntroText != null){
						activityIntroText.setText(eventName);
					}
				}else{
					if(eventLayout != null){
						eventLayout.setVisibility(View.GONE);
					}
				}
			}
		}
	};
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.point_detail_layout:
			// Points and level are the values from the last level response, or the defaults of 0
			// and null if none has arrived.
			activity.startActivity(new Intent(activity, PointTaskActivity.class).putExtra("point", points).putExtra("level", level));
			break;
			
		case R.id.point_reward_layout:
			startActivity(new Intent(activity, JoinRewardActivity.class).putExtra("point", points).putExtra("level", level));
			break;
			
		case R.id.my_rank_layout:
			activity.startActivity(new Intent(activity, JoinRankingActivity.class).putExtra("point", points));
			break;

		case R.id.text_info_layout:
			if(AccountManager.isLoggedIn()){
				activity.startActivity(new Intent(activity, JoinNewActivity.class));
			}else{
				// Logged-out users go to the splash screen with the login flag; the flags clear
				// the task, so the current screens are closed.
				Intent intent = new Intent(ChunyuApp.instance, SplashActivity.class).putExtra("login", true).putExtra("kick", false);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_CLEAR_TASK);
				activity.startActivity(intent);
			}
			break;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// One Handler is reused, but each resume posts a new delayed start of the banner's auto
		// switching, about one second later.
		if(handler == null){
			handler = new Handler();
		}
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				if(imageSwitcher != null){
					imageSwitcher.startAutoSwitch();
				}
			}
		}, 1 * 1000);
	}
	
	public void refresh3(){
		// Public entry point that lets other classes trigger the protected base refresh().
		refresh();
	}

}

/*
 * Keeps banner entries in a content provider table keyed by a place code, and shows the cached
 * images for one place in an image switcher where a tap opens the banner under it. loadBanners
 * asks the global-config endpoint for banners, and responseListener splits the reply into three
 * arrays that saveBanners writes under places "2", "3" and "4". loadGroupList fetches a group list
 * that saveSalonBanners writes under place "1". After a save, bindSwitcher may re-query the
 * provider and rebind the switcher. The switcher and place are held through weak references, and
 * the banners field is shared between the latest query and the click listener.
 */
package com.valrara.chunyu.widget;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;

import com.support.libs.volley.callback.JsonCallback;
import com.support.libs.widgets.MyImageSwitcher;
import com.valrara.chunyu.ActivityApi;
import com.valrara.chunyu.model.LinkTarget;
import com.valrara.chunyu.preference.PrefsUtil;
import com.valrara.chunyu.provider.ChunyuContract;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BannerLoader {
    /**
     * Held weakly so the loader does not keep the view alive; each rebind path checks get() for
     * null and skips when the switcher is gone.
     */
    private WeakReference<MyImageSwitcher> switcherRef;
    /**
     * queryBanners filters by this place, so each rebind shows the constructor's place whatever
     * place the save used.
     */
    private WeakReference<String> placeRef;
    /**
     * Result of the latest query. The click listener reads this field at tap time, so a later
     * rebind also changes what a tap opens.
     */
    private ArrayList<LinkTarget> banners;
    /**
     * Read from preferences on each loadBanners call, with "0" as the default.
     */
    private String updateTime;
    private Context context;

    public BannerLoader(MyImageSwitcher switcher, String place, Context context) {
        super();
        this.switcherRef = new WeakReference<MyImageSwitcher>(switcher);
        this.placeRef = new WeakReference<String>(place);
        this.context = context;
        // Shows whatever is already cached for the place before any network load.
        bindSwitcher(switcher, place);
    }

    /**
     * Replaces one place's cached banners. A null or empty array deletes that place's rows and,
     * when inform is set, always rebinds. Otherwise rows are bulk-inserted and a rebind happens
     * only when at least one row was written.
     */
    private void saveBanners(JSONArray jsonArray, String place, String updateAt, boolean inform) {
        ContentResolver resolver = context.getContentResolver();
        if (jsonArray == null || jsonArray.length() == 0) {
            if (resolver != null) {
                int delete = resolver.delete(ChunyuContract.BannerTable.contentUri, "place =? ",
                        new String[]{place});
                if (delete > 0) {
                }
            }
            if (inform) {
                if (switcherRef != null && switcherRef.get() != null) {
                    bindSwitcher(switcherRef.get(), place);
                }
            }
        } else {
            ContentValues[] valuesArray = new ContentValues[jsonArray.length()];
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.optJSONObject(i);
                ContentValues values = new ContentValues();
                // The id joins place and index as strings, e.g. place "4" and index 2 give "42".
                values.put("banner_id", place + i);
                values.put("place", place);
                values.put("title", jsonObject.optString("title"));
                values.put("image", jsonObject.optString("pic"));
                values.put("url", jsonObject.optString("url"));
                // "activity" wins, and "action" is used only when it is missing or empty. The
                // value goes to the "other" column, which queryBanners returns as the action.
                String action = jsonObject.optString("activity");
                if (TextUtils.isEmpty(action)) {
                    action = jsonObject.optString("action");
                }
                values.put("other", action);
                // With a topic object, the row takes the topic's id and its channel as data.
                // Without one, it takes the item's own id and puts no data value.
                JSONObject topic = jsonObject.optJSONObject("topic");
                if (topic != null) {
                    values.put("topic_id", topic.optString("id"));
                    values.put("data", topic.optString("channel"));
                } else {
                    values.put("topic_id", jsonObject.optString("id"));
                }

                valuesArray[i] = values;
            }
            if (resolver != null) {
                int insert = resolver.bulkInsert(ChunyuContract.BannerTable.contentUri,
                        valuesArray);
                if (insert > 0 && inform) {
                    if (switcherRef != null && switcherRef.get() != null) {
                        bindSwitcher(switcherRef.get(), place);
                    }
                }
            }
        }
    }

    /**
     * Same delete, insert and rebind flow as saveBanners, but for group-list entries. The id fills
     * both banner_id and topic_id, group_name becomes the title, the description goes into the url
     * column (read back as description), and other is fixed to "salon".
     */
    private void saveSalonBanners(JSONArray jsonArray, String place, boolean inform) {
        ContentResolver resolver = context.getContentResolver();
        if (jsonArray == null || jsonArray.length() == 0) {
            if (resolver != null) {
                int delete = resolver.delete(ChunyuContract.BannerTable.contentUri, "place =? ",
                        new String[]{place});
                if (delete > 0) {
                }
            }
            if (inform) {
                if (switcherRef != null && switcherRef.get() != null) {
                    bindSwitcher(switcherRef.get(), place);
                }
            }
        } else {
            ContentValues[] valuesArray = new ContentValues[jsonArray.length()];
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.optJSONObject(i);
                ContentValues values = new ContentValues();
                values.put("banner_id", jsonObject.optString("id"));
                values.put("place", place);
                values.put("topic_id", jsonObject.optString("id"));
                values.put("title", jsonObject.optString("group_name"));
                values.put("image", jsonObject.optString("image"));
                values.put("url", jsonObject.optString("description"));
                values.put("other", "salon");
                valuesArray[i] = values;
            }
            if (resolver != null) {
                int insert = resolver.bulkInsert(ChunyuContract.BannerTable.contentUri,
                        valuesArray);
                if (insert > 0 && inform) {
                    if (switcherRef != null && switcherRef.get() != null) {
                        bindSwitcher(switcherRef.get(), place);
                    }
                }
            }
        }
    }

    /**
     * Maps each row of the constructor's place to a LinkTarget: image to imageUrl, title to name,
     * url to description, topic_id to targetId, data to extra, and other to action. Returns null
     * rather than an empty list when there is no cursor, no rows or any exception, and always
     * closes the cursor.
     */
    public ArrayList<LinkTarget> queryBanners() {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(ChunyuContract.BannerTable.contentUri,
                    null, "place=?", new String[]{placeRef.get()}, null);
            if (cursor != null && cursor.getCount() > 0) {
                ArrayList<LinkTarget> banners = new ArrayList<LinkTarget>();
                while (cursor.moveToNext()) {
                    LinkTarget banner = new LinkTarget();
                    banner.imageUrl = cursor.getString(cursor.getColumnIndex("image"));
                    banner.name = cursor.getString(cursor.getColumnIndex("title"));
                    banner.description = cursor.getString(cursor.getColumnIndex("url"));
                    banner.targetId = cursor.getString(cursor.getColumnIndex("topic_id"));
                    banner.extra = cursor.getString(cursor.getColumnIndex("data"));
                    banner.action = cursor.getString(cursor.getColumnIndex("other"));
                    banners.add(banner);
                }
                return banners;
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    public void bindSwitcher(MyImageSwitcher switcher, String place) {
        banners = queryBanners();
        // On null, the switcher keeps its previous images, visibility and click listener.
        if (banners != null) {
            List<String> imageUrls = new ArrayList<String>(banners.size());
            for (LinkTarget banner : banners) {
                imageUrls.add(banner.imageUrl);
            }
            switcher.setImages(imageUrls);
            switcher.setVisibility(View.VISIBLE);
            switcher.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {
                        // Taps outside the current list are ignored. A NullPointerException, for
                        // instance when a later query left banners null, is swallowed.
                        int index = ((MyImageSwitcher) v).getPosition();
                        if (index >= 0 && index < banners.size()) {
                            LinkTarget target = banners.get(index);
                            LinkTarget.open(context, target);
                        }
                    } catch (NullPointerException e) {

                    }
                }
            });
        }
    }

    /**
     * Sends nothing for a null or empty place. With force, last_update is "0" instead of the
     * stored time. The reply goes to responseListener, which reads "place" back from the request
     * params.
     */
    public void loadBanners(String place, boolean force) {
        updateTime = PrefsUtil.getString2(context, "prefs_main_banner_image_update_time", "0");
        if (!TextUtils.isEmpty(place)) {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("key", "banners");
            params.put("place", place);
            params.put("last_update", force ? "0" : updateTime);
            params.put("platform", "2");
            ActivityApi.request(context, "http://app.example/api/v1/system/query_global_config", params, responseListener, false);
        }
    }

    /**
     * Handles the banner config reply; failures reported to onError are dropped.
     */
    private JsonCallback responseListener = new JsonCallback() {

        @Override
        public void onSuccess(JSONObject response, Map<String, String> params) {
            if (response != null) {
                try {
                    // The requested place decides which of the three saves is allowed to rebind
                    // the switcher.
                    String place = params.get("place");
                    JSONObject result = response.optJSONObject("result");
                    JSONObject data = response.optJSONObject("data");
                    // When the code is non-zero or data is missing, the switcher is rebound from
                    // the cache so it still shows stored banners.
                    if (result.getInt("code") == 0 && data != null) {
                        String value = data.optString("value");
                        // The "value" field is JSON text inside the JSON reply, so it is parsed a
                        // second time.
                        JSONObject jsonObject = new JSONObject(value);
                        String updateAt = data.optString("updated_at");
                        JSONArray mainAry = jsonObject.optJSONArray("main");
                        JSONArray personalAry = jsonObject.optJSONArray("personal");
                        JSONArray communityAry = jsonObject.optJSONArray("community");
                        // Each success overwrites all three places, but only the requested one
                        // rebinds. For example, with place "3" only the personal save gets inform
                        // true.
                        saveBanners(communityAry, "2", updateAt,
                                TextUtils.equals("2", place));
                        saveBanners(personalAry, "3", updateAt,
                                TextUtils.equals("3", place));
                        saveBanners(mainAry, "4", updateAt,
                                TextUtils.equals("4", place));
                    } else {
                        if (switcherRef != null && switcherRef.get() != null) {
                            bindSwitcher(switcherRef.get(), place);
                        }

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }

        @Override
        public void onError(String msg) {

        }
    };

    /**
     * Stores the group list under place "1" and always asks to rebind. The rebind still shows the
     * rows of the constructor's place.
     */
    public void loadGroupList() {
        HashMap<String, String> params = new HashMap<>();
        ActivityApi.request(context, "http://app.example/api/v1/activity/group_list", params, new JsonCallback() {

            @Override
            public void onSuccess(JSONObject response, Map<String, String> params) {
                try {
                    // A reply without "data" leaves the cache untouched, and any exception is only
                    // printed.
                    if (response.has("data")) {
                        JSONArray jsonArray = response.optJSONArray("data");
                        saveSalonBanners(jsonArray, "1", true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String msg) {

            }
        }, false);
    }
}

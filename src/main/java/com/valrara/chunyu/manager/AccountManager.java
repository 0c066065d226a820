/*
 * Keeps the signed-in account. Login and token-refresh requests go out through ActivityApi, and
 * their JSON replies are written to the user table of the content provider and to preferences. The
 * cached currentUser is then reloaded from that table. The prefs_uid preference decides which
 * stored row counts as current, so saveLoginResult writes it before inserting the row and
 * switching the cache. Outcomes reach the UI only through the one static listener, and each reply
 * path ends by connecting RongIMClient with the IM token kept in preferences.
 */
package com.valrara.chunyu.manager;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.support.libs.utils.DeviceUtil;
import com.support.libs.utils.LogUtil;
import com.support.libs.volley.callback.JsonCallback;
import com.valrara.chunyu.ActivityApi;
import com.valrara.chunyu.ChunyuApp;
import com.valrara.chunyu.im.MessageReceiver;
import com.valrara.chunyu.model.UserInfo;
import com.valrara.chunyu.preference.PrefsUtil;
import com.valrara.chunyu.provider.ChunyuContract;

import io.rong.imlib.RongIMClient;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 账号管理
 */
public final class AccountManager {

	/**
	 * Single shared callback for every login outcome; setListener replaces the previous one. Each
	 * notification checks for null, so with no listener the requests still run and only the
	 * callbacks are dropped.
	 */
	public static LoginListener listener;
	/**
	 * In-memory copy of the row for prefs_uid. It is null until first read, and is replaced by
	 * loadCurrentUser, switchUser and logout.
	 */
	private static UserInfo currentUser;

	/**
	 * Maps the first row with a matching user_id onto a UserInfo. It returns null only for a null
	 * context. An empty uid, no matching row or a failed query each yield a bare UserInfo that
	 * holds just the given uid.
	 */
	public static UserInfo loadUser(Context context, String uid) {
		if (context == null) {
			return null;
		}
		Cursor c = null;
		UserInfo user = null;
		if (!TextUtils.isEmpty(uid)) {
			try {
				c = context.getContentResolver().query(ChunyuContract.UserTable.contentUri, null,
						"user_id=?", new String[] { uid },
						null);
				if (c != null && c.getCount() > 0 && c.moveToFirst()) {
					user = new UserInfo();
                    user.userId = c.getString(c.getColumnIndex("user_id"));
					// Keeps the caller's uid when the stored column is empty.
					if (TextUtils.isEmpty(user.userId)) {
						user.userId = uid;
					}
					user.nickName = c.getString(c.getColumnIndex("nick_name"));
                    user.name = c.getString(c.getColumnIndex("name"));
                    user.type = c.getInt(c.getColumnIndex("type"));
                    user.position = c.getString(c.getColumnIndex("position"));
                    user.staffLimit = c.getString(c.getColumnIndex("staff_limit"));
                    user.isManager = c.getString(c.getColumnIndex("is_manager"));
                    user.isExpert = c.getInt(c.getColumnIndex("is_expert"));
                    user.staffSign = c.getString(c.getColumnIndex("staff_sign"));
                    user.editable = c.getString(c.getColumnIndex("editable"));
                    user.phone = c.getString(c.getColumnIndex("phone"));
					user.sex = c.getInt(c.getColumnIndex("sex"));
					user.birthday = c.getLong(c.getColumnIndex("birthday"));
					user.headIcon = c.getString(c.getColumnIndex("head_icon"));
					user.token = c.getString(c.getColumnIndex("token"));
					user.card = c.getString(c.getColumnIndex("card"));
					user.imToken = c.getString(c.getColumnIndex("im_token"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (c != null)
					c.close();
			}
		}
		// Fallback when no row was mapped, so callers always get an object to read fields from.
		if (user == null) {
			user = new UserInfo();
			user.userId = uid;
		}
		return user;
	}

	/**
	 * Always rereads the database rather than returning the cache. With no prefs_uid saved, the
	 * result is a UserInfo whose userId is null.
	 */
	public static UserInfo loadCurrentUser(Context context) {
        String pref_user_id = PrefsUtil.getString2(context, "prefs_uid", null);
		currentUser = loadUser(context, pref_user_id);
		return currentUser;
	}

	/**
	 * Refreshes the profile only when both token and uid are saved and the last login time is
	 * recorded and within seven days. For example, a login 3 days ago sends the query, while one 8
	 * days ago sends nothing and calls no listener. A missing token or uid reports onFailure
	 * instead.
	 */
	public static void autoLogin(Context context, int userType) {
		String uid = PrefsUtil.getString2(context, "prefs_uid", null);
		String token = PrefsUtil.getString2(context, "prefs_user_token", null);
		if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(uid)) {
			long lastLoginTime = PrefsUtil.getLong2(context, "prefs_user_last_login_time", 0L);
			// 上次登录在7天以内才刷新用户信息
			if (lastLoginTime != 0L && Math.abs(System.currentTimeMillis() - lastLoginTime) <= 604800000L) {
				PrefsUtil.getString2(ChunyuApp.instance, "prefs_account", null);
				Map<String, String> param = new HashMap<String, String>();
				param.put("token", token);
				// The is_staff flag is sent only for userType 2, carrying the value "2".
				if (userType == 2) {
					param.put("is_staff", String.valueOf(userType));
				}
				// The reply is handled by queryCallback, which saves the profile and connects IM.
				ActivityApi.request(ChunyuApp.instance, "http://api.example/mei/api/v1/user/query_user_info", param, queryCallback, true);
			}
		} else if (listener != null) {
			listener.onFailure();
		}
	}

	/**
	 * Same endpoint as autoLogin, but it takes the token from the cached user; it is reached only
	 * through connectIm(true).
	 */
	private static void queryUserInfo(Context context, JsonCallback listener) {
		Map<String, String> param = new HashMap<String, String>();
		param.put("token", currentUser.token);
		ActivityApi.request(context, "http://api.example/mei/api/v1/user/query_user_info", param, listener, false);
	}

	/**
	 * Staff log in with employee_id and type 2, others with phone and type 1; isDoctor picks
	 * version_type 1 or 2. An empty username or password reports through onError2 and sends no
	 * request.
	 */
	public static void login(final Context context, final String username, final String password, boolean
			isStaff, boolean isDoctor) {
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
            if (listener != null) {
                listener.onError2("用户名或密码为空", false);
            }
            return;
        }
        long millis = System.currentTimeMillis();
        Map<String, String> params = new HashMap<String, String>();
        if (isStaff) {
            params.put("type", "2");
            params.put("employee_id", username);
        } else {
            params.put("type", "1");
            params.put("phone", username);
        }
        params.put("version_type", isDoctor ? "1" : "2");
        // The password is encrypted, the current millis is appended, and the result is encrypted
        // again; the same millis is sent as secure_str.
        params.put("password", DeviceUtil.encrypt(DeviceUtil.encrypt(password) + millis));
        params.put("secure_str", String.valueOf(millis));
        params.put("device", DeviceInfo.getDeviceId(ChunyuApp.instance));
        ActivityApi.request(context, "http://api.example/mei/api/v1/user/login.json", params,
                new JsonCallback() {
                    @Override
                    public void onError(String errorString) {
                        if (listener != null) {
                            listener.onError2(errorString, false);
                        }
                    }

                    @Override
                    public void onSuccess(JSONObject response, Map<String, String> headers) {
                        // saveLoginResult runs before the listener, so by onSuccess2 the
                        // preferences and cached user already point at the new account. The result
                        // code is not checked on this path.
                        saveLoginResult(response, username, password);
                        if (listener != null) {
                            listener.onSuccess2(response);
                        }
                    }
                }, true);
	}

	/**
	 * Handles token-refresh replies. A result code of "0" notifies the listener, then saves the
	 * profile and connects IM. So inside onSuccess2 the cached user still holds the previous
	 * profile. Any other code reports onFailure, and still connects IM unless the reply header
	 * is_staff equals "1".
	 */
	private static JsonCallback queryCallback = new JsonCallback() {

		@Override
		public void onError(String errorString) {
            if (listener != null) {
                // Passes true as the second argument, where the login path passes false, so a
                // listener can tell the two error sources apart.
                listener.onError2(errorString, true);
            }
		}

		@Override
		public void onSuccess(JSONObject response, Map<String, String> headers) {
			if (response == null) {
				return;
			}
			Log.d("debug","login json:"+response);
			String code = response.optJSONObject("result").optString("code");
			if ("0".equalsIgnoreCase(code)) {
				if (listener != null) {
					listener.onSuccess2(response);
				}
				AccountManager.saveUser(response);
				// 登录im
				connectIm(false);
			} else {
				if (listener != null) {
					listener.onFailure();
				}
				if (!TextUtils.equals(headers.get("is_staff"), "1")) {
					connectIm(false);
				}
			}
		}
	};

	/**
	 * Upserts the profile from the data object, returning silently when data or its id is missing.
	 * The two update_on_insert_failure entries go to the provider along with the columns and name
	 * user_id as the key.
	 */
	public static void saveUser(JSONObject response) {
		JSONObject data = response.optJSONObject("data");
		if (data == null) {
			return;
		}
		String uid = data.optString("id");
		if (TextUtils.isEmpty(uid))
			return;
		ContentValues values = new ContentValues();
		values.put("user_id", uid);
		values.put("nick_name", data.optString("nickname", ""));
		values.put("name", data.optString("name", ""));
		values.put("type", data.optInt("type"));
		values.put("position", data.optString("position"));
		values.put("staff_limit", data.optString("send_code_flag"));
		values.put("is_manager", data.optString("is_audit_shop_order"));
		values.put("staff_sign", data.optString("sign_code_flag"));
		values.put("is_expert", data.optString("is_expert"));
		values.put("editable", data.optString("edit_card_id"));
		values.put("sex", data.optString("sex", ""));
		values.put("head_icon", data.optString("head_image", ""));
		values.put("birthday", data.optString("birthday", ""));
		// Age is derived from birthday read as a long, while the birthday column stores its string
		// form.
		int age = DeviceUtil.getAge(data.optLong("birthday"));
		values.put("age", age);

		values.put("update_on_insert_failure", true);
		values.put("update_on_insert_failure_key", "user_id");

		// The cache is reloaded only when the saved row belongs to prefs_uid, so saving another
		// user's profile leaves currentUser unchanged.
		if (ChunyuApp.instance != null) {
			Uri count = ChunyuApp.instance.getContentResolver().insert(ChunyuContract.UserTable.contentUri, values);
			if (count != null) {
				String uid_pref = PrefsUtil.getString2(ChunyuApp.instance, "prefs_uid", null);
				if (TextUtils.equals(uid, uid_pref)) {
					switchUser(uid);
				}
			}
		}
	}

	/**
	 * Order matters: token and uid go into preferences first, then the user row is bulk-inserted,
	 * and IM is connected last. The IM connect always runs, even when data is missing.
	 */
	public static void saveLoginResult(JSONObject response, String username, String password){

		JSONObject data = response.optJSONObject("data");
		if (data != null) {
			String token = data.optString("token");
			String im_token = data.optString("im_token");
			JSONObject userInfo = data.optJSONObject("user");
			String uid = userInfo.optString("id");
			int type = userInfo.optInt("type");

			PrefsUtil.putString2(ChunyuApp.instance, "prefs_user_token", token);
			PrefsUtil.putString2(ChunyuApp.instance, "prefs_uid", uid);
			PrefsUtil.saveLoginUser(ChunyuApp.instance, username, uid, type);

			// bulkInsert takes an array, so the single row is wrapped in one.
			ContentValues[] users = new ContentValues[1];
			ContentValues values = new ContentValues();

			if (!TextUtils.isEmpty(uid)) {
				values.put("user_id", uid);
				values.put("phone", userInfo.optString("phone", ""));
				values.put("create_time", userInfo.optString("created_at", "0"));
				values.put("sex", userInfo.optString("sex", "0"));
				values.put("nick_name", userInfo.optString("nickname", ""));
				values.put("name", userInfo.optString("name", ""));
				values.put("head_icon", userInfo.optString("head_image", ""));
				values.put("card", userInfo.optString("card_id", ""));
				values.put("type", type);
				values.put("position", userInfo.optString("position"));
				values.put("staff_limit", userInfo.optString("send_code_flag"));
				values.put("is_manager", userInfo.optString("is_audit_shop_order"));
				values.put("staff_sign", userInfo.optString("sign_code_flag"));
				values.put("is_expert", userInfo.optString("is_expert"));
				values.put("editable", userInfo.optString("edit_card_id"));
				values.put("im_token", im_token);
				// Also stored in preferences because connectIm reads the IM token from there, not
				// from the table.
				PrefsUtil.putString2(ChunyuApp.instance, "prefs_user_im_token", im_token);

				// saveUser never writes this column, so only a login sets the token that
				// isLoggedIn checks.
				values.put("token", token);
				users[0] = values;
			}

			if (ChunyuApp.instance != null) {
				int count = ChunyuApp.instance.getContentResolver().bulkInsert(ChunyuContract.UserTable.contentUri, users);
				// Reloads the cache so getToken and getUserId return the new account at once.
				if (count > 0) {
					switchUser(uid);
				}
			}
		}
		connectIm(false);
	}

	/**
	 * Connects RongIMClient with the IM token from preferences and registers MessageReceiver for
	 * incoming messages. With no saved IM token nothing connects. Passing true first sends a
	 * profile refresh via queryUserInfo, whose reply comes back through queryCallback. The connect
	 * callbacks only log.
	 */
	public static void connectIm(boolean isStuffQuery) {
		String pref_uid = PrefsUtil.getString2(ChunyuApp.instance, "prefs_uid", null);
        String pref_im = PrefsUtil.getString2(ChunyuApp.instance, "prefs_user_im_token", null);
		if (isStuffQuery) {
			queryUserInfo(ChunyuApp.instance, queryCallback);
		}
		ActivityApi.reset();
		if (!TextUtils.isEmpty(pref_im)) {
			RongIMClient.getInstance();
			RongIMClient.setOnReceiveMessageListener(new MessageReceiver());
			RongIMClient.connect(pref_im, new RongIMClient.ConnectCallback() {

				@Override
				public void onSuccess(String result) {
					LogUtil.log("LoginActivity", "--onSuccess");
				}

				@Override
				public void onError(RongIMClient.ErrorCode errorCode) {
					LogUtil.log("LoginActivity", "--onError");
				}

				@Override
				public void onTokenIncorrect() {
					LogUtil.log("LoginActivity", "--onTokenIncorrect");
				}
			});
		}
	}

	/**
	 * True when the cached user has a non-empty token. That token is filled only from a row
	 * written by saveLoginResult.
	 */
	public static boolean isLoggedIn() {
		return !TextUtils.isEmpty(getToken());
	}

	/**
	 * Loads lazily on first call and never returns null. If there is no application instance, an
	 * empty UserInfo is cached instead, and it stays cached until switchUser or loadCurrentUser
	 * replaces it.
	 */
	public static UserInfo getCurrentUser() {
		if (currentUser == null && ChunyuApp.instance != null) {
			currentUser = loadCurrentUser(ChunyuApp.instance);
		}
		if (currentUser == null) {
			currentUser = new UserInfo();
		}
		return currentUser;
	}

	public static String getUserId() {
		return getCurrentUser().userId;
	}

	public static String getToken() {
		return getCurrentUser().token;
	}

	/**
	 * Rereads the row from the database instead of patching the cache, so the row must already be
	 * stored.
	 */
	public static void switchUser(String newUserId) {
		currentUser = loadUser(ChunyuApp.instance, newUserId);
	}

	/**
	 * 登出时，清空登录信息数据库，清空内存缓存
	 */
	public static void logout(Context context) {
		// The cache is replaced with an empty UserInfo rather than null, so getCurrentUser does
		// not reload the deleted row and isLoggedIn turns false at once.
		PrefsUtil.putString2(context, "prefs_user_token", "");
		currentUser = new UserInfo();

		// Delete failures are caught so that clearUserData still runs.
		try {
			ContentResolver resolver = context.getContentResolver();
			resolver.delete(ChunyuContract.UserIdsTable.contentUri, null, null);
			resolver.delete(ChunyuContract.UserTable.contentUri, null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		PrefsUtil.clearUserData(context);
	}

	public static void setListener(LoginListener listener) {
		AccountManager.listener = listener;
	}

	/**
	 * onError2's second argument is false for login errors and true for token-refresh errors.
	 */
	public interface LoginListener {

		void onError2(String errorString, boolean isStaff);

		void onSuccess2(JSONObject response);

		void onFailure();

	}

}

// Part of the backend stand-in (see StubServer): the account endpoints - SMS codes, register,
// login (password digest checked as the app computes it), password reset and change, user info,
// user level and the VIP upgrade by code.
//
// Passwords: register, find_password and change_password send DeviceUtil.encrypt(plain); the
// store keeps that digest. Login sends encrypt(encrypt(plain) + secure_str) with secure_str the
// client's milliseconds, so it is checked as digest(stored + secure_str).
package com.valrara.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.regex.Pattern;

/**
 * 账号接口。
 */
public final class AccountApi implements ApiGroup {
    /** 11 位手机号 */
    private static final Pattern PHONE = Pattern.compile("^1\\d{10}$");

    /** 登录密码与账号不符 */
    static final String WRONG_PASSWORD = "5";
    /** 账号被停用 */
    static final String DISABLED = "9";
    static final String NO_SUCH_USER = "4";
    static final String ALREADY_REGISTERED = "3";
    static final String WRONG_CODE = "6";
    /** 注册邀请码不对 */
    static final String WRONG_KEY = "8";

    @Override
    public void register(StubServer server) {
        server.route("verification_code/send", request -> sendCode(request));
        server.route("user/register", request -> registerUser(request));
        server.route("user/login.json", request -> login(request));
        server.route("user/find_password", request -> findPassword(request));
        server.route("user/change_password", request -> changePassword(request));
        server.route("user/query_user_info", request -> request.store.userJson(request.requireUser()));
        server.route("user/set_user_info", request -> setUserInfo(request));
        server.route("user/user_level", request -> userLevel(request));
        server.route("user/user_upgrade", request -> upgrade(request));
    }

    /**
     * 测试登记一个可用的 VIP 升级码（用一次即失效）。没有登记过的升级码一律拒绝。
     */
    public static void allowUpgradeCode(String code) {
        Store store = StubServer.store();
        synchronized (store) {
            store.upgradeCodes.add(code.toUpperCase());
        }
    }

    /** type "1" 注册，"2" 找回密码；userType "1" 顾客，"2" 员工 */
    private Object sendCode(Request request) throws ApiException {
        Store store = request.store;
        String phone = request.required("phone");
        String type = request.param("type", "1");
        if (!PHONE.matcher(phone).matches()) {
            throw new ApiException(ApiException.BAD_PARAMS, "请输入正确的手机号");
        }
        JSONObject user = store.userByPhone(phone);
        if ("1".equals(type)) {
            if (user != null) {
                throw new ApiException(ALREADY_REGISTERED, "该手机号已注册");
            }
        } else if ("2".equals(type)) {
            if (user == null) {
                throw new ApiException(NO_SUCH_USER, "该手机号未注册");
            }
            boolean staff = Store.isStaff(user);
            if ("2".equals(request.param("userType", "1")) != staff) {
                throw new ApiException(NO_SUCH_USER, staff ? "该手机号是员工账号" : "该手机号不是员工账号");
            }
        } else {
            throw new ApiException(ApiException.BAD_PARAMS, "验证码类型不正确");
        }
        store.sendSmsCode(phone, type);
        return null;
    }

    private Object registerUser(Request request) throws Exception {
        Store store = request.store;
        String phone = request.required("phone");
        String code = request.required("code");
        String password = request.required("password");
        if (!PHONE.matcher(phone).matches()) {
            throw new ApiException(ApiException.BAD_PARAMS, "请输入正确的手机号");
        }
        if (store.userByPhone(phone) != null) {
            throw new ApiException(ALREADY_REGISTERED, "该手机号已注册");
        }
        // 员工发给这个手机号的邀请码（redeem_code/get_code）：注册即成为 VIP 会员
        String key = request.param("key", "");
        JSONObject invitation = null;
        for (JSONObject each : store.table(RedeemCodeApi.CODES)) {
            if (phone.equals(each.optString("phone")) && key.equalsIgnoreCase(each.optString("code"))) {
                invitation = each;
            }
        }
        if (key.length() > 0 && invitation == null) {
            throw new ApiException(WRONG_KEY, "注册邀请码无效");
        }
        if (!store.useSmsCode(phone, "1", code)) {
            throw new ApiException(WRONG_CODE, "验证码错误或已失效");
        }
        JSONObject user = new JSONObject();
        user.put("is_vip", invitation == null ? 0 : 1);
        user.put("id", store.nextId("users"));
        user.put("type", 1);
        user.put("phone", phone);
        user.put("password", password);
        user.put("nickname", "");
        user.put("name", "");
        user.put("sex", 0);
        user.put("head_image", "");
        user.put("acc_points", 0);
        user.put("created_at", store.now());
        user.put("device", request.param("device", ""));
        store.users.add(user);
        return loginAnswer(store, user);
    }

    /** type "1" 顾客用手机号，"2" 员工用工号 */
    private Object login(Request request) throws Exception {
        Store store = request.store;
        String password = request.required("password");
        String secure = request.required("secure_str");
        JSONObject user;
        if ("2".equals(request.param("type", "1"))) {
            user = store.userByEmployeeId(request.required("employee_id"));
            if (user == null || !Store.isStaff(user)) {
                throw new ApiException(NO_SUCH_USER, "工号不存在");
            }
        } else {
            user = store.userByPhone(request.required("phone"));
            if (user == null) {
                throw new ApiException(NO_SUCH_USER, "该手机号未注册");
            }
        }
        if (!password.equalsIgnoreCase(Store.digest(user.optString("password") + secure))) {
            throw new ApiException(WRONG_PASSWORD, "密码错误");
        }
        if (user.optInt("disabled") == 1) {
            throw new ApiException(DISABLED, "该账号已被停用，请联系客服");
        }
        user.put("device", request.param("device", ""));
        return loginAnswer(store, user);
    }

    /** 登录和注册的回答：token、im_token 和 user */
    private static JSONObject loginAnswer(Store store, JSONObject user) throws Exception {
        JSONObject data = store.issueTokens(user);
        data.put("user", store.userJson(user));
        return data;
    }

    private Object findPassword(Request request) throws ApiException, org.json.JSONException {
        Store store = request.store;
        String phone = request.required("phone");
        String code = request.required("code");
        String password = request.required("new_password");
        JSONObject user = store.userByPhone(phone);
        if (user == null) {
            throw new ApiException(NO_SUCH_USER, "该手机号未注册");
        }
        if (!store.useSmsCode(phone, "2", code)) {
            throw new ApiException(WRONG_CODE, "验证码错误或已失效");
        }
        user.put("password", password);
        return null;
    }

    /** 改密码后该用户的 token 全部作废，需要重新登录 */
    private Object changePassword(Request request) throws ApiException, org.json.JSONException {
        JSONObject user = request.requireUser();
        String oldPassword = request.required("old_password");
        String newPassword = request.required("new_password");
        if (!oldPassword.equalsIgnoreCase(user.optString("password"))) {
            throw new ApiException(WRONG_PASSWORD, "原密码错误");
        }
        if (newPassword.equalsIgnoreCase(oldPassword)) {
            throw new ApiException(ApiException.BAD_PARAMS, "新密码不能与原密码相同");
        }
        user.put("password", newPassword);
        request.store.revokeTokens(user);
        return null;
    }

    /** 只改带来的字段；请求用 nick_name，回答用 nickname */
    private Object setUserInfo(Request request) throws ApiException, org.json.JSONException {
        JSONObject user = request.requireUser();
        // 先全部校验，被拒时一项也不写；姓名可以为空（资料页总带上 name，没填时为空）
        String nickName = request.param("nick_name");
        if (nickName != null && nickName.trim().length() == 0) {
            throw new ApiException(ApiException.BAD_PARAMS, "昵称不能为空");
        }
        String sex = request.param("sex");
        if (sex != null && sex.length() > 0 && !"1".equals(sex) && !"2".equals(sex)) {
            throw new ApiException(ApiException.BAD_PARAMS, "性别不正确");
        }
        String cardId = request.param("card_id");
        if (cardId != null && cardId.length() > 0 && user.optString("card_id").length() > 0
                && user.optInt("edit_card_id") != 1) {
            throw new ApiException(ApiException.BAD_PARAMS, "会员卡号不可修改");
        }
        if (nickName != null) {
            user.put("nickname", nickName.trim());
        }
        String name = request.param("name");
        if (name != null) {
            user.put("name", name.trim());
        }
        if (sex != null && sex.length() > 0) {
            user.put("sex", Integer.parseInt(sex));
        }
        String headImage = request.param("head_image");
        if (headImage != null && headImage.length() > 0) {
            user.put("head_image", headImage);
        }
        if (cardId != null && cardId.length() > 0) {
            user.put("card_id", cardId);
        }
        String birthday = request.param("birthday");
        int age = request.intParam("age", -1);
        if (birthday != null && birthday.matches("\\d+")) {
            user.put("birthday", Long.parseLong(birthday));
        } else if (age > 0 && age < 150) {
            user.put("birthday", Store.birthdayOfAge(age, request.store.now()));
        }
        return null;
    }

    /** 积分、等级名、等级序号和全部等级（JSON 字符串） */
    private Object userLevel(Request request) throws ApiException, org.json.JSONException {
        Store store = request.store;
        JSONObject user = request.requireUser();
        JSONObject level = store.level(user);
        JSONArray levels = new JSONArray();
        for (JSONObject each : store.levels) {
            JSONObject item = new JSONObject();
            item.put("grade", each.optInt("grade"));
            item.put("integral", each.optInt("integral"));
            item.put("name", each.optString("name"));
            levels.put(item);
        }
        JSONObject data = new JSONObject();
        data.put("acc_points", user.optInt("acc_points"));
        data.put("level", level == null ? "" : level.optString("name"));
        data.put("grade", level == null ? 0 : level.optInt("grade"));
        data.put("level_data", levels.toString());
        return data;
    }

    /** 升级码只认测试登记过的，用过即失效 */
    private Object upgrade(Request request) throws ApiException, org.json.JSONException {
        JSONObject user = request.requireUser();
        String code = request.required("code").toUpperCase();
        if (!request.store.upgradeCodes.remove(code)) {
            throw new ApiException(ApiException.BAD_PARAMS, "升级码无效或已使用");
        }
        user.put("is_vip", 1);
        return null;
    }
}

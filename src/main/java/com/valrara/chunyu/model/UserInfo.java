package com.valrara.chunyu.model;

/**
 * 用户信息（当前登录用户由 AccountManager 从用户表读出；列表中的作者信息由接口返回的 users 填充）
 */
public class UserInfo {

    /** 用户id */
    public String userId;
    /** 昵称（显示名） */
    public String nickName;
    /** 真实姓名 */
    public String name;
    /** 用户类型：1 顾客，2 员工，3 主播 */
    public int type;
    /** 职位（列表中为等级称号或职位） */
    public String position;
    /** 是否可发放邀请码 */
    public String staffLimit;
    /** 是否可审核门店订单（店长） */
    public String isManager;
    /** 是否专家 */
    public int isExpert;
    /** 是否可生成签到码 */
    public String staffSign;
    /** 会员卡号是否可修改 */
    public String editable;
    /** 手机号 */
    public String phone;
    /** 性别：1 男，2 女 */
    public int sex;
    /** 年龄 */
    public int age;
    /** 生日（毫秒） */
    public long birthday;
    /** 头像 */
    public String headIcon;
    /** 登录token */
    public String token;
    /** 会员卡号 */
    public String card;
    /** 融云token */
    public String imToken;
}

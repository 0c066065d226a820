package com.valrara.chunyu.model;

/**
 * 可选项（兑换项目列表的一项）
 */
public class Tag {

    /** 项目id */
    public String id;
    /** 项目名称 */
    public String name;
}

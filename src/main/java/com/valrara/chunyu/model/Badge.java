package com.valrara.chunyu.model;

/**
 * 门店（门店列表的一项）
 */
public class Badge {

    /** 门店id */
    public String id;
    /** 门店名称 */
    public String name;
    /** 门店状态（是否有课程） */
    public int isCourse;
}

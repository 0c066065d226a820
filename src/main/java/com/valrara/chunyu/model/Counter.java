package com.valrara.chunyu.model;

/**
 * 用户等级
 */
public class Counter {

    /** 等级 */
    public int count;
    /** 该等级的积分上限 */
    public int total;
    /** 等级名称 */
    public String label;
}

/*
 * Mutable pair of strings with plain getters and setters; both fields are null until set.
 */
package com.valrara.chunyu.model;

/**
 * 键值对（答题选项：选项id 与 选项内容）
 */
public class KeyValue {

    private String key;
    private String value;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}

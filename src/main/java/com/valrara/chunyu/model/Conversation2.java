/*
 * Plain data holder for a registered course, pairing store-level string fields with a nested
 * Author object that carries the course details. All fields are private and set through setters,
 * so an instance is filled field by field after construction.
 */
package com.valrara.chunyu.model;

/**
 * 已报名的课程（门店 + 课程）
 */
public class Conversation2 {

    /** 活动id */
    private String avatar;
    /** 门店地址 */
    private String createdAt;
    /** 门店id */
    private String title;
    /** 门店名称 */
    private String content;
    /** 签到状态 */
    private String userName;
    /** 课程 */
    private Author author;

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * Returns null until setAuthor is called, because the field has no initializer.
     */
    public Author getAuthor() {
        return author;
    }

    public void setAuthor(Author author) {
        this.author = author;
    }

    /**
     * 课程信息
     */
    public static class Author {

        /** 课程id */
        private String id;
        /** 课程名称 */
        private String name;
        /** 课程类型 */
        private String avatarUrl;
        /** 课程开始时间（毫秒） */
        private String startTime;
        /** 报名时间 */
        private String signature;
        /** 课程状态 */
        private int status;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setAvatarUrl(String avatarUrl) {
            this.avatarUrl = avatarUrl;
        }

        /**
         * The start time is kept as a String, so any caller needing milliseconds must parse it.
         */
        public String getStartTime() {
            return startTime;
        }

        public void setStartTime(String startTime) {
            this.startTime = startTime;
        }

        public void setSignature(String signature) {
            this.signature = signature;
        }

        /**
         * status is a primitive int, so a course whose status was never set reads as 0, not null.
         */
        public int getStatus() {
            return status;
        }

        public void setStatus(int status) {
            this.status = status;
        }
    }
}

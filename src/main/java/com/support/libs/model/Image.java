/*
 * One picker image, identified by its file path compared case-insensitively; name and time play no
 * part in equality.
 */
package com.support.libs.model;

/**
 * 图片选择器中的一张图片，以路径区分
 */
public class Image {
    public String path;
    public String name;
    public long time;

    public Image(String path, String name, long time) {
        this.path = path;
        this.name = name;
        this.time = time;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Image)) {
            return false;
        }
        Image other = (Image) o;
        // An image with a null path equals only the same instance.
        return path != null && path.equalsIgnoreCase(other.path);
    }

    @Override
    public int hashCode() {
        // The path is lower-cased so that paths equal under equalsIgnoreCase hash alike, e.g.
        // a.JPG and a.jpg.
        return path == null ? 0 : path.toLowerCase().hashCode();
    }
}

/*
 * Groups picked images by folder, where two folders are the same when their paths match ignoring
 * case.
 */
package com.support.libs.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 图片所在的文件夹，封面为其中最新的一张
 */
public class Folder {
    public String name;
    public String path;
    public Image cover;
    public List<Image> images = new ArrayList<>();

    public Folder(String name, String path) {
        this.name = name;
        this.path = path;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Folder)) {
            return false;
        }
        Folder other = (Folder) o;
        // A folder with a null path equals only itself. Otherwise case is ignored, so /DCIM and
        // /dcim count as one folder.
        return path != null && path.equalsIgnoreCase(other.path);
    }

    @Override
    public int hashCode() {
        // Lower-casing keeps the hash in line with the case-insensitive equals.
        return path == null ? 0 : path.toLowerCase().hashCode();
    }
}

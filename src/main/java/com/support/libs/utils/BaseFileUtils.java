/*
 * Small file helpers: stripping a path's extension, zipping a file or directory tree, copying
 * streams and closing quietly. zipFolder opens the zip and walks the tree through addToZip, which
 * streams each file's bytes with copy. closeQuietly closes the zip stream whether or not the walk
 * failed.
 */
package com.support.libs.utils;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * 文件工具基类
 */
public class BaseFileUtils {

    /**
     * 去掉路径最后一段中的扩展名，如/a/b.txt得到/a/b
     */
    public static String removeExtension(String path) {
        if (path == null) {
            return null;
        }
        // Only a dot after the last separator counts. For example, /a.b/c has its dot at 2 and
        // separator at 4, so it is returned unchanged. A leading dot, as in /a/.rc, gives /a/.
        int dot = path.lastIndexOf('.');
        int separator = path.lastIndexOf(File.separatorChar);
        return dot > separator ? path.substring(0, dot) : path;
    }

    /**
     * 把目录(含子目录)压缩为zip文件
     *
     * @return 是否成功
     */
    public static boolean zipFolder(String srcDir, String zipPath) {
        File src = new File(srcDir);
        if (!src.exists()) {
            return false;
        }
        ZipOutputStream out = null;
        try {
            out = new ZipOutputStream(new FileOutputStream(zipPath));
            addToZip(out, src, src.isDirectory() ? "" : src.getName());
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            closeQuietly(out);
        }
    }

    private static void addToZip(ZipOutputStream out, File file, String entryName) throws IOException {
        if (file.isDirectory()) {
            // listFiles returns null on an I/O error, and that subtree is then skipped silently.
            // Empty subdirectories get no entry of their own.
            File[] children = file.listFiles();
            if (children == null) {
                return;
            }
            for (File child : children) {
                // Entry names are joined with '/', as zip entries require, whatever File.separator
                // is.
                addToZip(out, child, entryName.length() == 0 ? child.getName() : entryName + "/" + child.getName());
            }
            return;
        }
        out.putNextEntry(new ZipEntry(entryName));
        FileInputStream in = new FileInputStream(file);
        try {
            copy(in, out);
        } finally {
            // The input is closed even when copying fails. The exception still propagates, and
            // zipFolder then returns false.
            in.close();
        }
        out.closeEntry();
    }

    /**
     * 把in读完写入out，两者都不关闭
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        // Copies in 8 KB chunks until read returns -1. A read of 0 bytes writes nothing and the
        // loop continues.
        byte[] buffer = new byte[8192];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
    }

    /**
     * 关闭流，忽略null和关闭时的错误
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}

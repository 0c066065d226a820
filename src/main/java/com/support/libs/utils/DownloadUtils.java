/*
 * Downloads a URL to a file on the calling thread, blocking until done. Bytes go to destPath plus
 * .tmp, and only a complete download is renamed into place, so this method never leaves a partial
 * file at destPath. The finally block closes the streams and connection and deletes any leftover
 * temp file.
 */
package com.support.libs.utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 同步下载文件，需在后台线程调用
 */
public class DownloadUtils {

    /**
     * 下载到destPath：先写临时文件，完整后再改名，失败时删除临时文件
     *
     * @return 是否下载成功
     */
    public static boolean downloadFile(Context context, String url, String destPath) {
        // Returns false without trying when no network is connected.
        if (!NetworkUtils.isNetworkAvailable(context)) {
            return false;
        }
        File dest = new File(destPath);
        File parent = dest.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        File temp = new File(destPath + ".tmp");
        HttpURLConnection connection = null;
        InputStream in = null;
        FileOutputStream out = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Allows 15 seconds to connect and 30 seconds per read. A timeout surfaces as an
            // IOException, so the method returns false.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            // Any status other than 200 returns false before anything is written.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            in = connection.getInputStream();
            out = new FileOutputStream(temp);
            BaseFileUtils.copy(in, out);
            out.flush();
            // The file is closed before the rename so all bytes are on disk. Setting out to null
            // stops finally from closing it a second time.
            out.close();
            out = null;
            // renameTo reports failure by returning false. That result is passed back, and finally
            // removes the temp file.
            return temp.renameTo(dest);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            BaseFileUtils.closeQuietly(out);
            BaseFileUtils.closeQuietly(in);
            if (connection != null) {
                connection.disconnect();
            }
            if (temp.exists()) {
                temp.delete();
            }
        }
    }
}

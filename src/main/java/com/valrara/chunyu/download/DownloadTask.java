/*
 * Downloads one URL into savePath on background threads, split into pieces that each fetch a byte
 * range into a shared temporary file. start() launches a worker that waits for any earlier worker
 * and then runs download(), which calls downloadPieces() with retries and renames the file in
 * finish(). pause() and cancel() change state under the task's lock and disconnect every open
 * connection so blocked reads fail; threads notice through isRunning() and leave quietly. The
 * pieces list and each piece's completed size persist across pauses and retries, which is what
 * lets a later run continue where the last one stopped.
 */
package com.valrara.chunyu.download;

import android.content.Context;

import com.support.libs.utils.BaseFileUtils;
import com.valrara.chunyu.download.piece.PieceInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 下载任务：文件按线程数分成几块，每块用 Range 请求下载并写到临时文件的对应位置，全部完成后改名为目标文件。
 * 暂停后再次 start() 会从每块已完成的位置继续下载。
 */
public class DownloadTask {

    /**
     * Only start moves into DOWNLOADING; COMPLETED and CANCELED are final, since start, pause and
     * cancel all refuse them.
     */
    public static final int STATE_IDLE = 0;
    public static final int STATE_PAUSED = 1;
    public static final int STATE_DOWNLOADING = 3;
    public static final int STATE_CANCELED = 4;
    public static final int STATE_COMPLETED = 5;
    public static final int STATE_FAILED = 6;

    // 事件，见 DownloadStateListener
    private static final int EVENT_FAILED = 2;
    private static final int EVENT_STATE_CHANGED = 3;
    private static final int EVENT_CANCELED = 4;
    private static final int EVENT_COMPLETED_WITH_CONTENT = 5;

    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;

    private final String url;
    private final String savePath;
    private final File tempFile;
    private final int threadCount;
    private final int maxRetries;
    private final DownloadStateListener stateListener;
    private DownloadProgressListener progressListener;
    private Object tag;

    /**
     * Created once, on the first successful response, and reused afterwards; each piece's
     * completeSize is its resume point.
     */
    private final List<PieceInfo> pieces = new ArrayList<PieceInfo>();
    /**
     * Every connection still open, guarded by its own lock so pause and cancel can disconnect them
     * from another thread.
     */
    private final List<HttpURLConnection> connections = new ArrayList<HttpURLConnection>();
    /**
     * Bytes written across all pieces, updated by every piece thread.
     */
    private final AtomicLong completedSize = new AtomicLong();
    /**
     * -1 until the first response, and -1 again when the server gives no length, until an
     * open-ended piece reaches its end.
     */
    private volatile long fileSize = -1;
    private volatile int state = STATE_IDLE;
    // 暂停时置位，接手的下载线程在上一个线程退出后清除
    private volatile boolean stopped;
    /**
     * The most recent worker; a new start joins it before touching pieces.
     */
    private Thread worker;

    /**
     * @param context       应用上下文
     * @param url           下载地址
     * @param savePath      保存路径
     * @param threadCount   分块（线程）数，服务器不支持 Range 时只用一块
     * @param maxRetries    出错后的重试次数
     * @param stateListener 状态监听
     */
    public DownloadTask(Context context, String url, String savePath, int threadCount, int maxRetries,
                        DownloadStateListener stateListener) {
        this.url = url;
        this.savePath = savePath;
        this.tempFile = new File(savePath + ".tmp");
        // At least one piece, and no negative retry count.
        this.threadCount = Math.max(1, threadCount);
        this.maxRetries = Math.max(0, maxRetries);
        this.stateListener = stateListener;
    }

    public void setListener(DownloadProgressListener listener) {
        this.progressListener = listener;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }

    public int getState() {
        return state;
    }

    /**
     * 下载进度百分比
     */
    public int getProgress() {
        // fileSize is read once so a concurrent update cannot change it between the check and the
        // division; 250 of 1000 bytes gives 25.
        long size = fileSize;
        if (state == STATE_COMPLETED) {
            return 100;
        }
        if (size <= 0) {
            return 0;
        }
        return (int) (completedSize.get() * 100 / size);
    }

    /**
     * 开始或继续下载
     */
    public void start() {
        synchronized (this) {
            // A running, finished or canceled task ignores start; idle, paused and failed tasks
            // may run again.
            if (state == STATE_DOWNLOADING || state == STATE_COMPLETED || state == STATE_CANCELED) {
                return;
            }
            state = STATE_DOWNLOADING;
            // The new worker waits for the old one, which may still be unwinding after a pause, so
            // two loops never share the pieces.
            final Thread previous = worker;
            worker = new Thread(new Runnable() {
                @Override
                public void run() {
                    if (previous != null) {
                        try {
                            previous.join();
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                    synchronized (DownloadTask.this) {
                        // After the wait, quit if a newer start replaced this worker or the task
                        // was paused or canceled meanwhile.
                        if (worker != Thread.currentThread() || state != STATE_DOWNLOADING) {
                            return;
                        }
                        // Cleared only now, so the old worker kept seeing itself stopped even
                        // though state was already DOWNLOADING again.
                        stopped = false;
                    }
                    download();
                }
            }, "DownloadTask");
        }
        notifyEvent(EVENT_STATE_CHANGED, null);
        worker.start();
    }

    /**
     * 暂停下载，已下载的部分保留
     */
    public void pause() {
        synchronized (this) {
            if (state != STATE_DOWNLOADING) {
                return;
            }
            state = STATE_PAUSED;
            stopped = true;
        }
        // Disconnecting outside the lock makes reads blocked on the network fail, so piece threads
        // reach their isRunning checks.
        disconnectAll();
    }

    /**
     * 取消下载并删除临时文件
     */
    public void cancel() {
        synchronized (this) {
            if (state == STATE_CANCELED || state == STATE_COMPLETED) {
                return;
            }
            state = STATE_CANCELED;
        }
        disconnectAll();
        // 下载线程还在运行时，它退出前也会再删除一次
        tempFile.delete();
        notifyEvent(EVENT_CANCELED, null);
    }

    private void download() {
        int retries = 0;
        // Each pass resumes from what the pieces already hold; maxRetries 2 allows three passes
        // before failing.
        while (true) {
            try {
                downloadPieces();
                // finish runs only if no pause or cancel came during the transfer.
                if (isRunning()) {
                    finish();
                }
                break;
            } catch (IOException e) {
                // Errors caused by pause or cancel end the loop without a failure event.
                if (!isRunning()) {
                    break;
                }
                if (retries >= maxRetries) {
                    state = STATE_FAILED;
                    notifyEvent(EVENT_FAILED, e.getMessage());
                    break;
                }
                retries++;
            }
        }
        if (state == STATE_CANCELED) {
            tempFile.delete();
        }
    }

    /**
     * 第一次下载时先请求整个文件（Range: bytes=0-）得到文件大小和是否支持分块，
     * 这个连接接着用来下载第一块；其余各块各开一个线程。
     */
    private void downloadPieces() throws IOException {
        HttpURLConnection first = null;
        // Only the first pass probes the server; later passes keep the existing pieces and their
        // offsets.
        if (pieces.isEmpty()) {
            File parent = tempFile.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            // The open range bytes=0- asks for the whole file: a 206 reply proves range support
            // and carries the total in Content-Range, a 200 reply only Content-Length, which may
            // be -1.
            first = open(0, -1);
            int code = first.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                close(first);
                throw new IOException("HTTP " + code);
            }
            boolean ranged = code == HttpURLConnection.HTTP_PARTIAL;
            long total = ranged ? parseTotal(first.getHeaderField("Content-Range")) : first.getContentLengthLong();
            fileSize = total;
            // Pre-sizing the file lets each piece seek to its own offset and write out of order.
            RandomAccessFile file = new RandomAccessFile(tempFile, "rw");
            try {
                if (total > 0) {
                    file.setLength(total);
                }
            } finally {
                file.close();
            }
            // Several pieces only with range support and at least one byte per thread; 1000 bytes
            // over 3 threads gives blockSize 333 and ranges 0-332, 333-665 and 666-999, the last
            // taking the remainder.
            int count = ranged && total >= threadCount ? threadCount : 1;
            long blockSize = total > 0 ? total / count : -1;
            for (int i = 0; i < count; i++) {
                long start = blockSize < 0 ? 0 : i * blockSize;
                // With unknown size there is one piece from 0 with end -1, read until the stream
                // ends.
                long end = total <= 0 ? -1 : (i == count - 1 ? total - 1 : start + blockSize - 1);
                pieces.add(new PieceInfo(i, start, end, 0, url));
            }
        }

        // One slot per piece so threads never write the same element; the first error in piece
        // order is rethrown once all threads have ended.
        final IOException[] errors = new IOException[pieces.size()];
        List<Thread> threads = new ArrayList<Thread>();
        for (int i = 1; i < pieces.size(); i++) {
            final int index = i;
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        downloadPiece(pieces.get(index), null);
                    } catch (IOException e) {
                        errors[index] = e;
                    }
                }
            }, "DownloadTask-" + i);
            threads.add(thread);
            thread.start();
        }
        try {
            // Piece 0 runs on this thread and reuses the probe connection when there is one; on
            // later passes first is null and it opens its own.
            downloadPiece(pieces.get(0), first);
        } catch (IOException e) {
            errors[0] = e;
        }
        for (Thread thread : threads) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                // The interrupt flag is restored and the remaining threads are still joined.
                Thread.currentThread().interrupt();
            }
        }
        for (IOException error : errors) {
            if (error != null) {
                throw error;
            }
        }
    }

    private void downloadPiece(PieceInfo piece, HttpURLConnection conn) throws IOException {
        long from = piece.startPos + piece.completeSize;
        // A finished piece needs no request; a passed probe connection is closed and unregistered.
        if (piece.endPos >= 0 && from > piece.endPos) {
            close(conn);
            return;
        }
        if (conn == null) {
            conn = open(from, piece.endPos);
        }
        InputStream in = null;
        RandomAccessFile out = null;
        try {
            int code = conn.getResponseCode();
            // A 200 to a request from a non-zero offset means the whole file is coming; a single
            // piece restarts from its start and takes its bytes back out of completedSize, while
            // several pieces cannot share one full response.
            if (code == HttpURLConnection.HTTP_OK && from > 0) {
                // 服务器不支持续传，只有一块时从头重新下载
                if (pieces.size() > 1) {
                    throw new IOException("Range not supported");
                }
                completedSize.addAndGet(-piece.completeSize);
                piece.completeSize = 0;
                from = piece.startPos;
            } else if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                throw new IOException("HTTP " + code);
            }
            in = conn.getInputStream();
            out = new RandomAccessFile(tempFile, "rw");
            out.seek(from);
            byte[] buffer = new byte[8192];
            int read;
            // isRunning is checked before each read, so a pause stops within one 8 KB buffer.
            while (isRunning() && (read = in.read(buffer)) != -1) {
                if (piece.endPos >= 0) {
                    // Bytes still owed to this piece; the probe connection streams the whole file,
                    // so with piece 0 at 0-332 the loop stops after 333 bytes even though more
                    // data arrives.
                    long left = piece.endPos - (piece.startPos + piece.completeSize) + 1;
                    if (left <= 0) {
                        break;
                    }
                    if (read > left) {
                        read = (int) left;
                    }
                }
                out.write(buffer, 0, read);
                piece.completeSize += read;
                long done = completedSize.addAndGet(read);
                DownloadProgressListener listener = progressListener;
                if (listener != null) {
                    // Reported from whichever piece thread wrote, with the running total across
                    // all pieces.
                    listener.onProgressChanged(url, done, fileSize, tag);
                }
            }
            // A stream that ends before the piece is full counts as an error, so the next pass
            // resumes from the new completeSize.
            if (isRunning() && piece.endPos >= 0
                    && piece.startPos + piece.completeSize <= piece.endPos) {
                throw new IOException("Connection closed early");
            }
            if (isRunning() && piece.endPos < 0) {
                // 文件大小未知时读到结尾即完成
                piece.endPos = piece.startPos + piece.completeSize - 1;
                fileSize = completedSize.get();
            }
        } catch (IOException e) {
            // Once paused or canceled, the I/O error from a disconnected stream is expected and
            // swallowed.
            if (!isRunning()) {
                return;
            }
            throw e;
        } finally {
            BaseFileUtils.closeQuietly(in);
            BaseFileUtils.closeQuietly(out);
            // Closing also removes the connection from the shared list.
            close(conn);
        }
    }

    private void finish() throws IOException {
        File dest = new File(savePath);
        // An existing target is replaced; a failed delete or rename raises an IOException, which
        // download() treats like a transfer error and retries.
        if (dest.exists() && !dest.delete()) {
            throw new IOException("Cannot replace " + savePath);
        }
        if (!tempFile.renameTo(dest)) {
            throw new IOException("Cannot save " + savePath);
        }
        // State is checked again under the lock, so a pause or cancel that landed during the
        // rename is not overwritten by COMPLETED.
        synchronized (this) {
            if (!isRunning()) {
                return;
            }
            state = STATE_COMPLETED;
        }
        DownloadProgressListener listener = progressListener;
        if (listener != null) {
            // A last progress call with the final totals, then the completed event carrying the
            // saved path.
            listener.onProgressChanged(url, completedSize.get(), fileSize, tag);
        }
        notifyEvent(EVENT_COMPLETED_WITH_CONTENT, savePath);
    }

    private HttpURLConnection open(long from, long to) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(CONNECT_TIMEOUT);
        conn.setReadTimeout(READ_TIMEOUT);
        // A negative end leaves the range open, as in bytes=0-.
        conn.setRequestProperty("Range", "bytes=" + from + "-" + (to >= 0 ? String.valueOf(to) : ""));
        // Registering before the running check closes the gap with pause: a connection added
        // before disconnectAll copies the list gets disconnected, and one added after it sees the
        // already-changed state below.
        synchronized (connections) {
            connections.add(conn);
        }
        if (!isRunning()) {
            close(conn);
            throw new IOException("Stopped");
        }
        return conn;
    }

    private void close(HttpURLConnection conn) {
        if (conn != null) {
            synchronized (connections) {
                connections.remove(conn);
            }
            conn.disconnect();
        }
    }

    private void disconnectAll() {
        List<HttpURLConnection> active;
        synchronized (connections) {
            // Copied and cleared under the lock, disconnected outside it; a later close of the
            // same connection finds nothing to remove.
            active = new ArrayList<HttpURLConnection>(connections);
            connections.clear();
        }
        for (HttpURLConnection conn : active) {
            conn.disconnect();
        }
    }

    /**
     * Content-Range: bytes 0-99/1234 中的总长度
     */
    private static long parseTotal(String contentRange) {
        if (contentRange != null) {
            int slash = contentRange.lastIndexOf('/');
            if (slash >= 0) {
                try {
                    // Text after the last slash; a total of * or any other unparsable value gives
                    // -1, which is handled as unknown size.
                    return Long.parseLong(contentRange.substring(slash + 1).trim());
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return -1;
    }

    private boolean isRunning() {
        // Both must hold: stopped keeps an old worker down while state is already DOWNLOADING for
        // its successor.
        return state == STATE_DOWNLOADING && !stopped;
    }

    private void notifyEvent(int event, Object arg) {
        if (stateListener != null) {
            // Runs on whichever thread raised the event: the caller of start or cancel, or a
            // download thread.
            stateListener.onTaskEvent(url, event, arg);
        }
    }
}

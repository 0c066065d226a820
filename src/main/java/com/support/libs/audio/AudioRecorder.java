/*
 * Records microphone audio into an AMR-NB file in the temp folder from StoragePaths, using one
 * shared instance from getInstance. start() builds a new MediaRecorder for each take, names the
 * file after the current time in milliseconds, and tells the listener only once recording has
 * begun. getAmplitudeLevel samples loudness while the recording flag is set. stopRecorder releases
 * the recorder, and discard stops it and deletes the last file. outputPath keeps the last file's
 * path until discard clears it.
 */
package com.support.libs.audio;

import android.media.MediaRecorder;
import android.text.TextUtils;

import com.support.libs.config.StoragePaths;

import java.io.File;
import java.io.IOException;

/**
 * 音频录制
 */
public class AudioRecorder {
    /**
     * Created lazily by getInstance; every caller shares this one recorder state.
     */
    private static AudioRecorder instance;
    private String outputPath;
    private MediaRecorder recorder;
    /**
     * Set true only after prepare() and start() both succeed; getAmplitudeLevel checks it before
     * touching the recorder.
     */
    private boolean recording;
    public RecordListener listener;

    public static AudioRecorder getInstance() {
        if (instance == null) {
            synchronized (AudioRecorder.class) {
                if (instance == null) {
                    instance = new AudioRecorder();
                }
            }
        }
        return instance;
    }

    /**
     * Scales the peak amplitude since the last call (0 to 32767) into 1..level; with level 7 and a
     * peak of 16384, 16384*7/32768 = 3, plus 1 gives 4, and any exception gives 1.
     */
    public int getAmplitudeLevel(int level) {
        if(recording) {
            try {
                //振幅1到level
                return recorder.getMaxAmplitude() * level / 32768 + 1;
            } catch(Exception ignored) {
            }
        }
        return 1;
    }

    public void setListener(RecordListener listener) {
        this.listener = listener;
    }

    public void start() {
        try {
            // Cleared first so a failed prepare or start leaves the flag false and amplitude reads
            // return 1.
            recording = false;
            File tempFile = new File(StoragePaths.tempDir);
            if (!tempFile.exists()) {
                tempFile.mkdirs();
            }
            String filename = System.currentTimeMillis() + ".amr";
            File output = new File(tempFile, filename);
            // Stored before the recorder is prepared, so discard can still delete the path even if
            // starting fails.
            outputPath = output.getAbsolutePath();
            recorder = new MediaRecorder();
            recorder.setOutputFile(output.getAbsolutePath());
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            // The listener below is reached only when prepare and start both return without
            // throwing.
            recorder.prepare();
            recorder.start();
            recording = true;
            if (listener != null) {
                listener.onRecordStarted();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void stopRecorder() {
        if (recorder != null) {
            // reset returns the recorder to its idle state; dropping the reference makes the next
            // start build a fresh MediaRecorder.
            recorder.reset();
            recorder = null;
        }
    }

    public void discard() {
        stopRecorder();
        // A null or empty path means nothing to delete; clearing it makes getOutputPath return
        // null afterwards.
        if (!TextUtils.isEmpty(outputPath)) {
            File tempFile = new File(outputPath);
            tempFile.delete();
            outputPath =null;
        }
    }

    public String getOutputPath() {
        return outputPath;
    }


    public interface RecordListener {
        void onRecordStarted();
    }
}

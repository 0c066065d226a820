/*
 * Measures a transparent SurfaceView so it fits the video size held by the VideoPlayerManager
 * singleton, keeping that size's aspect ratio within the parent's measure specs. Both constructors
 * set the transparent format, and onMeasure reads the video size on every pass, falling back to
 * plain default sizes until both dimensions are positive.
 */
package com.valrara.chunyu.widget;

import android.content.Context;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.SurfaceView;

class ResizeSurfaceView extends SurfaceView {

    public ResizeSurfaceView(Context context) {
        super(context);
        getHolder().setFormat(PixelFormat.TRANSPARENT);
    }

    public ResizeSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().setFormat(PixelFormat.TRANSPARENT);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int videoWidth = VideoPlayerManager.getInstance().videoWidth, videoHeight = VideoPlayerManager.getInstance().videoHeight;
        // getDefaultSize gives the video size for an UNSPECIFIED spec and the spec size otherwise;
        // these values stand while the video size is not yet known.
        int width = getDefaultSize(videoWidth, widthMeasureSpec);
        int height = getDefaultSize(videoHeight, heightMeasureSpec);
        if(videoWidth > 0 && videoHeight > 0) {

            int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
            int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
            int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
            int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
            height = heightSpecSize;
            if (widthSpecMode == MeasureSpec.EXACTLY && heightSpecMode == MeasureSpec.EXACTLY) {
                // keep the video's aspect ratio inside the exact bounds
                if(videoWidth * height < widthSpecSize * videoHeight) {
                    width = height * videoWidth / videoHeight;
                } else if(videoWidth * height > widthSpecSize * videoHeight) {
                    height = widthSpecSize * videoHeight / videoWidth;
                    width = widthSpecSize;
                } else {
                    width = widthSpecSize;
                }
            }
            else if(widthSpecMode == MeasureSpec.EXACTLY) {
                width = widthSpecSize;
                height = widthSpecSize * videoHeight / videoWidth;
                if(heightSpecMode == MeasureSpec.AT_MOST && height > heightSpecSize) {
                    height = heightSpecSize;
                }
            }
            else if(heightSpecMode == MeasureSpec.EXACTLY) {
                height = heightSpecSize;
                width = heightSpecSize * videoWidth / videoHeight;
                if(widthSpecMode == MeasureSpec.AT_MOST && width > widthSpecSize) {
                    width = widthSpecSize;
                }
            }
            else {
                // With neither side exact, start from the video's own size and shrink it to any
                // AT_MOST limit, height first and then width, rescaling the other side each time
                // so the ratio holds.
                width = videoWidth;
                height = videoHeight;
                if(heightSpecMode == MeasureSpec.AT_MOST && height > heightSpecSize) {
                    height = heightSpecSize;
                    width = height * videoWidth / videoHeight;
                }
                if(widthSpecMode == MeasureSpec.AT_MOST && width > widthSpecSize) {
                    width = widthSpecSize;
                    height = width * videoHeight / videoWidth;
                }
            }
        }
        setMeasuredDimension(width, height);
    }


}

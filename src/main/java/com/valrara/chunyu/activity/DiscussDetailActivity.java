/*
 * Shows one discussion topic with its author, text, pictures and like and dislike counts, and lets
 * the user vote on it. setupView reads the avatar url, name and topic id from the intent, prepares
 * an image viewer for full-screen pictures, binds the views and requests the topic. queryCallback
 * fills the text, pictures and counts and stores the user's current vote in likedState. Tapping
 * the like or dislike area calls likeTopic, whose callback adjusts the counts, selects and bounces
 * the chosen icon and writes the counts to the content provider row for this topic. Going back
 * returns result code 1 once a vote has succeeded.
 */
package com.valrara.chunyu.activity;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.support.libs.activity.BaseActivity;
import com.support.libs.utils.LayoutUtils;
import com.support.libs.utils.ToastUtils;
import com.support.libs.volley.callback.JsonCallback;
import com.valrara.chunyu.ActivityApi;
import com.valrara.chunyu.R;
import com.valrara.chunyu.manager.AccountManager;
import com.valrara.chunyu.util.CommonUtils;
import com.valrara.chunyu.provider.ChunyuContract;
import com.valrara.chunyu.watch.ImageWatcher;
import com.valrara.chunyu.widget.MessagePicturesLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiscussDetailActivity extends BaseActivity implements ImageWatcher.OnImageChangedListener {
    private LinearLayout likeLayout;
    private LinearLayout dislikeLayout;
    private TextView likeCountView;
    private TextView dislikeCountView;
    private ImageView likeIcon;
    private ImageView dislikeIcon;

    private String headUrl;
    private String userName;
    private String discussId;
    private TextView titleView;
    private TextView contentView;
    private List<String> pictureUrls;
    private MessagePicturesLayout picturesLayout;
    private ImageView headImage;
    private ImageWatcher imageWatcher;

    /**
     * Set after any successful vote; it makes back navigation return result code 1.
     */
    private boolean likeChanged;
    /**
     * Counts last read from the server or adjusted after a vote; each vote request sends them
     * along.
     */
    private int likeNumber;
    private int dislikeNumber;
    /**
     * The user's vote: 1 liked, -1 disliked, and 0 leaves both icons as the layout set them.
     */
    private int likedState;

    @Override
    protected int getLeftButtonResId() {
        return R.drawable.back_bk;
    }

    @Override
    protected void clickLeftButton() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View focusView = getCurrentFocus();
        imm.hideSoftInputFromWindow(focusView == null ? null : focusView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        if(likeChanged) {
            setResult(1);
        }
        super.clickLeftButton();
    }

    @Override
	public int getLayoutResource() {
		return R.layout.fragment_discuss_detail_layout;
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	protected void setupView() {
        headUrl = getIntent().getStringExtra("head_url");
        userName = getIntent().getStringExtra("name");
        discussId = getIntent().getStringExtra("discuss_id");
        pictureUrls = new ArrayList<String>();
        picturesLayout = (MessagePicturesLayout) findViewById(R.id.img_picture_layout);
        picturesLayout.setCallback(new MessagePicturesLayout.Callback() {
            @Override
            public void onPictureClick(ImageView clickImageView, List<ImageView> totalImageView, List<String> pictures) {
                // Hides the keyboard before the viewer covers the screen.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                View focusView = getCurrentFocus();
                imm.hideSoftInputFromWindow(focusView == null ? null : focusView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                // Opens the viewer at the tapped image, along with every image view of the layout
                // and their urls.
                imageWatcher.show(clickImageView, totalImageView, pictures);
            }
        });

        // without an immersive status bar the watcher has to leave room for it
        int padding = isImmersiveStatusBar() ? 0 : LayoutUtils.getStatusBarHeight(this);
        // Without an immersive status bar, the viewer is offset by the status bar height; it shows
        // the loading placeholder while an image loads and reports page changes to this activity.
        imageWatcher = ImageWatcher.Builder.with(this).setStatusBarHeight(padding).setPlaceholderRes(R.drawable.default_loading)
                .setOnImageChangedListener(this).setLoader(new ImageWatcher.Loader() {
            @Override
            public void load(Context context, String url, final ImageWatcher.LoadCallback loader) {
                // Bridges each viewer load to Glide, handing over the bitmap, the start
                // placeholder and the failure drawable as Glide reports them.
                Glide.with(context).load(url).asBitmap().into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                        loader.onResourceReady(resource);
                    }

                    @Override
                    public void onLoadStarted(Drawable placeholder) {
                        loader.onLoadStarted(placeholder);
                    }

                    @Override
                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
                        loader.onLoadFailed(errorDrawable);
                    }
                });
            }
        }).create();

        headImage = (ImageView) findViewById(R.id.img_head);
        titleView = (TextView) findViewById(R.id.tv_title);
        contentView = (TextView) findViewById(R.id.question_content);
        likeIcon = (ImageView) findViewById(R.id.img_like);
        dislikeIcon = (ImageView) findViewById(R.id.img_no_like);
        dislikeCountView = (TextView) findViewById(R.id.text_no_like_number);
        likeCountView = (TextView) findViewById(R.id.text_like_number);
        likeLayout = (LinearLayout) findViewById(R.id.img_like_layout);
        dislikeLayout = (LinearLayout) findViewById(R.id.img_no_like_layout);

        titleView.setText(userName);
        // The avatar loads without Glide's fade animation.
        Glide.with(this).load(headUrl).dontAnimate().into(headImage);
        // Text, pictures and counts arrive later through queryCallback.
        loadTopics();

        likeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // "1" is the like state and "-1" the dislike state that likeTopic sends.
                likeTopic("1");
            }
        });

        dislikeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                likeTopic("-1");
            }
        });
	}

    protected void loadTopics() {
        Map<String, String> params = new HashMap<>();
        params.put("token", AccountManager.getToken());
        // Always asks for page 1 with size 20 on channel "1"; the callback reads only the "topic"
        // object.
        params.put("page", String.valueOf(1));
        params.put("size", String.valueOf(20));
        params.put("id", discussId);
        params.put("channel", "1");
        ActivityApi.request(this, "https://api.example/mei/api/v1/topic/query_topic", params, queryCallback, false);
    }

    JsonCallback queryCallback = new JsonCallback() {

        @Override
        public void onSuccess(JSONObject json, Map<String, String> params) {
            JSONObject responseObj = json.optJSONObject("result");
            try {
                // getInt throws JSONException when the code is missing or not a number, and the
                // catch below then skips the whole update.
                if (responseObj.getInt("code") == 0) {
                    JSONObject dataObject = json.optJSONObject("data");
                    if (dataObject != null) {
                        JSONObject topicObject = dataObject.optJSONObject("topic");
                        if (topicObject != null) {
                            likedState = topicObject.optInt("liked");
                            likeNumber = topicObject.optInt("like_num");
                            dislikeNumber = topicObject.optInt("dislike_num");

                            if(likeIcon != null && dislikeIcon != null
                                    && likeCountView != null && dislikeIcon != null) {
                                // A vote of 1 selects the like icon and -1 selects the dislike
                                // icon; 0 leaves both as they are.
                                if(likedState != 0) {
                                    likeIcon.setSelected(likedState == -1 ? false : true);
                                    dislikeIcon.setSelected(likedState == -1 ? true : false);
                                }
                                likeCountView.setText(CommonUtils.formatCount(String.valueOf(likeNumber)));
                                dislikeCountView.setText(CommonUtils.formatCount(String.valueOf(dislikeNumber)));
                            }

                            // the topic content is itself a JSON document
                            String topicContent = topicObject.optString("content");
                            // A content string that is not valid JSON, including the empty string
                            // optString returns when the field is missing, throws here, so the
                            // text and pictures stay unchanged.
                            JSONObject topicContentObj = new JSONObject(topicContent);
                            if (topicContentObj != null) {
                                String content = topicContentObj.optString("text");
                                if (contentView != null) {
                                    contentView.setText(content);
                                }
                                JSONArray imageArray = topicContentObj.optJSONArray("images");
                                if (imageArray != null) {
                                    int imageNum = imageArray.length();
                                    if (imageNum > 0 && pictureUrls != null) {
                                        // The list is cleared only when the new array has entries,
                                        // so an empty array keeps the previous pictures; null
                                        // entries are skipped.
                                        pictureUrls.clear();
                                        for (int i = 0; i < imageNum; i++) {
                                            JSONObject imageObject = imageArray.optJSONObject(i);
                                            if (imageObject != null) {
                                                String url = imageObject.optString("url");
                                                pictureUrls.add(url);
                                            }
                                        }
                                        if(picturesLayout != null && pictureUrls.size() > 0) {
                                            // The same url list is passed for both arguments.
                                            picturesLayout.set(pictureUrls, pictureUrls);
                                        }
                                    }
                                }

                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onError(String error) {
        }
    };

    private void likeTopic(final String state) {
        Map<String, String> params = new HashMap<>();
        // A vote is sent only when the current user has a non-empty token; otherwise the tap does
        // nothing.
        String token = AccountManager.getCurrentUser().token;
        if (!TextUtils.isEmpty(token)) {
            params.put("token", token);
            params.put("id", discussId);
            // The current counts travel with the request, and the callback reads them back from
            // params rather than from the fields.
            params.put("like_number", String.valueOf(likeNumber));
            params.put("no_like_number", String.valueOf(dislikeNumber));
            params.put("state", state);
            ActivityApi.request(this, "https://api.example/mei/api/v1/topic/like_topic", params, new JsonCallback() {
                @Override
                public void onSuccess(JSONObject json, Map<String, String> params) {
                    try {
                        // A vote counts only when ActivityApi.isSuccess passes and the result code
                        // is the string "0".
                        if (ActivityApi.isSuccess(json)) {
                            JSONObject resultObj = json.optJSONObject("result");
                            String code = resultObj.optString("code");
                            if(TextUtils.equals(code, "0")) {
                                likeChanged = true;
                                // The new counts are rebuilt from the values sent and then
                                // adjusted by the old vote.
                                likeNumber = CommonUtils.parseInt(params.get("like_number"));
                                dislikeNumber = CommonUtils.parseInt(params.get("no_like_number"));
                                int responseState = CommonUtils.parseInt(params.get("state"));

                                ContentValues values = new ContentValues();
                                // Example: like 10, dislike 3 and likedState -1, then like is
                                // tapped (state 1): like becomes 11, dislike 2 and likedState 1. A
                                // dislike after a like lowers the like count by one and raises the
                                // dislike count by one.
                                if(responseState == 1) {
                                    likeNumber = likeNumber + 1;
                                    if(likedState == -1) {
                                        dislikeNumber = dislikeNumber - 1;
                                    }
                                } else if(responseState == -1) {
                                    if(likedState == 1) {
                                        likeNumber = likeNumber - 1;
                                    }
                                    dislikeNumber = dislikeNumber + 1;
                                }
                                likedState = responseState;

                                if(likeCountView != null && dislikeCountView != null
                                        && likeIcon != null && dislikeIcon != null) {
                                    likeCountView.setText(CommonUtils.formatCount(String.valueOf(likeNumber)));
                                    dislikeCountView.setText(CommonUtils.formatCount(String.valueOf(dislikeNumber)));

                                    // State 1 selects the like icon and clears the dislike icon;
                                    // any other state does the reverse.
                                    likeIcon.setSelected(responseState == 1 ? true : false);
                                    dislikeIcon.setSelected(responseState == 1 ? false : true);

                                    // Only the icon just chosen bounces.
                                    playBounceAnimation(responseState == 1 ? likeIcon : dislikeIcon);
                                }

                                // The dislike count is stored under "reply_number", and "status"
                                // holds the state string; only rows whose share_id equals
                                // discussId are updated.
                                values.put("like_number", likeNumber);
                                values.put("reply_number", dislikeNumber);
                                values.put("status", params.get("state"));
                                getContentResolver().update(ChunyuContract.DynamicTable.contentUri, values, "share_id =? ", new String[]{discussId});
                                ToastUtils.showMessage(DiscussDetailActivity.this,                                responseState == 1 ? "顶一下" : "踩一下");
                            }
                        }
                    } catch (Exception e) {
                        // Any exception, including one from the provider update, is printed and
                        // dropped, and the fields already changed keep their new values.
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(String error) {
                }
            }, false);
        }
    }

    private void playBounceAnimation(ImageView likeIcon) {
        // Scales 1 → 1.5 → 1 on both axes together over 1000 ms.
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(likeIcon, "scaleX", 1f, 1.5f, 1f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(likeIcon, "scaleY", 1f, 1.5f, 1f);
        AnimatorSet animSet = new AnimatorSet();
        animSet.setDuration(1000);
        // An interpolator set on the AnimatorSet is applied to each of its child animators.
        animSet.setInterpolator(new ElasticInterpolator(0.4f));
        animSet.playTogether(scaleX, scaleY);
        animSet.start();
    }

    // decaying sine wave that overshoots and settles at 1
    public class ElasticInterpolator implements Interpolator {
        /**
         * Share of the input range taken by one swing of the sine wave.
         */
        private float period;

        public ElasticInterpolator (float period) {
            this.period = period;
        }

        @Override
        public float getInterpolation(float x) {
            // At x = 0 this gives 2^0·sin(−π/2) + 1 = 0, and at x = 1 it gives about
            // 2^−10·sin(4.5π) + 1 ≈ 1.001. With period 0.4, each swing lasts 0.4 of the run, and
            // the 2^(−10x) factor shrinks the overshoot.
            return (float) (Math.pow(2, -10 * x) * Math.sin((x - period / 4) * (2 * Math.PI) / period) + 1);
        }
    }

    @Override
    public void onImageChanged(ImageView clickImageView, String url, int currentPosition) {
    }
}

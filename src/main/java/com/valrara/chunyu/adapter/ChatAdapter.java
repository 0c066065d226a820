/*
 * Binds ChatMessage items to a single row layout for a chat RecyclerView, showing time headers,
 * avatars, text, images or voice clips, send state and an edit-mode checkbox. Voice playback is
 * driven by playHandler: a click, a rebind or a finished clip posts a what=0 Message whose Bundle
 * asks for a start, pause, switch or countdown tick. The handler updates a message's playState and
 * asks the RecyclerView's adapter to refresh. bindItem then starts the AudioPlayer through
 * updateVoiceState when it finds playState 1 at playingIndex. While a clip plays, the handler
 * reposts itself every second to count remainingLength down and move the SeekBar; at zero it marks
 * the clip finished and refreshes the next voice message, which bindItem starts if its playState
 * is 0. messageIds mirrors the list by id so addMessage can drop duplicates.
 */
package com.valrara.chunyu.adapter;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.support.libs.utils.DeviceUtil;
import com.support.libs.utils.SpannableUtils;
import com.valrara.chunyu.R;
import com.valrara.chunyu.activity.ImageActivity;
import com.valrara.chunyu.manager.AccountManager;
import com.valrara.chunyu.model.ChatMessage;
import com.valrara.chunyu.util.AudioPlayer;
import com.valrara.chunyu.util.CommonUtils;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ChatAdapter extends com.support.libs.adapter.BaseRecyclerAdapter<ChatMessage, RecyclerView.ViewHolder> {

    private RecyclerView recyclerView;

    private AudioPlayer player;
    /**
     * Position of the voice message that playback requests act on; -1 means none has been chosen
     * yet, and the handler then ignores play requests.
     */
    private int playingIndex = -1;
    private OnResendListener resendListener;
    private int chatType;
    /**
     * Position of the row most recently started, or scanned by the auto-advance loop; onClick
     * compares it with the clicked row to detect a switch.
     */
    private int lastPlayingIndex = -1;
    /**
     * Seconds still left on the current clip's countdown; bindItem reads it to restore the SeekBar
     * when a playing row is rebound.
     */
    private int remainingLength;

    private boolean editMode;

    private List<String> playedIds;

    /**
     * Maps message id to message so addMessage, containsMessage and containsId can find duplicates
     * without scanning the list.
     */
    private HashMap<Integer, ChatMessage> messageIds = new HashMap<>();

    /**
     * The no-argument Handler binds to the Looper of the thread that creates the adapter, so every
     * tick and state change runs on that thread.
     */
    private Handler playHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            Object[] holders = (Object[]) msg.obj;
            boolean isPlaying = bundle.getBoolean("playing");
            boolean isSwitched = bundle.getBoolean("is_switch", false);
            int lastIndex = bundle.getInt("last_index", -1);
            int index = bundle.getInt("index");
            boolean isReceive = bundle.getBoolean("isReceive");
            // One second is taken off for each tick. Example: a 3 s clip starts with length 3, so
            // the first tick sees 2 and sets progress 3 - 2 = 1.
            int length = bundle.getInt("length") - 1;
            int isPause = bundle.getInt("is_play");
            boolean isPlayUpdate = bundle.getBoolean("is_play_update");
            if (isPlaying) {
                if (length <= 0) {
                    // Every message built in this class carries three views (button, bar, dot).
                    // The clip's playState becomes 2 once the countdown reaches zero.
                    if (holders.length == 3) {
                        ChatMessage message = items.get(index);
                        // The message is taken out and put back at index with its new playState,
                        // so its position in the list stays the same.
                        if (items.remove(message)) {
                            message.playState = 2;
                            items.add(index, message);
                        }
                        // notifyItemChanged and notifyDataSetChanged are called on the RecyclerView's adapter, so
                        // their effect depends on that adapter's class.
                        recyclerView.getAdapter().notifyItemChanged(index);
                    }
                    if (playingIndex < items.size()) {
                        // advance to the next voice message after the one that finished
                        for (int i = playingIndex + 1; i < items.size(); i++) {
                            // lastPlayingIndex is updated on each step, so if no later voice
                            // message exists it ends at the last position.
                            lastPlayingIndex = i;
                            ChatMessage _message = items.get(lastPlayingIndex);
                            if (_message != null && _message.type == 3) {
                                // Refreshing the next voice row lets bindItem start it when its
                                // playState is 0 and it matches lastPlayingIndex.
                                recyclerView.getAdapter().notifyItemChanged(lastPlayingIndex);
                                break;
                            }
                        }
                    }
                    return;
                } else {
                    Bundle _bundle = new Bundle();
                    if (holders.length == 3) {
                        Object obj1 = holders[1];
                        if (obj1 != null && obj1 instanceof SeekBar) {
                            // Progress counts elapsed seconds: with allLength 5 and remaining 4
                            // the bar shows 1.
                            remainingLength = length;
                            ((SeekBar) obj1).setProgress(bundle.getInt("allLength") - remainingLength);
                        }
                    }
                    _bundle.putInt("length", remainingLength);
                    _bundle.putInt("allLength", bundle.getInt("allLength"));
                    _bundle.putBoolean("isReceive", isReceive);
                    _bundle.putBoolean("playing", true);
                    _bundle.putInt("index", index);
                    Message _msg = Message.obtain();
                    _msg.setData(_bundle);
                    _msg.what = 0;
                    _msg.obj = holders;
                    // The same three views are reposted one second later, carrying the remaining
                    // length, until it runs out.
                    playHandler.sendMessageDelayed(_msg, 1000);
                }
            } else {
                // is_play 3 is the pause request that onClick sends for the row already playing;
                // any pending tick is cancelled so the countdown stops.
                if (isPause == 3) {
                    if (player.isPlaying()) {
                        playHandler.removeMessages(0);
                        player.stop();
                        // The stopped player is replaced by a new AudioPlayer instance before the
                        // next play.
                        player = new AudioPlayer(context);
                    }
                    ChatMessage message = items.get(index);
                    if (items.remove(message)) {
                        message.playState = 3;
                        items.add(index, message);
                    }
                    recyclerView.getAdapter().notifyItemChanged(index);
                } else if (isPause == 0) {
                    if (playingIndex == -1) {
                        return;
                    }
                    playingIndex = index;
                    if (player != null && player.isPlaying()) {
                        playHandler.removeMessages(0);
                        player.stop();
                        player = new AudioPlayer(context);
                    }

                    // Switching to another message marks the previous one as paused. The whole
                    // list is then refreshed through notifyDataSetChanged().
                    if (lastIndex != -1 && isSwitched) {
                        ChatMessage message = items.get(lastIndex);
                        if (items.remove(message)) {
                            message.playState = 3;
                            items.add(lastIndex, message);
                        }
                        recyclerView.getAdapter().notifyDataSetChanged();
                    }
                    // Setting playState 1 and refreshing the row makes bindItem call
                    // updateVoiceState, which actually starts the audio.
                    if (isPlayUpdate) {
                        ChatMessage message = items.get(index);
                        if (items.remove(message)) {
                            message.playState = 1;
                            items.add(index, message);
                        }
                        recyclerView.getAdapter().notifyItemChanged(index);
                    }
                }
            }
        }
    };

    /**
     * The list is a CopyOnWriteArrayList, so removeById can remove an element while iterating
     * without a ConcurrentModificationException. playedIds is shared with the caller and gets
     * the ids of voice messages that were played.
     */
    public ChatAdapter(Context context, RecyclerView recyclerView,CopyOnWriteArrayList<ChatMessage> list, int type, List<String> playedIds) {
        super(context, list);
        this.recyclerView = recyclerView;
        this.chatType = type;
        this.playedIds = playedIds;
    }

    @Override
    public int getItemViewType(int position) {
        if (items != null) {
            if (position > -1 && position < items.size()) {
                return 0;
            } else {
                return 2;
            }
        }
        return 2;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent,viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((ChatViewHolder) holder,position);
    }

    /**
     * Resets the voice widgets of one row to match isPlaying (1 playing, 2 finished, others idle)
     * and, only for the row at playingIndex with isPlaying 1, starts the clip and the countdown.
     * Rows other than playingIndex are only reset visually.
     */
    protected void updateVoiceState(ImageView view, SeekBar bar, ImageView imgDot, int index, int isPlaying) {
        ChatMessage message = items.get(index);
        if (message!= null && message.type == 3) {
            if (player == null) {
                player = new AudioPlayer(context);
            }
            // A finished clip (2) leaves the player alone; any other state stops current audio
            // first so only one clip plays.
            if (isPlaying != 2 && player.isPlaying()) {
                player.stop();
                player = new AudioPlayer(context);
            }
            // Cancels any pending countdown tick before a new one may be posted.
            playHandler.removeMessages(0);
            view.setSelected(isPlaying == 1);
            bar.setVisibility(isPlaying == 1 ? View.VISIBLE : View.INVISIBLE);
            bar.setProgress(0);
            imgDot.setVisibility(View.GONE);
            if (playingIndex != -1 && playingIndex == index) {
                playingIndex = index;
                lastPlayingIndex = index;
                remainingLength = message.voiceLength;
                Message msg = Message.obtain();
                Bundle bundle = new Bundle();
                bundle.putInt("length", message.voiceLength);
                bundle.putInt("allLength", message.voiceLength);
                bundle.putBoolean("isReceive", message.direction == 0);
                bundle.putInt("is_play", isPlaying);
                bundle.putInt("index", index);
                bundle.putBoolean("playing", isPlaying == 1);
                msg.setData(bundle);
                msg.what = 0;
                msg.obj = new Object[]{view, bar, imgDot};
                // Example: a 3 s clip posts ticks at 0 s, 1 s and 2 s with lengths 3, 2 and 1; the
                // third tick reaches 0 and marks it finished.
                if (isPlaying == 1) {
                    // Starting audio also starts the one-second countdown. The message id is
                    // recorded once in playedIds, which getPlayedIds joins.
                    player.play(message.mediaUrl);
                    playHandler.sendMessage(msg);
                    if (!playedIds.contains(String.valueOf(message.id))) {
                        playedIds.add(String.valueOf(message.id));
                    }
                }
            }
        }
    }

    public void setResendListener(OnResendListener resendListener) {
        this.resendListener = resendListener;
    }

    /**
     * Fills one row from items at position; an out-of-range position or null holder or message
     * leaves the row untouched.
     */
    public void bindItem(ChatViewHolder vh, int position) {
        if(position > items.size() - 1 || position < 0 || vh == null){
            return;
        }
        ChatMessage message = items.get(position);
        if (message == null)
            return;
        long time = message.time;
        long preTime;
        if (position != 0) {
            // For the last row (other than row 0) preTime is its own time, so difTime is 0 and its
            // time header stays hidden.
            if (position != items.size() - 1) {
                preTime = items.get(position - 1).time;
            } else {
                preTime = items.get(position).time;
            }
            long difTime = time - preTime;
            // Example: rows 200 s apart give 200000 ms > 180000 ms, so the header is shown.
            if (difTime > 180 * 1000) {
                //大于3分钟时间显示
                String duration = CommonUtils.formatTime(time,
                        "yyyy-MM-dd HH:mm");
                vh.timeText.setVisibility(View.VISIBLE);
                vh.timeText.setText(duration);
            } else {
                vh.timeText.setVisibility(View.GONE);
            }
        } else {
            String duration = CommonUtils.formatTime(time,
                    "yyyy-MM-dd HH:mm");
            vh.timeText.setVisibility(View.VISIBLE);
            vh.timeText.setText(duration);
        }
        // Rows sent by the logged-in user take the avatar and nickname from AccountManager's
        // current user, not from the message.
        if (TextUtils.equals(message.userId, AccountManager.getUserId())) {
            String headerPath = AccountManager.getCurrentUser().headIcon;
            String gender = String.valueOf(AccountManager.getCurrentUser().sex);
            if (!TextUtils.isEmpty(gender) && TextUtils.equals("1", gender)) {
            }
            // The literal string "null" is treated like a missing path and falls back to the
            // default header.
            if (!TextUtils.isEmpty(headerPath) && !headerPath.equals("null")) {
                Glide.with(context).load(headerPath).dontAnimate().placeholder(R.drawable.default_header).into(vh.headImage);
            } else {
                vh.headImage.setImageResource(R.drawable.default_header);
            }
            String nickName = AccountManager.getCurrentUser().nickName;
            if (!TextUtils.isEmpty(nickName)) {
                vh.nameText.setText(nickName);
            }
        } else {
            if (!TextUtils.isEmpty(message.name)) {
                vh.nameText.setText(message.name);
            }
            // Only messages with direction 0 load message.avatarUrl; for other directions the head
            // image is not set here.
            if (message.direction == 0) {
                Glide.with(context).load(message.avatarUrl).dontAnimate().placeholder(R.drawable.default_header).into(vh.headImage);
            }
        }
        vh.headImage.setTag(R.id.chat_index, position);

        vh.selectBox.setVisibility(editMode ? View.VISIBLE : View.GONE);
        // The tag is set before setChecked because setChecked fires onCheckedChanged, which writes
        // the flag to the message at the tagged position; with a stale tag a recycled row would
        // overwrite another message.
        vh.selectBox.setTag(R.id.chat_index, position);
        vh.selectBox.setChecked(message.checked);

        int currentType = message.type;
        // Type 1 is shown through SpannableUtils at the text view's current size.
        if (currentType == 1) {
            vh.chatImage.setVisibility(View.GONE);
            vh.voiceLayout.setVisibility(View.GONE);
            vh.contentLayout.setVisibility(View.VISIBLE);

            SpannableString spannableString = SpannableUtils.toSpannable(context,
                    message.content, (int) vh.contentText.getTextSize());
            vh.contentText.setText(spannableString);
        } else if (currentType == 2) {
            vh.contentLayout.setVisibility(View.GONE);
            vh.voiceLayout.setVisibility(View.GONE);
            // 显示图像控件
            vh.chatImage.setVisibility(View.VISIBLE);
            vh.chatImage.setTag(R.id.chat_index, position);
            Glide.with(context).load(
                    message.mediaUrl).placeholder(R.drawable.default_loading)
                    .into(vh.chatImage);
        } else if (currentType == 3) {
            vh.chatImage.setVisibility(View.GONE);
            // 显示语音小红点
            vh.voiceDot.setVisibility(message.playState == 0 && chatType != 1 ? View.VISIBLE : View.GONE);
            vh.voiceButton.setSelected(message.playState == 1);
            vh.voiceProgress.setVisibility(message.playState == 1 ? View.VISIBLE : View.INVISIBLE);
            // A finished clip (playState 2) has its bar reset to zero.
            if(message.playState == 2){
                vh.voiceProgress.setProgress(0);
            }
            vh.contentLayout.setVisibility(View.GONE);
            vh.voiceLayout.setVisibility(View.VISIBLE);
            // 显示语音文字控件
            vh.voiceLengthText.setText(message.voiceLength + "s");
            // The bar's max is the clip length, so progress is measured in whole seconds.
            vh.voiceProgress.setMax(message.voiceLength);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) vh.voiceProgress.getLayoutParams();
            // Example: a 25 s clip falls in the 20–39 s band and gets an 80 dp bar.
            if (message.voiceLength >= 40) {
                layoutParams.width = DeviceUtil.dpToPx(120, context.getResources());
            } else if (message.voiceLength >= 20) {
                layoutParams.width = DeviceUtil.dpToPx(80, context.getResources());
            } else {
                layoutParams.width = DeviceUtil.dpToPx(40, context.getResources());
            }
            vh.voiceProgress.setLayoutParams(layoutParams);
            // onClick reads these tags to build its request without looking the row up again.
            vh.voiceButton.setTag(R.id.chat_voice_text, vh.voiceLengthText);
            vh.voiceButton.setTag(R.id.chat_voice_bar, vh.voiceProgress);
            vh.voiceButton.setTag(R.id.chat_voice_dot, vh.voiceDot);
            vh.voiceButton.setTag(R.id.chat_length, message.voiceLength);
            vh.voiceButton.setTag(R.id.chat_is_pause, message.playState);
            vh.voiceButton.setTag(R.id.chat_index, position);
            // A playing row rebound while audio is still running keeps its progress; if the player
            // has stopped, updateVoiceState starts the clip.
            if (message.playState == 1 && playingIndex == position) {
                if (player != null && player.isPlaying()) {
                    if (message.voiceLength >= remainingLength) {
                        vh.voiceProgress.setProgress(message.voiceLength - remainingLength);
                    }
                    // The pending tick holds the previous views, so it is replaced by one holding
                    // this holder's views.
                    playHandler.removeMessages(0);

                    Bundle bundle = new Bundle();
                    bundle.putInt("length", remainingLength);
                    bundle.putInt("allLength", message.voiceLength);
                    bundle.putBoolean("isReceive", true);
                    bundle.putBoolean("playing", true);
                    bundle.putInt("index", position);
                    Message msg = Message.obtain();
                    msg.setData(bundle);
                    msg.what = 0;
                    msg.obj = new Object[]{vh.voiceButton, vh.voiceProgress, vh.voiceDot};
                    playHandler.sendMessageDelayed(msg, 1000);
                } else {
                    updateVoiceState(vh.voiceButton, vh.voiceProgress, vh.voiceDot, position, message.playState);
                }
            } else if (message.playState == 0 && lastPlayingIndex == position) {
                if (lastPlayingIndex != playingIndex) {
                    playingIndex = position;
                    remainingLength = message.voiceLength;
                    Message msg = Message.obtain();
                    Bundle bundle = new Bundle();
                    bundle.putInt("length", message.voiceLength);
                    bundle.putInt("allLength", message.voiceLength);
                    bundle.putBoolean("isReceive", true);
                    bundle.putInt("is_play", message.playState);
                    bundle.putBoolean("is_play_update", true);
                    bundle.putInt("index", position);
                    msg.setData(bundle);
                    msg.what = 0;
                    msg.obj = new Object[]{vh.voiceButton, vh.voiceProgress, vh.voiceDot};
                    playHandler.sendMessage(msg);
                }
            }

        } else {
            vh.chatImage.setVisibility(View.GONE);
            vh.voiceLayout.setVisibility(View.GONE);
            vh.contentLayout.setVisibility(View.VISIBLE);
            vh.contentText.setVisibility(View.VISIBLE);
            vh.voiceLengthText.setVisibility(View.GONE);
            if (!TextUtils.isEmpty(message.content)) {
                SpannableString spannableString = SpannableUtils
                        .toSpannable(
                                context,
                                message.content,
                                (int) vh.contentText
                                        .getTextSize());
                vh.contentText.setText(spannableString);
            } else {
                vh.contentText.setText(R.string.chat_end_session);
            }
        }

        // Only layouts with an error view show send state; sendState 2 hides the progress, 1 shows
        // it, 3 shows the failure views with the message and position tagged for resend. Other
        // values leave these views as a previous binding set them.
        if (message != null && vh.errorText != null) {
            if (message.sendState == 2) {
                vh.sendingView.setVisibility(View.INVISIBLE);
                vh.sendFailedView.setVisibility(View.GONE);
                vh.errorText.setVisibility(View.GONE);
            } else if (message.sendState == 1) {
                vh.sendingView.setVisibility(View.VISIBLE);
                vh.sendFailedView.setVisibility(View.GONE);
                vh.errorText.setVisibility(View.GONE);
            } else if (message.sendState == 3) {
                vh.sendingView.setVisibility(View.GONE);
                vh.sendFailedView.setVisibility(View.VISIBLE);
                vh.errorText.setVisibility(View.VISIBLE);
                vh.errorText.setTag(R.id.chat_index, message);
                vh.errorText.setTag(R.id.chat_position, position);

                vh.sendFailedView.setTag(R.id.chat_index, message);
                vh.sendFailedView.setTag(R.id.chat_position, position);
            }
        }

    }

    /**
     * Adds a message only if its id is not yet in messageIds; isFirst puts it at the top. A second
     * message with the same id is dropped and the first one kept. No refresh is triggered here.
     */
    public void addMessage(boolean isFirst,ChatMessage message) {
        ChatMessage _message = messageIds.get(message.id);
        if (_message == null) {
            messageIds.put(message.id, message);
            if (isFirst) {
                items.add(0, message);
            } else {
                items.add(message);
            }
        }
    }

    /**
     * A message is known by its id alone, so a different object with the same id counts as
     * contained.
     */
    public boolean containsMessage(ChatMessage message) {
        if (messageIds != null && messageIds.get(message.id) != null) {
            return true;
        }
        return false;
    }

    /**
     * viewType is ignored; every row uses the same layout, which holds views for all message
     * types.
     */
    public ChatViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_receive_item_edit_layout, parent, false);
        return new ChatViewHolder(view);
    }


    /**
     * Removes the first message with this id from both the list and messageIds. Iterating the
     * copy-on-write list walks a snapshot, so removing during the loop is allowed. No refresh is
     * triggered here.
     */
    public void removeById(int id) {
        for (ChatMessage message : items) {
            if (message.id == id) {
                items.remove(message);
                messageIds.remove(id);
                break;
            }
        }
    }

    /**
     * Clears the list and the id map together, so messages loaded again are not dropped as
     * duplicates.
     */
    @Override
    public void clear() {
        super.clear();
        messageIds.clear();
    }

    /**
     * Cancels pending countdown ticks and stops audio; playState, playingIndex and
     * lastPlayingIndex are left unchanged.
     */
    public void stopAudio(){
        playHandler.removeMessages(0);
        if(player != null){
            player.stop();
        }
    }

    /**
     * Joins playedIds with commas, e.g. ["12", "15"] gives "12,15"; an empty list gives an empty
     * string.
     */
    public String getPlayedIds() {
        StringBuilder builder = new StringBuilder();
        boolean flag = true;
        for (String id : playedIds) {
            if (flag) {
                flag = false;
            }else {
                builder.append(",");
            }
            builder.append(id);
        }
        return builder.toString();
    }

    public boolean containsId(int messageId) {
        if (messageIds != null && messageIds.get(messageId) != null) {
            return true;
        }
        return false;
    }

    /**
     * Caches the row's views and handles image taps, voice taps, the edit checkbox and the resend
     * actions.
     */
    public class ChatViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

        AppCompatCheckBox selectBox;

        ImageView headImage;
        TextView nameText;
        RelativeLayout contentLayout;
        TextView contentText;
        ImageView chatImage;
        LinearLayout voiceLayout;
        ImageView voiceButton;
        ImageView voiceDot;
        SeekBar voiceProgress;
        TextView voiceLengthText;
        TextView timeText;
        TextView errorText;
        View sendingView;
        View sendFailedView;

        public ChatViewHolder(View view) {
            super(view);
            selectBox = (AppCompatCheckBox) view.findViewById(R.id.select_cb);
            selectBox.setOnCheckedChangeListener(this);

            headImage = (ImageView) view.findViewById(R.id.chat_head);
            nameText = (TextView) view.findViewById(R.id.chat_name);
            contentLayout = (RelativeLayout) view.findViewById(R.id.chat_content_layout);
            contentText = (TextView) view.findViewById(R.id.chat_text);
            chatImage = (ImageView) view.findViewById(R.id.chat_image);
            voiceLayout = (LinearLayout) view.findViewById(R.id.chat_voice_layout);
            voiceButton = (ImageView) view.findViewById(R.id.chat_voice);
            voiceDot = (ImageView) view.findViewById(R.id.play_img_dot);
            voiceProgress = (SeekBar) view.findViewById(R.id.chat_progress);
            // Consuming every touch keeps the user from dragging the progress bar; only the
            // countdown moves it.
            voiceProgress.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
            voiceLengthText = (TextView) view.findViewById(R.id.chat_voice_length);
            timeText = (TextView) view.findViewById(R.id.chat_time);
            chatImage.setOnClickListener(this);
            voiceButton.setOnClickListener(this);
            // The send-state views are looked up only when the layout has an error text, and
            // bindItem checks errorText for null before using them.
            errorText = (TextView) view.findViewById(R.id.chat_error);
            if (errorText != null) {
                sendingView = view.findViewById(R.id.chat_sending);
                sendFailedView = view.findViewById(R.id.chat_send_failed);
                // Resend reads the message and position that bindItem tagged on this view for
                // sendState 3.
                sendFailedView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (resendListener != null) {
                            ChatMessage message = (ChatMessage) v.getTag(R.id.chat_index);
                            int position = (Integer) v.getTag(R.id.chat_position);
                            if (message != null) {
                                resendListener.onResend(message, position);
                            }
                        }
                    }
                });
                SpannableString spb = new SpannableString("重新发送");

                // The span receives the errorText widget as v, whose tags hold the message and
                // position set by bindItem.
                spb.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View v) {
                        if (resendListener != null) {
                            ChatMessage message = (ChatMessage) v.getTag(R.id.chat_index);
                            int position = (Integer) v.getTag(R.id.chat_position);
                            if (message != null) {
                                resendListener.onResend(message, position);
                            }

                        }
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                        ds.setColor(context.getResources().getColor(R.color.color_red_text));
                        ds.setUnderlineText(true);
                    }
                }, 0, spb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                errorText.append(spb);
                // Without LinkMovementMethod the ClickableSpan would not receive taps.
                errorText.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }
        @Override
        public void onClick(View v) {
            try {
                // A tap on a row whose tags were not set by bindItem fails when the tag is
                // unboxed, and the catch below swallows that.
                switch (v.getId()) {
                    case R.id.chat_image:
                        int index1 = (Integer) v.getTag(R.id.chat_index);
                        ChatMessage picMessage = items.get(index1);
                        String imageUrl = picMessage.mediaUrl;
                        ImageActivity.start(context, imageUrl);
                        break;
                    case R.id.chat_voice:
                        int index = (Integer) v.getTag(R.id.chat_index);
                        SeekBar bar = (SeekBar) v.getTag(R.id.chat_voice_bar);
                        ImageView img = (ImageView) v
                                .getTag(R.id.chat_voice_dot);
                        int length = (Integer) v.getTag(R.id.chat_length);
                        // The tap's request depends on the row's playState at its last binding.
                        int isPause = (Integer) v.getTag(R.id.chat_is_pause);
                        Message msg = Message.obtain();
                        Bundle bundle = new Bundle();
                        bundle.putInt("length", length);
                        bundle.putInt("allLength", length);
                        bundle.putBoolean("is_play_update", true);
                        bundle.putBoolean("isReceive", true);
                        bundle.putInt("index", index);
                        // The default request is play (0); the handler then marks the row playing
                        // and bindItem starts it.
                        bundle.putInt("is_play", 0);
                        // For an idle, finished or paused row, a different previously started row
                        // turns the request into a switch; otherwise this row becomes playingIndex
                        // directly.
                        if (isPause == 0 || isPause == 3 || isPause == 2) {
                            if (lastPlayingIndex != -1 && lastPlayingIndex != index) {
                                bundle.putBoolean("is_switch", true);
                                bundle.putInt("last_index", lastPlayingIndex);
                            } else {
                                playingIndex = index;
                            }
                        } else if (isPause == 1 && playingIndex == index) {
                            // Tapping the row that is playing sends a pause request instead.
                            bundle.putInt("is_play", 3);
                        }
                        msg.setData(bundle);
                        msg.what = 0;
                        msg.obj = new Object[]{v, bar, img};
                        playHandler.sendMessage(msg);
                        break;
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
            if (compoundButton.getTag(R.id.chat_index) != null) {
                int index = (Integer) compoundButton.getTag(R.id.chat_index);
                if (index < items.size() && index >= 0) {
                    ChatMessage message = items.get(index);
                    message.checked = checked;
                }
            }
        }
    }

    /**
     * Called from either resend control with the failed message and its row position.
     */
    public interface OnResendListener {
        void onResend(ChatMessage message, int position);
    }
}

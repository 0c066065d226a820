/*
 * A vertical wheel picker draws five rows of text centred on the selected entry and scales their
 * size and alpha by distance from the middle. Drags move the rows through moveOffset. A fling
 * starts a Scroller that onDraw drains frame by frame through updateScrollOffset, and each
 * moveOffset call invalidates, which keeps the animation looping. Once a half row is crossed,
 * lists of five or more entries rotate their contents so they wrap endlessly, while shorter lists
 * step the index and stop at their ends. When motion settles, the listener receives the centred
 * value.
 */
package com.support.libs.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import com.support.libs.R;
import com.support.libs.config.StoragePaths;

import java.util.ArrayList;
import java.util.List;

public class PickerView extends View implements GestureDetector.OnGestureListener {

    private Paint paint;
    private GestureDetector gestureDetector;

    /**
     * Pixel displacement of the rows from rest; positive moves them down. For long lists
     * moveOffset keeps it within about half a row of zero.
     */
    private float scrollOffset;
    private Scroller scroller = null;

    private Context context;
    /**
     * Set to -1 or 1 from the sign of the last move. The snap phase keeps moving this way one
     * pixel per frame.
     */
    private int scrollDirection;//滚动方向

    private int viewWidth;
    private int viewHeight;
    private float itemHeight;

    private float maxTextSize;
    private float minTextSize;
    /**
     * Working copy that the wheel rotates. originalItems keeps the caller's list for updateItems.
     */
    private List<String> items;
    private List<String> originalItems;


    //当前选中项
    private int curSelectedValue;
    private int normalColor=0x333333;
    private boolean useDefault=true;
    private boolean isDragging=false;

    public PickerView(Context context) {
        super(context);
        initView(context);
    }

    public PickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        this.scrollOffset = 0;
        this.context = context;
        this.scroller = new Scroller(this.getContext());
        this.gestureDetector = new GestureDetector(this.getContext(), this);
        items = new ArrayList<String>();

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(normalColor);

        // Text sizes are fixed units multiplied by the screen width factor, so the centre row is
        // drawn a third larger than the outer rows.
        maxTextSize = StoragePaths.widthScale * 32;
        minTextSize = StoragePaths.widthScale * 24;

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        viewHeight = this.getMeasuredHeight();
        viewWidth = this.getMeasuredWidth();

        //条目高度=总高度/5
        itemHeight = (viewHeight / 5);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        drawItems(canvas);

        // Runs after drawing. It calls moveOffset, which invalidates again, so frames keep coming
        // until the motion settles.
        updateScrollOffset();

    }

    /**
     * 刷新滚动偏移
     */
    private void updateScrollOffset() {

        if (this.scroller != null && this.scroller.computeScrollOffset()) {
            float dy;
            // onFling zeroes lastScrollY, so the first frame measures against the fling start and
            // not a previous position.
            if (lastScrollY == 0) {
                lastScrollY = this.scroller.getCurrY();

                dy = lastScrollY - this.scroller.getStartY();

            } else {
                dy = this.scroller.getCurrY() - lastScrollY;
                lastScrollY = this.scroller.getCurrY();
            }

            // The sign is flipped because Scroller Y grows with a downward fling, while moveOffset
            // subtracts its argument.
            moveOffset(-dy / StoragePaths.heightScale);
        } else {
            if (Math.abs(this.scrollOffset ) != 0 && !isDragging) {
                // With no fling left and the finger up, this nudges one pixel further in the last
                // direction. If the offset was 30 after moving down, it rises to the half row,
                // wraps to minus half, then climbs to near zero, landing on the next entry.
                moveOffset(scrollDirection >0?-1:1);

            }
        }
    }

    /**
     * 移动  scrollY
     *
     * @param scrollY
     */
    private void moveOffset( float scrollY) {

        scrollDirection=scrollY>0?-1:1;

        this.scrollOffset -= scrollY;

        // Five or more entries fill every visible row, so the list rotates and the index stays
        // fixed. Fewer entries move the index and clamp at both ends.
        if (items.size() >= 5) {
            if (this.scrollOffset > itemHeight / 2) {
                //如果是长列表，将最后一项添加到数据列表的头部
                shiftDown();
                this.scrollOffset -= itemHeight;
            } else if (this.scrollOffset < -itemHeight / 2) {
                shiftUp();
                this.scrollOffset += itemHeight;
            }
        } else {
            // At the first or last entry a move past the end is cancelled, and any fling is
            // stopped.
            if (this.curSelectedValue == 0 && scrollOffset > 0 || this.curSelectedValue == this.items.size() - 1 && scrollOffset < 0) {
                this.scroller.forceFinished(true);
                scrollOffset = 0;

            } else if (this.scrollOffset > itemHeight / 2) {
                this.scrollOffset -= itemHeight;
                this.curSelectedValue--;
            } else if (this.scrollOffset < -itemHeight / 2) {
                this.curSelectedValue++;
                this.scrollOffset += itemHeight;

            }
        }

        // Settles only when the offset is under 2 pixels, the step is under 5 and no finger is
        // down. It then snaps to rest and reports the centred value.
        if (Math.abs(this.scrollOffset)<2&&Math.abs(scrollY)<5&&!isDragging){
            this.scrollOffset=0;
            this.scroller.forceFinished(true);
            notifySelectChanged();
        }

        this.invalidate();
    }


    private void drawItems(Canvas canvas) {

        for (int i = -2; i < 3; i++) {
            int index = this.curSelectedValue + i;

            if (index > -1 && index < this.items.size()) {

                int flag = i < 0 ? -1 : 1;
                int step = Math.abs(i);

                // For itemHeight 100 and scrollOffset 20: row 0 gives 20 with scale 0.8, row -1
                // gives 80 with scale 0.2, and row 1 gives 120 with scale 0.
                float offset = step * itemHeight + flag * this.scrollOffset;
                float scale = computeScale(itemHeight, offset);

                float textSize = minTextSize + (maxTextSize - minTextSize) * scale;
                paint.setTextSize(textSize);

                if (useDefault) {
                    // Alpha runs from 120 for outer rows up to 255 at the centre.
                    this.paint.setAlpha((int) (scale * 135 + 120));
                }else{

                    if (index==curSelectedValue) {
                        this.paint.setColor(getResources().getColor(R.color.colorPrimary));
                    }else {
                        this.paint.setColor(getResources().getColor(R.color.picker_text_color));
                    }
                }

                // Works out to i rows from the centre plus scrollOffset.
                float y = offset * flag + viewHeight / 2;
                Paint.FontMetricsInt fmi = this.paint.getFontMetricsInt();
                // Shifts from the row centre to a baseline that centres the glyphs vertically.
                float baseline = y - ((float) fmi.bottom / 2 + (float) fmi.top / 2);


                int valueIndex = flag * step + this.curSelectedValue;
                String displayedValue = this.items.get(valueIndex);
                canvas.drawText(displayedValue, viewWidth / 2, baseline, this.paint);
            }
        }

    }

    private float computeScale(float h, float y) {
        float distance = Math.abs(y);
        float scale = 1.0f - distance / h;
        return scale < 0 ? 0 : scale;
    }

    private float lastScrollY;

    @Override
    public boolean onDown(MotionEvent e) {
        // A touch stops any running fling and drops the partial offset, so the drag starts from
        // rest.
        if (this.scroller != null && !this.scroller.isFinished()) {
            this.scroller.forceFinished(true);

        }

        this.scrollOffset = 0;
        isDragging=true;
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

        // A fling counts only if it moved over 30 pixels vertically, faster than 300, and more
        // vertically than horizontally. The Scroller's Y is bounded to one view height either way.
        if (this.scroller != null && Math.abs(e1.getY() - e2.getY()) > 30
                && Math.abs(velocityY) > 300 && Math.abs(velocityY) > (Math.abs(velocityX))) {
            lastScrollY = 0;
            this.scroller.fling(0, 0, 0, (int) velocityY, 0, 0, -this.getMeasuredHeight(), this.getMeasuredHeight());
        }

        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

        moveOffset( distanceY);


        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {

        if (!TextUtils.isEmpty(getCurValue())) {

        }

        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Clearing isDragging lets the next frame begin snapping and the settle check.
        if (event.getAction() == MotionEvent.ACTION_UP ||
                event.getAction() == MotionEvent.ACTION_CANCEL) {
            //选中对象是中间条目
            isDragging=false;
            invalidate();
        }
        return gestureDetector.onTouchEvent(event);
    }

    private void notifySelectChanged() {

        if (this.listener != null) {
            // Throws if the list is empty or the index is out of range.
            this.listener.onSelect(this, this.items.get(this.curSelectedValue));
        }
    }

    private OnSelectListener listener;

    public void setData(List<String> data) {
        // Keeps the caller's list itself, not a copy, so later changes to it show up on the next
        // updateItems. The middle entry becomes selected, for example index 3 of 7.
        originalItems = data;
        items = new ArrayList<>(originalItems);
        curSelectedValue = data.size() / 2;
        invalidate();
    }

    public void setOnSelectListener(OnSelectListener listener) {
        this.listener = listener;
    }

    private void shiftUp() {
        String firstItemValue = items.get(0);
        items.remove(0);
        items.add(firstItemValue);
    }

    private void shiftDown() {
        String lastItemValue = items.get(items.size() - 1);
        items.remove(items.size() - 1);
        items.add(0, lastItemValue);
    }

    public interface OnSelectListener {
        void onSelect(PickerView view, String selected);
    }

    public String getCurValue() {
        // Returns null instead of throwing when the list is empty or the index is out of range.
        String curValue = null;
        try {
            curValue = this.items.get(this.curSelectedValue);
        } catch (Exception e) {
        }
        return curValue;
    }

    /**
     * 将指定值移到中间
     *
     * @param value
     */
    public void setSelected(String value) {
        if (this.items != null) {

            // An unknown value falls back to the first entry.
            this.curSelectedValue = this.items.indexOf(value);

            if (this.curSelectedValue<0){
                this.curSelectedValue=0;
            }

            centerSelection();
        }
    }

    private void centerSelection() {
        // For a long list, rotates the entries so that two rows stay visible above and below the
        // selection. For example, index 0 of 7 gets two entries moved from the end to the front
        // and becomes index 2.
        if (this.items.size() >= 5) {
            if (this.curSelectedValue < 2) {
                for (int i = this.curSelectedValue; i < 2; i++) {
                    shiftDown();
                    this.curSelectedValue++;
                }
            } else if (this.curSelectedValue > this.items.size() - 3) {
                // Rotates so the selection has two rows below it. For 7 items, index 6 becomes 4.
                for (int i = this.curSelectedValue; i > this.items.size() - 3; i--) {
                    shiftUp();
                    this.curSelectedValue--;
                }
            }
        }
    }

    /**
     * 更新
     */
    public void updateItems() {
        // Restarts from the first entry of originalItems, which centreSelection then places at
        // index 2. setData must have run first.
        this.curSelectedValue = 0;
        items = new ArrayList<>(originalItems);
        centerSelection();
        invalidate();
    }

    /**
     * When false, the selected row uses the primary colour and the others a fixed picker colour,
     * and the alpha fading is not applied.
     */
    public void setUseDefault(boolean useDefault) {
        this.useDefault = useDefault;
    }

}

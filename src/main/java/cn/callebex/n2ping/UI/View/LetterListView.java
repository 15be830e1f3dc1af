/*
 * Draws a vertical strip of index labels and reports the label under the finger while the user
 * touches or drags along it. The strip's height is split evenly among the labels. Touch handling
 * maps a y coordinate to a slot index, and onDraw uses the same split to place and highlight each
 * label. selectedIndex and touching are shared between the two, and each change to them triggers a
 * redraw.
 */
package cn.callebex.n2ping.UI.View;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class LetterListView extends View {
    OnTouchingLetterChangedListener listener;
    /**
     * The default labels; setLetters and setRightArrays both replace this array in the same way.
     */
    String[] letters = {"☆", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#" };
    /**
     * -1 means no label is highlighted.
     */
    int selectedIndex = -1;
    Paint paint = new Paint();
    boolean touching = false;

    public LetterListView(Context context, AttributeSet attr) {
        super(context, attr);
    }

    public interface OnTouchingLetterChangedListener {
        public void onTouchingLetterChanged(String key);
    }

    /**
     * Replacing the labels neither resets selectedIndex nor redraws the view.
     */
    public void setLetters(String[] names){
        this.letters = names;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        final float y = event.getY();
        final int oldSelectedIndex = selectedIndex;
        final OnTouchingLetterChangedListener listener = this.listener;
        // With 28 labels and a height of 560, y = 95 gives 95 / 560 * 28 = 4.75, truncated to 4,
        // which is D. The cast truncates toward zero, so y = -10 gives -0.5 and becomes 0, while y
        // = 560 gives 28 and fails the bounds check.
        final int index = (int) ((y / this.getHeight()) * this.letters.length);
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                this.touching = true;
                // The listener hears only about a new index that is in range. Without a listener,
                // selectedIndex is never set, so nothing gets highlighted.
                if (oldSelectedIndex != index && listener != null && index >= 0 && index < this.letters.length) {
                    listener.onTouchingLetterChanged(this.letters[index]);
                    selectedIndex = index;
                    invalidate();
                }

                break;
            }
            // Releasing, or a cancelled gesture, clears the highlight and the dimmed background.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                this.touching = false;
                selectedIndex = -1;
                invalidate();
                break;
            }
            case MotionEvent.ACTION_MOVE: {

                if (oldSelectedIndex != index && listener != null && index >= 0 && index < this.letters.length) {
                    listener.onTouchingLetterChanged(this.letters[index]);
                    selectedIndex = index;
                    invalidate();
                }
                break;
            }
        }
        // Every event is consumed, so the view receives the whole gesture. super is never called,
        // so onTouchEvent is not reached from here.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(touching){
            // A translucent black overlay shows while a finger is down.
            canvas.drawColor(Color.parseColor("#40000000"));
        }
        final int measureHeight = this.getHeight(), measuredWidth = this.getWidth();
        if (this.letters.length != 0) {
            // Integer division: a height of 560 with 28 labels gives 20 px for each label, and any
            // remainder is left blank at the bottom.
            final int singleHeight = measureHeight / this.letters.length;

            for (int i = 0; i < this.letters.length; i++) {
                // Set again on every pass because paint.reset() at the end of the loop clears the
                // size, color and bold settings.
                paint.setTextSize(30);
                paint.setColor(Color.parseColor("#999999"));
                paint.setAntiAlias(true);
                if (i == selectedIndex) {
                    paint.setColor(Color.parseColor("#3399ff"));
                    // Set faked bold text
                    paint.setFakeBoldText(true);
                }

                // Centers the text horizontally; the half width is taken with integer division
                // before the float subtraction.
                float xPos = measuredWidth / 2 - paint.measureText(this.letters[i]) / 2;
                // Places the baseline about 37/40 of the way down each slot. This is all integer
                // math: with slots of 20, 740 / 40 = 18, so the baselines are at 18, 38, 58 and so
                // on.
                float yPos = singleHeight * i + singleHeight * 37 / 40;
                canvas.drawText(this.letters[i], xPos, yPos, paint);
                paint.reset();
            }

        }
    }

    public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener value) {
        this.listener = value;
    }

    public void setRightArrays(String[] values){
        this.letters = values;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only defers to View; touches sent through dispatchTouchEvent above never arrive here.
        return super.onTouchEvent(event);
    }
}

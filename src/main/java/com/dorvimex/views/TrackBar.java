/*
 * Draws a scrolling ruler of vertical ticks 20 px apart, shifted left by touch_length. During a
 * drag, touch_length is before_length plus the drag distance, and setBeforeLength keeps the result
 * as the base for the next drag. Neither setter redraws the view.
 */
package com.dorvimex.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class TrackBar extends View {

    Paint paint = new Paint();
    private int touch_length;
    private int before_length;

    public TrackBar(Context context) {
        super(context);
        initAttr();
    }

    public TrackBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttr();
    }

    public TrackBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttr();
    }

    private void initAttr() {
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(5);
        touch_length = 0;
        before_length = 0;
    }

    /**
     * Example: after a drag of 100 followed by this call, setTouchLength(30) gives 130.
     */
    public void setBeforeLength(){
        before_length = touch_length;
    }

    public void setTouchLength(int length) {
        touch_length = before_length + length;
    }

    public void draw(Canvas canvas) {
        super.draw(canvas);
        int margin_offset = 15;
        int bar_width = getWidth();
        int bar_height = getHeight();
        // j is the index of the first visible tick. With touch_length 45, j is 2 and the first
        // tick is drawn at x = 15 - 5 = 10.
        int j = touch_length / 20;
        int margin_x = margin_offset - touch_length % 20;

        for (int i = margin_x; i < bar_width-margin_offset; i += 20) {

            if (j % 30 == 0) {
                paint.setColor(Color.RED);
            } else {
                paint.setColor(Color.WHITE);
            }

            // Ticks at multiples of 10 span the full height, odd multiples of 5 start one third
            // down, and the rest start at the middle; every 30th tick is red.
            if (j % 5 == 0) {
                if (j % 2 == 0) {
                    canvas.drawLine(i, margin_offset, i, bar_height-margin_offset, paint);
                } else {
                    canvas.drawLine(i, bar_height/3, i, bar_height-margin_offset, paint);
                }
            } else {
                canvas.drawLine(i, (bar_height+margin_offset)/2, i, bar_height-margin_offset, paint);
            }

            j++;
        }
    }
}

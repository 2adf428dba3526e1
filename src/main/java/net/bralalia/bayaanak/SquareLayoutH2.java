/*
 * Measures a RelativeLayout to the full width and a fixed fraction of the height offered by its
 * parent. Its four constructors only pass their arguments through to RelativeLayout.
 */
package net.bralalia.bayaanak;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class SquareLayoutH2 extends RelativeLayout {

    public SquareLayoutH2(Context context) {
        super(context);
    }

    public SquareLayoutH2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareLayoutH2(Context context, AttributeSet attrs,
                          int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SquareLayoutH2(Context context, AttributeSet attrs,
                          int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Full available width, height fixed to 9% of the available height
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        // The float product is truncated by the cast. An offered height of 1000 px gives 90 px,
        // and 50 px gives 4 px.
        final int heightSize = (int)(MeasureSpec.getSize(heightMeasureSpec) * 0.09f);

        final int newWidthSpec = MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY);
        // Both specs use EXACTLY, so RelativeLayout lays out its children in exactly this box,
        // whatever mode the parent passed, AT_MOST or UNSPECIFIED included.
        final int newHeightSpec = MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY);
        super.onMeasure(newWidthSpec, newHeightSpec);
    }
}

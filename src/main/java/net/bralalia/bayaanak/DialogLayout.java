/*
 * LinearLayout that measures itself to the width its parent offers and to a set fraction of the
 * display height, both as exact sizes. The fraction comes from the heightScale attribute when the
 * view is inflated from XML through the two-argument constructor; the other constructors leave it
 * at 1, which means the full display height.
 */
package net.bralalia.bayaanak;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

public class DialogLayout extends LinearLayout{
    Context mcontext;
    float mscale = 1;
    public DialogLayout(Context context) {
        super(context);
        mcontext = context;
    }

    public DialogLayout(Context context, AttributeSet attrs){
        super(context,attrs);
        mcontext = context;
        TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.DialogLayout);
        if(styledAttrs != null) {
            // The default of 1.0 keeps the full display height when the attribute is absent;
            // recycle hands the TypedArray back for reuse.
            mscale = styledAttrs.getFloat(R.styleable.DialogLayout_heightScale, 1.0f);
            styledAttrs.recycle();
        }
    }

    public DialogLayout(Context context, AttributeSet attrs, int defStyleAttr){
        super(context,attrs,defStyleAttr);
        mcontext = context;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public DialogLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes){
        super(context,attrs,defStyleAttr,defStyleRes);
        mcontext = context;
    }

    // Height is forced to a fraction (mscale) of the screen height
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        WindowManager wm = (WindowManager) mcontext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int height = size.y;
        // Falls back to the size in the parent's height spec if the display reports a height of 0.
        if(height == 0)height = View.MeasureSpec.getSize(heightMeasureSpec);

        int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
        // For example, a 1920-pixel display with heightScale 0.75 gives 1440; the cast drops any
        // fraction.
        int heightSize = (int) (height * mscale);

        widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(widthSize, View.MeasureSpec.EXACTLY);
        heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(heightSize, View.MeasureSpec.EXACTLY);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}

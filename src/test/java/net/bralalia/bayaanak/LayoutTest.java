/*
 * Inflates the panel's layout into a plain FrameLayout and measures it against the emulated
 * screen, checking the sizes the layout's weights and fractions produce. The whole frame is
 * measured first, then the button row is measured again on its own under a fixed bound, so its
 * height can be checked apart from the screen.
 */
package net.bralalia.bayaanak;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import org.junit.Test;

/** J17: the panel's layout views. */
public class LayoutTest extends AppTest {

    /**
     * An EXACTLY spec forces the view to the given size, for example 300 pixels wide.
     */
    static int exactly(int size) {
        return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
    }

    @Test
    public void panelTakesItsFractionOfTheScreenAndTheButtonRowNinePercent() {
        FrameLayout window = new FrameLayout(app);
        LayoutInflater.from(app).inflate(R.layout.mainwindow, window);
        View panel = window.findViewById(R.id.panel2);
        // Made visible so the frame measures it, whatever visibility the layout gives it.
        panel.setVisibility(View.VISIBLE);
        Point screen = new Point();
        ((WindowManager) app.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(screen);
        window.measure(exactly(screen.x), View.MeasureSpec.makeMeasureSpec(screen.y, View.MeasureSpec.AT_MOST));
        // The cast truncates: a screen 801 pixels high gives 480.6, so 480 is expected.
        assertEquals((int) (screen.y * 0.6f), panel.getMeasuredHeight());

        // The mic button's grandparent is the row that holds all the buttons.
        View row = (View) window.findViewById(R.id.micBtn).getParent().getParent();
        assertEquals(panel.getMeasuredWidth(), row.getMeasuredWidth());
        row.measure(exactly(300), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        assertEquals(300, row.getMeasuredWidth());
        // The expected 90 equals nine percent of the 1000-pixel bound, while the width follows the
        // exact 300.
        assertEquals(90, row.getMeasuredHeight());
    }
}

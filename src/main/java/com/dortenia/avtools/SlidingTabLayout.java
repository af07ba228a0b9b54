/*
 * Lays out one weighted TextView per pager page in a horizontal strip inside a scroll view, and
 * draws the underline itself in onDraw under the child at selectedPosition. setViewPager builds
 * the tabs and hooks page changes. selectTab is the one place that updates selectedPosition, the
 * text colours and the scroll, and it requests a redraw. Tapping a tab only asks the pager to
 * change page, and the highlight follows once the pager reports the new page.
 */
package com.dortenia.avtools;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A scrollable row of tab titles for a ViewPager. A tap selects that page, and the page shown is
 * marked by its title colour and an underline, and is scrolled into view.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    private static final int SELECTED_COLOR = Color.rgb(246, 132, 92);
    private static final int NORMAL_COLOR = Color.GRAY;

    private LinearLayout tabStrip;
    private ViewPager viewPager;
    private int selectedPosition = 0;
    private Paint indicatorPaint;
    private int indicatorHeight;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setHorizontalScrollBarEnabled(false);
        // Stretches the strip to the view's width when the tabs fit, so their weights share the
        // spare space.
        setFillViewport(true);
        // A ViewGroup skips onDraw by default, and without this the underline would never be
        // drawn.
        setWillNotDraw(false);
        tabStrip = new LinearLayout(context);
        tabStrip.setOrientation(LinearLayout.HORIZONTAL);
        addView(tabStrip, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        indicatorHeight = dpToPx(3);
        indicatorPaint = new Paint();
        indicatorPaint.setColor(SELECTED_COLOR);
    }

    private int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                getResources().getDisplayMetrics());
    }

    /**
     * Builds one tab per page from the adapter's titles and follows the pager's page changes.
     */
    public void setViewPager(ViewPager pager) {
        viewPager = pager;
        tabStrip.removeAllViews();
        // The pager must already have its adapter, which supplies the page count and the titles.
        PagerAdapter adapter = pager.getAdapter();
        int padding = dpToPx(12);
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            tab.setPadding(padding, padding, padding, padding);
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            // Width WRAP_CONTENT with weight 1 gives each tab its text width plus an equal share
            // of any spare room.
            tabStrip.addView(tab, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        }
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectTab(position);
            }
        });
        // Marks the page already showing, since onPageSelected fires only on later changes.
        selectTab(pager.getCurrentItem());
    }

    private void selectTab(int position) {
        selectedPosition = position;
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            TextView tab = (TextView) tabStrip.getChildAt(i);
            tab.setSelected(i == position);
            tab.setTextColor(i == position ? SELECTED_COLOR : NORMAL_COLOR);
        }
        final View tab = tabStrip.getChildAt(position);
        if (tab != null) {
            // Posted so the scroll uses the tab's position after layout; right after setViewPager
            // the new tabs have not been measured.
            post(new Runnable() {
                @Override
                public void run() {
                    // Centres the tab: a tab at left 300 that is 100 wide, in a 400-wide view,
                    // gives a target of 300 - 150 = 150, which shows the tab from 150 to 250.
                    smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
                }
            });
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        View tab = tabStrip.getChildAt(selectedPosition);
        if (tab != null) {
            // Adds the strip's own offset, because tab coordinates are relative to the strip.
            int left = tabStrip.getLeft() + tab.getLeft();
            int bottom = tabStrip.getTop() + tab.getBottom();
            // A bar indicatorHeight tall along the tab's bottom edge, as wide as the tab.
            canvas.drawRect(left, bottom - indicatorHeight, left + tab.getWidth(), bottom, indicatorPaint);
        }
    }
}

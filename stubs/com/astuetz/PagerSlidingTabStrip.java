// Stand-in for com.astuetz.PagerSlidingTabStrip: a scrolling tab strip that follows a ViewPager.
package com.astuetz;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PagerSlidingTabStrip extends HorizontalScrollView {

    /**
     * Lets the pager adapter show an icon instead of a title on some tabs.
     */
    public interface IconTabProvider {
        int getPageIconResId(int position);

        /** Not upstream API: true where the tab shows an icon, false where it shows the page title. */
        boolean hasIcon(int position);
    }

    private final LinearLayout tabsContainer;
    private final PageListener pageListener = new PageListener();
    private final Paint indicatorPaint = new Paint();
    private ViewPager.OnPageChangeListener delegatePageListener;
    private ViewPager pager;
    private int currentPosition;
    private float currentPositionOffset;

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        // attrs reaches only the scroll view. The library's own style attributes, such as
        // indicator colour, underline, dividers and tab padding, are not read, so the indicator
        // stays grey and 8 dp high.
        super(context, attrs);
        setFillViewport(true);
        setWillNotDraw(false);
        tabsContainer = new LinearLayout(context);
        tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        tabsContainer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(tabsContainer);
        indicatorPaint.setColor(0xFF666666);
    }

    /**
     * Builds one tab per page of the pager's adapter and follows the pager from now on.
     */
    public void setViewPager(ViewPager pager) {
        // A pager without an adapter fails in notifyDataSetChanged with a NullPointerException,
        // where the library throws an IllegalStateException first.
        this.pager = pager;
        pager.addOnPageChangeListener(pageListener);
        notifyDataSetChanged();
    }

    /**
     * The listener hears every page change of the pager given to setViewPager.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.delegatePageListener = listener;
    }

    public void notifyDataSetChanged() {
        tabsContainer.removeAllViews();
        PagerAdapter adapter = pager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View tab;
            if (adapter instanceof IconTabProvider && ((IconTabProvider) adapter).hasIcon(i)) {
                ImageButton icon = new ImageButton(getContext());
                icon.setImageResource(((IconTabProvider) adapter).getPageIconResId(i));
                icon.setBackgroundColor(Color.TRANSPARENT);
                tab = icon;
            } else {
                TextView text = new TextView(getContext());
                text.setText(adapter.getPageTitle(i));
                text.setGravity(Gravity.CENTER);
                tab = text;
            }
            final int position = i;
            tab.setFocusable(true);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    pager.setCurrentItem(position);
                }
            });
            // Every tab gets an equal share of the width, as with the library's shouldExpand set
            // to true; the library's default sizes each tab to its content.
            tabsContainer.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0F));
        }
        currentPosition = pager.getCurrentItem();
        updateSelection();
    }

    private void updateSelection() {
        for (int i = 0; i < tabsContainer.getChildCount(); i++) {
            tabsContainer.getChildAt(i).setSelected(i == pager.getCurrentItem());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (tabsContainer.getChildCount() == 0) {
            return;
        }
        // The indicator slides under the current tab towards the next one while the pager scrolls.
        View current = tabsContainer.getChildAt(currentPosition);
        float left = current.getLeft();
        float right = current.getRight();
        if (currentPositionOffset > 0F && currentPosition < tabsContainer.getChildCount() - 1) {
            View next = tabsContainer.getChildAt(currentPosition + 1);
            left += currentPositionOffset * (next.getLeft() - left);
            right += currentPositionOffset * (next.getRight() - right);
        }
        float indicatorHeight = 8 * getResources().getDisplayMetrics().density;
        // Only the indicator is drawn; the library also draws an underline and dividers between
        // tabs.
        canvas.drawRect(left, getHeight() - indicatorHeight, right, getHeight(), indicatorPaint);
    }

    private class PageListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            currentPosition = position;
            currentPositionOffset = positionOffset;
            View tab = tabsContainer.getChildAt(position);
            if (tab != null) {
                smoothScrollTo(tab.getLeft(), 0);
            }
            invalidate();
            if (delegatePageListener != null) {
                delegatePageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            updateSelection();
            if (delegatePageListener != null) {
                delegatePageListener.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (delegatePageListener != null) {
                delegatePageListener.onPageScrollStateChanged(state);
            }
        }
    }
}

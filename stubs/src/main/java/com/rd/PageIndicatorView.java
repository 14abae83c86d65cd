/*
 * Stand-in for the PageIndicatorView library's com.rd.PageIndicatorView, a small working
 * replacement: a view that draws one dot per page of a ViewPager's adapter, the current page's dot
 * in another colour. setViewPager attaches it to a pager; it then follows page changes, changes of
 * the adapter's data (notifyDataSetChanged) and adapters set on the pager later.
 */
package com.rd;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws one dot per page of the attached pager's adapter, the current one darker, and follows
 * page, adapter and data changes. Unlike the library, it has no animations and reads none of the
 * library's own XML attributes, so the pager must be attached through setViewPager and colours are
 * fixed.
 */
public class PageIndicatorView extends View {

    private static final int UNSELECTED_COLOR = Color.parseColor("#33000000");
    private static final int SELECTED_COLOR = Color.parseColor("#99000000");

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private final float spacing;

    private ViewPager viewPager;
    private PagerAdapter adapter;
    private int count;
    private int selection;

    private final DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            updateFromPager();
        }

        @Override
        public void onInvalidated() {
            updateFromPager();
        }
    };

    private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            selection = position;
            invalidate();
        }
    };

    private final ViewPager.OnAdapterChangeListener adapterChangeListener = new ViewPager.OnAdapterChangeListener() {
        @Override
        public void onAdapterChanged(ViewPager pager, PagerAdapter oldAdapter, PagerAdapter newAdapter) {
            setAdapter(newAdapter);
        }
    };

    public PageIndicatorView(Context context) {
        this(context, null);
    }

    public PageIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Dot radius (3 dp) and spacing (8 dp) are fixed here, where the library lets the layout
        // or setters change them.
        float density = getResources().getDisplayMetrics().density;
        radius = 3 * density;
        spacing = 8 * density;
        paint.setStyle(Paint.Style.FILL);
    }

    public void setViewPager(ViewPager pager) {
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(pageChangeListener);
            viewPager.removeOnAdapterChangeListener(adapterChangeListener);
        }
        viewPager = pager;
        if (pager != null) {
            pager.addOnPageChangeListener(pageChangeListener);
            pager.addOnAdapterChangeListener(adapterChangeListener);
        }
        setAdapter(pager != null ? pager.getAdapter() : null);
    }

    private void setAdapter(PagerAdapter newAdapter) {
        if (adapter != null) adapter.unregisterDataSetObserver(dataSetObserver);
        adapter = newAdapter;
        if (adapter != null) adapter.registerDataSetObserver(dataSetObserver);
        updateFromPager();
    }

    private void updateFromPager() {
        count = adapter != null ? adapter.getCount() : 0;
        int current = viewPager != null ? viewPager.getCurrentItem() : 0;
        selection = Math.max(0, Math.min(current, count - 1));
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int dotsWidth = count > 0 ? Math.round(count * 2 * radius + (count - 1) * spacing) : 0;
        int width = getPaddingLeft() + dotsWidth + getPaddingRight();
        int height = getPaddingTop() + Math.round(2 * radius) + getPaddingBottom();
        setMeasuredDimension(resolveSize(Math.max(width, getSuggestedMinimumWidth()), widthMeasureSpec),
                resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (count <= 0) return;
        float dotsWidth = count * 2 * radius + (count - 1) * spacing;
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - dotsWidth) / 2;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < count; i++) {
            paint.setColor(i == selection ? SELECTED_COLOR : UNSELECTED_COLOR);
            canvas.drawCircle(left + radius + i * (2 * radius + spacing), cy, radius, paint);
        }
    }
}

/*
 * RecyclerView that lays items out with its own GridLayoutManager. On every measure pass it sets
 * the span count to the measured width divided by the android:columnWidth attribute. When that
 * attribute is absent, or the view is built from code, columnWidth stays -1 and the grid keeps a
 * single span. The nested decoration adds a fixed margin around each item only when a caller
 * attaches it.
 */
package com.torrira.dashboardcast.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class AutofitRecyclerView extends RecyclerView {

    /**
     * Applied to outRect as raw pixels, with no density scaling.
     */
    private static final int DEFAULT_SPACING = 8;

    private int columnWidth = -1;
    private GridLayoutManager layoutManager;

    public AutofitRecyclerView(Context context) {
        super(context);
        init(context, null);
    }

    public AutofitRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public AutofitRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        if (attrs != null) {
            int[] attrsArray = {
                    android.R.attr.columnWidth

            };
            // The attribute array has a single entry, so index 0 is columnWidth. Its -1 default
            // leaves auto-fit off, and recycle hands the TypedArray back to the system.
            TypedArray array = context.obtainStyledAttributes(attrs, attrsArray);
            columnWidth = array.getDimensionPixelSize(0, -1);
            array.recycle();
        }
        // Starts with one span; onMeasure replaces the span count once a width is known.
        layoutManager = new GridLayoutManager(getContext(), 1);

        setLayoutManager(layoutManager);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super.onMeasure must run first so that getMeasuredWidth is valid. For example, 1080 px /
        // 300 px gives 3 spans, and a width narrower than one column still gets 1 span through
        // Math.max.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (columnWidth > 0) {
            int spanCount = Math.max(1, getMeasuredWidth() / columnWidth);

            layoutManager.setSpanCount(spanCount);

        }
    }

    /**
     * Not attached automatically; a caller must call addItemDecoration. Every side gets 8 px, so
     * neighbouring items end up 16 px apart.
     */
    public static final class SpacingItemDecoration extends RecyclerView.ItemDecoration {

        private int padding = DEFAULT_SPACING;

        @Override
        public final void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.set(padding, padding, padding, padding);
        }

    }

}

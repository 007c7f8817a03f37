/*
 * Lays out a RecyclerView grid and, in landscape, recalculates the column count so each column is
 * about as wide as the screen height divided by the requested span count; portrait keeps the
 * requested count. The count is computed on attach, and if the view has no width yet, a one-shot
 * layout listener recomputes it after layout.
 */
package com.galrenor.lawsofhumannature;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
	protected WeakReference<RecyclerView> recyclerViewRef =
			new WeakReference<RecyclerView>(null);
	/**
	 * This mirrors the last value passed to setSpanCount(): the default that each computation
	 * starts from. Computed counts go to the superclass, so they never replace it.
	 */
	protected int spanCount;

	public ColumnGridLayoutManager(Context context, int spanCount) {
		super(context, spanCount);
	}

	@Override
	public void setSpanCount(int switchSpanCount) {
		super.setSpanCount(switchSpanCount);
		spanCount = switchSpanCount;
	}

	// Recomputes the span count once the RecyclerView has been laid out:
	protected final class SpanCountUpdater
			implements ViewTreeObserver.OnGlobalLayoutListener {
		private RecyclerView recyclerView;

		public SpanCountUpdater(RecyclerView forRecyclerView) {
			recyclerView = forRecyclerView;
		}

		@Override
		public final void onGlobalLayout() {
			// removeOnGlobalLayoutListener exists only from Jelly Bean on. Removing first makes
			// the listener run once, and if the width is still 0, computeSpanCount registers a new
			// one.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
				recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			else
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			// Uses the superclass setter so the spanCount field keeps the default.
			ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
		}
	}

	protected final int computeSpanCount(int defaultNumSpans) {
		RecyclerView recyclerView= recyclerViewRef.get();
		if (recyclerView == null) {
			return defaultNumSpans;
		}

		if (recyclerView.getWidth() == 0) {
			recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
					new SpanCountUpdater(recyclerView));
			return defaultNumSpans;
		}

		final Context context = recyclerView.getContext();
		if (!ScreenUtils.isLandscape(context)) {
			return defaultNumSpans;
		}

		// Pick the span count whose child width comes closest to the target width:
		final int numMetaGridSpans = 9;
		final int recyclerViewWidth = recyclerView.getWidth();
		final int targetChildWidth = ScreenUtils.getScreenHeight(context) /
				defaultNumSpans;
		int bestSpanCount = defaultNumSpans;
		int metaGridSpan;
		int prevChildWidthDiff = Integer.MAX_VALUE;
		// Tries counts from default to default+8. Example: width 1920, screen height 1080, default
		// 3 give a target of 360; 3 spans give 640 (diff 280), 4 give 480 (120), 5 give 384 (24),
		// and 6 give 320 (40), which breaks the loop, so the result is 5.
		for (int metaGridIndex = 0; metaGridIndex < numMetaGridSpans;
			 metaGridIndex++) {
			metaGridSpan = defaultNumSpans + metaGridIndex;
			final int childWidth = recyclerViewWidth / metaGridSpan;
			final int childWidthDiff =
					Math.abs(childWidth - targetChildWidth);
			if (childWidthDiff < prevChildWidthDiff) {
				prevChildWidthDiff = childWidthDiff;
				bestSpanCount = metaGridSpan;
			} else if (childWidthDiff > prevChildWidthDiff) {
				break;
			}
		}

		return bestSpanCount;
	}

	@Override
	public void onAttachedToWindow(RecyclerView recyclerView) {
		super.onAttachedToWindow(recyclerView);
		// Set before computing so that computeSpanCount can measure this view.
		recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
		super.setSpanCount(computeSpanCount(spanCount));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView recyclerView,
									 RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(recyclerView, recycler);
		// Cleared so later computations return the default instead of measuring a detached view.
		recyclerViewRef = new WeakReference<RecyclerView>(null);
	}
}

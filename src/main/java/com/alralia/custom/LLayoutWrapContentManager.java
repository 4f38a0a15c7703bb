/*
 * Lays out a RecyclerView linearly while sizing the view itself to fit its items instead of the
 * space offered. With auto-measure off, RecyclerView calls this onMeasure, which measures every
 * adapter item through measureChild and sums their lengths along the orientation, taking the cross
 * size from the first item. A dimension the parent fixes with EXACTLY is used unchanged; under any
 * other mode the summed size is used as is, even when an AT_MOST limit is given.
 */
package com.alralia.custom;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

// Permite redimensionar el control RecyclerView en función del número de ítems
public class LLayoutWrapContentManager extends LinearLayoutManager {

	public LLayoutWrapContentManager(Context context, int orientation, boolean reverseLayout) {
		super(context, orientation, reverseLayout);
	}

	/**
	 * Scratch buffer reused by every measureChild call: index 0 is width and index 1 is height,
	 * both including margins.
	 */
	private int[] childSize = new int[2];

	/**
	 * Returning false makes RecyclerView hand measuring to the onMeasure override below.
	 */
	@Override
	public boolean isAutoMeasureEnabled() {
		return false;
	}

	/**
	 * Measure a child view and store its width and height, margins included, in sizeInfo.
	 */
	private void measureChild(RecyclerView.Recycler recycler, int i, int widthSpec, int heightSpec, int[] sizeInfo) {
		View child = recycler.getViewForPosition(i);
		if (child != null) {
			RecyclerView.LayoutParams p = (RecyclerView.LayoutParams) child.getLayoutParams();

			int childWidthSpec = ViewGroup.getChildMeasureSpec(
					widthSpec, getPaddingLeft() + getPaddingRight(),
					p.width);
			int childHeightSpec = ViewGroup.getChildMeasureSpec(
					heightSpec, getPaddingTop() + getPaddingBottom(),
					p.height);
			child.measure(childWidthSpec, childHeightSpec);
			sizeInfo[0] = child.getMeasuredWidth() + p.leftMargin + p.rightMargin;
			sizeInfo[1] = child.getMeasuredHeight() + p.bottomMargin + p.topMargin;
			// Hands the measured view back to the recycler so the later layout pass can reuse it.
			recycler.recycleView(child);
		}
	}

	@Override
	public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
		// Decode the mode and size of the MeasureSpecs given by the parent.
		int widthMode = View.MeasureSpec.getMode(widthSpec);
		int heightMode = View.MeasureSpec.getMode(heightSpec);

		int widthSize = View.MeasureSpec.getSize(widthSpec);
		int heightSize = View.MeasureSpec.getSize(heightSpec);
		int width = 0;
		int height = 0;

		// Example: a vertical list of three items 40, 50 and 60 pixels tall, the first 300 wide,
		// gives height 150 and width 300 unless a spec is EXACTLY.
		for (int i = 0; i < getItemCount(); i++) {
			measureChild(recycler, i, View.MeasureSpec.makeMeasureSpec(i, View.MeasureSpec.UNSPECIFIED),
					View.MeasureSpec.makeMeasureSpec(i, View.MeasureSpec.UNSPECIFIED), childSize);

			if (getOrientation() == LinearLayoutManager.HORIZONTAL) {
				// Horizontal: the widths of all children add up...
				width += childSize[0];
				// ...and the height is taken from the first child.
				height = i == 0 ? childSize[1] : height;
			} else {
				// Vertical: the heights of all children add up...
				height += childSize[1];
				// ...and the width is taken from the first child.
				width = i == 0 ? childSize[0] : width;
			}
		}

		// An EXACTLY spec replaces the measured size with the one given by the parent.
		switch (widthMode) {
			case View.MeasureSpec.EXACTLY:
				width = widthSize;
				break;
			default:
				break;
		}
		switch (heightMode) {
			case View.MeasureSpec.EXACTLY:
				height = heightSize;
				break;
			default:
				break;
		}

		// Apply the dimensions that we have decided to adopt.
		setMeasuredDimension(width, height);
	}
}

/*
 * An ImageView that sizes itself during measurement to keep its drawable's proportions, optionally
 * capping the space it may use at a fraction of a chosen ancestor's size. The constructor reads
 * the flags and ratios from styled attributes once. onMeasure then shrinks the available content
 * box to the ancestor cap, scales the drawable's intrinsic size into it, and hands exact specs to
 * ImageView's own measurement. With no drawable, no adjust flag or no positive intrinsic size, the
 * incoming specs pass through unchanged.
 */
package com.mivorio.dev546104.app987706;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	private final boolean adjustWidth;
	private final boolean adjustHeight;
	private final int ratioParentId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// Bit 1 of the adjustViewBounds value enables width adjustment and bit 2 height
		// adjustment, so a value of 3 sets both.
		adjustWidth = (array.getInt(R.styleable.AspectRatioImageView_adjustViewBounds, 0) & 0x1) == 0x1;
		adjustHeight = (array.getInt(R.styleable.AspectRatioImageView_adjustViewBounds, 0) & 0x2) == 0x2;
		// No id means no ancestor cap; both ratios default to 1.0.
		ratioParentId = array.getResourceId(R.styleable.AspectRatioImageView_ratioParentId, View.NO_ID);
		widthRatio = array.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = array.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		array.recycle();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		int hPadding = this.getPaddingLeft() + this.getPaddingRight();
		int vPadding = this.getPaddingTop() + this.getPaddingBottom();
		// The content box excludes padding; padding is added back only when an exact spec is
		// built.
		double availableWidth = MeasureSpec.getSize(widthMeasureSpec) - hPadding;
		double availableHeight = MeasureSpec.getSize(heightMeasureSpec) - vPadding;
		double constraintWidth = -1;
		double constraintHeight = -1;
		
		// Limit the available size to a fraction of the size of the given ancestor view
		if (ratioParentId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
			// Walks up the parents until one carries the configured id, stopping at the first
			// parent that is not a View, such as the view root.
			for (View v=(View)getParent(); v != null; v=(v.getParent() instanceof View) ? (View)v.getParent() : null) {
				if (v.getId() == ratioParentId) {
					ViewGroup.LayoutParams params = v.getLayoutParams();
					if (params != null) {
						// A fixed layout width is preferred; MATCH_PARENT and WRAP_CONTENT are
						// negative, so the ancestor's last measured width is used instead.
						// Example: ancestor 600 wide, widthRatio 0.5, padding 20 gives a cap of
						// 280.
						double parentWidth = (params.width > 0) ? params.width : v.getMeasuredWidth();
						constraintWidth = parentWidth * widthRatio - hPadding;
						if (params.height > 0) {
							double parentHeight = (params.height > 0) ? params.height : v.getMeasuredHeight();
							constraintHeight = parentHeight * heightRatio - vPadding;
						}
						else {
							constraintHeight = v.getMeasuredHeight() * heightRatio - vPadding;
						}
						// A cap applies only when positive, so an ancestor not yet measured (size
						// 0) leaves the spec size alone.
						if ( constraintWidth > 0 && availableWidth > constraintWidth ){
							availableWidth = constraintWidth;
						}
						if ( constraintHeight > 0 && availableHeight > constraintHeight ){
							availableHeight = constraintHeight;
						}
					}
					break;
				}
			}
		}
		
		Drawable d = getDrawable();
		if (d != null) {
			if (adjustWidth && adjustHeight) {
				double w = d.getIntrinsicWidth();
				double h = d.getIntrinsicHeight();
				if (w > 0 && h > 0) {
					double scaleByW = Math.abs( availableWidth / w );
					double scaleByH = Math.abs( availableHeight / h );
					// The smaller scale makes both sides fit. Example: drawable 200x100 in 300x300
					// gives scaleByW 1.5 and scaleByH 3, so 1.5 is used, giving 300x150; the added
					// 0.5 rounds on the int cast.
					double scale = Math.min(scaleByW, scaleByH);
					w = w * scale + 0.5;
					h = h * scale + 0.5;
					super.onMeasure(MeasureSpec.makeMeasureSpec((int)w + hPadding, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int)h + vPadding, MeasureSpec.EXACTLY));
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (adjustWidth) {
				double w = d.getIntrinsicWidth();
				if (w > 0){
					double h = d.getIntrinsicHeight();
					// Height follows the available width at the drawable's aspect ratio, and the
					// width spec is passed on unchanged. Example: 200x100 drawable, 300 available
					// gives 150.5, cast to 150, plus vertical padding.
					h = h * availableWidth / w + 0.5;
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)h + vPadding, MeasureSpec.EXACTLY));
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (adjustHeight) {
				double h = d.getIntrinsicHeight();
				if (h > 0) {
					double w = d.getIntrinsicWidth();
					w = w * availableHeight / h + 0.5;
					// Mirror of the width case: width is derived from the available height and the
					// height spec is kept.
					super.onMeasure(MeasureSpec.makeMeasureSpec((int)w + hPadding, MeasureSpec.EXACTLY), heightMeasureSpec);
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
		else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

}

/*
 * Sizes an ImageView from its drawable's intrinsic aspect ratio, with the behaviour chosen by
 * styled attributes that the constructor reads once into final fields. onMeasure takes the space
 * each measure spec offers minus padding and may cap it by a fraction of a named ancestor's size.
 * It then makes height follow width, width follow height, or fits both by one scale factor, and
 * hands exact specs to super.onMeasure. Without a drawable, or with no usable intrinsic size, the
 * default ImageView measuring applies.
 */
package com.mivorio.dev842139.app994010;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final boolean heightFollowsWidth;
    private final boolean widthFollowsHeight;
    private final int parentViewId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // The TypedArray must be recycled once every value is read, which happens after the last
        // getFloat.
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // adjust is a bit set: bit 1 means height follows width and bit 2 means width follows
        // height. A value of 3 sets both.
        heightFollowsWidth = (array.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
        // For example, adjust 3 gives 3&1 = 1 and 3&2 = 2, so both flags are set and onMeasure
        // takes the fit-both branch.
        widthFollowsHeight = (array.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
        // NO_ID means no ancestor cap.
        parentViewId = array.getResourceId(R.styleable.AspectRatioImageView_parentView, View.NO_ID);
        // Both ratios default to 1, and with both at 1 the ancestor cap in onMeasure is skipped.
        widthRatio = array.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        heightRatio = array.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
        array.recycle();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int paddingWidth = getPaddingLeft() + getPaddingRight();
        int paddingHeight = getPaddingTop() + getPaddingBottom();

        // The spec mode is ignored here, so a spec size of 100 with 20 padding gives 80 in any
        // mode.
        double allowedWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
        double allowedHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

        if (parentViewId != View.NO_ID && (widthRatio != 1 || heightRatio != 1)) {
            ViewParent parentView = this.getParent();
            // Walks up from the direct parent and stops at the first ancestor with the matching
            // id; if none matches, no cap is applied.
            while (parentView != null) {
                View v = (View) parentView;
                if (v.getId() == parentViewId) {
                    ViewGroup.LayoutParams params = v.getLayoutParams();
                    if (params != null) {
                        // A positive layout width is a fixed size; match_parent and wrap_content
                        // are negative, so the last measured width is used instead. With width
                        // 400, ratio 0.5 and padding 20, the cap is 180.
                        double maxWidth = params.width > 0 ? params.width : v.getMeasuredWidth();
                        maxWidth = maxWidth * widthRatio - paddingWidth;
                        
                        double maxHeight = params.height > 0 ? params.height : v.getMeasuredHeight();
                        maxHeight = maxHeight * heightRatio - paddingHeight;
                        
                        // The cap only ever lowers the allowed size and is ignored when it is not
                        // positive.
                        if (maxWidth > 0 && allowedWidth > maxWidth) allowedWidth = maxWidth;
                        if (maxHeight > 0 && allowedHeight > maxHeight) allowedHeight = maxHeight;
                    }
                    break;
                } else {
                    parentView = v.getParent();
                }
            }
        }

        Drawable d = getDrawable();

        if (d != null) {
            if (heightFollowsWidth && widthFollowsHeight) {
                double w = d.getIntrinsicWidth();
                double h = d.getIntrinsicHeight();

                if (w > 0 && h > 0) {
                    // With 300x200 allowed and a 100x50 drawable, sx is 3 and sy is 4, so factor 3
                    // gives 300x150 before padding; adding 0.5 before the cast rounds to the
                    // nearest pixel.
                    double sx = Math.abs(allowedWidth/w);
                    double sy = Math.abs(allowedHeight/h);

                    double factor = Math.min(sx, sy);

                    int width = (int)(w * factor + 0.5) + paddingWidth;
                    int height = (int)(h * factor + 0.5) + paddingHeight;

                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
                } else {
                    // Drawables without an intrinsic size report -1, so the default measuring is
                    // used.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (heightFollowsWidth) {
                double w = d.getIntrinsicWidth();

                if (w > 0) {
                    double h = d.getIntrinsicHeight();

                    // A 200x100 drawable with 300 allowed width gives a height of 150 plus
                    // padding, while the width spec is passed on unchanged.
                    int height = (int)((h * allowedWidth / w) + 0.5) + paddingHeight;

                    super.onMeasure(
                            widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (widthFollowsHeight) {
                double h = d.getIntrinsicHeight();

                if (h > 0) {
                    double w = d.getIntrinsicWidth();

                    // Mirror of the height case, so a 200x100 drawable with 150 allowed height
                    // gives a width of 300 plus padding.
                    int width = (int)((w * allowedHeight / h) + 0.5) + paddingWidth;

                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}

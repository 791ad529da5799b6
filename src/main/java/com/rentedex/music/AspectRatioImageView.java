/*
 * Sizes an ImageView so its content keeps the drawable's intrinsic aspect ratio. The constructor
 * copies the XML attributes into final fields once. onMeasure starts from the offered size minus
 * padding and may cap it by a fraction of a named ancestor's size. It then gives
 * ImageView.onMeasure EXACTLY specs for the fitted side or sides, and passes the incoming specs
 * through when no fit flag is set, there is no drawable, or the needed intrinsic size is not
 * positive.
 */
package com.rentedex.music;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final boolean matchWidth;
    private final boolean matchHeight;
    private final double widthRatio;
    private final double heightRatio;
    private final int referenceViewId;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The defaults leave the view plain: fit 0 sets neither flag, -1 means no reference view, and
     * both ratios are 1. The TypedArray is recycled only after all five values are copied out.
     */
    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        // The fit attribute is a bit set: bit 1 turns on matchWidth and bit 2 turns on matchHeight,
        // so a value of 3 sets both.
        matchWidth = (a.getInt(R.styleable.AspectRatioImageView_fit, 0) & 1) == 1;
        matchHeight = (a.getInt(R.styleable.AspectRatioImageView_fit, 0) & 2) == 2;
        referenceViewId = a.getResourceId(R.styleable.AspectRatioImageView_referenceView, -1);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);

        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int paddingWidth = getPaddingLeft() + getPaddingRight();
        int paddingHeight = getPaddingTop() + getPaddingBottom();
        // These are the spec sizes less padding, taken whatever the spec mode, and they go
        // negative when padding exceeds the offered size.
        double preferredWidth = widthSize - paddingWidth;
        double preferredHeight = heightSize - paddingHeight;

        // Limit the available size to a fraction of an ancestor view's size
        if (referenceViewId != -1 && (widthRatio != 1 || heightRatio != 1)) {
            // With both ratios at 1 no ancestor is looked up, so a reference view on its own has
            // no effect.
            ViewParent parent = getParent();
            // Walks up the ancestors until one has the reference id or the parent is no View (the
            // window's root, or null).
            while (parent instanceof View) {
                View view = (View)parent;
                if (view.getId() == referenceViewId) {
                    ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                    if (layoutParams != null) {
                        // A fixed positive layout width is used as is; MATCH_PARENT and
                        // WRAP_CONTENT are negative constants, so they fall back to the ancestor's
                        // current measured width. Example: width 800, widthRatio 0.5 and padding
                        // 20 give a cap of 800 * 0.5 - 20 = 380.
                        double refWidth = (layoutParams.width > 0) ? layoutParams.width : view.getMeasuredWidth();
                        refWidth = refWidth * widthRatio - paddingWidth;
                        double refHeight;
                        if (layoutParams.height > 0) {
                            refHeight = layoutParams.height * heightRatio - paddingHeight;
                        } else {
                            refHeight = view.getMeasuredHeight() * heightRatio - paddingHeight;
                        }

                        // A cap only ever shrinks the preferred size, and a cap of zero or less,
                        // such as from an ancestor measured at 0, is ignored.
                        if (refWidth > 0 && preferredWidth > refWidth) {
                            preferredWidth = refWidth;
                        }

                        if (refHeight > 0 && preferredHeight > refHeight) {
                            preferredHeight = refHeight;
                        }
                    }

                    break;
                }

                parent = view.getParent();
            }
        }

        Drawable d = getDrawable();
        if (d != null) {
            if (matchWidth && matchHeight) {
                double dWidth = d.getIntrinsicWidth();
                double dHeight = d.getIntrinsicHeight();
                if (dWidth > 0 && dHeight > 0) {
                    // The smaller scale keeps both sides inside the box. Example: a 300x500 box
                    // and a 600x400 drawable give min(0.5, 1.25) = 0.5, so 300x200 before padding
                    // is added back; the added 0.5 rounds to nearest before the int cast.
                    double scale = Math.min(Math.abs(preferredWidth / dWidth), Math.abs(preferredHeight / dHeight));

                    int width = (int)(dWidth * scale + 0.5) + paddingWidth;
                    int height = (int)(dHeight * scale + 0.5) + paddingHeight;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (matchWidth) {
                double dWidth = d.getIntrinsicWidth();
                if (dWidth > 0) {
                    double dHeight = d.getIntrinsicHeight();
                    // Only the height is forced; width keeps its incoming spec. Example: preferred
                    // width 300 with a 600x400 drawable gives 200 plus vertical padding.
                    int height = (int)(0.5 + preferredWidth * dHeight / dWidth) + paddingHeight;
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (matchHeight) {
                double dHeight = d.getIntrinsicHeight();
                if (dHeight > 0) {
                    double dWidth = d.getIntrinsicWidth();
                    // Mirrors the width case: width comes from the preferred height, and the
                    // height spec passes through.
                    int width = (int)(0.5 + preferredHeight * dWidth / dHeight) + paddingWidth;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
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

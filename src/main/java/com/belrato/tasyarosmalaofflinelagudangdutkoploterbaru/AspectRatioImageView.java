/*
 * ImageView that sizes itself during measurement to keep its drawable's aspect ratio. The
 * constructor reads the adjust flags, an optional ancestor view id and two ratios from styled
 * attributes. onMeasure first limits the space available for the content to a fraction of that
 * ancestor's size. It then scales the drawable into that space along the adjusted axes and passes
 * exact specs to ImageView.
 */
package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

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
    /**
     * -1 means no ancestor is used and the relative cap is skipped.
     */
    private final int targetViewId;
    /**
     * Fraction of the ancestor's width or height (the field below) used as a cap; both default to
     * 1.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(final Context context, final AttributeSet attrs,
                                final int defStyle) {
        super(context, attrs, defStyle);

        final TypedArray a = context.obtainStyledAttributes(attrs,
                AttrResources.Styleable.AspectRatioImageView,
                defStyle, 0);
        // attribute 0 holds the adjust flags: 1 = width, 2 = height
        adjustWidth = (a.getInt(0, 0) & 1) == 1;
        adjustHeight = (a.getInt(0, 0) & 2) == 2;
        // Index 2 is the ancestor id, 3 the width ratio and 1 the height ratio; the TypedArray is
        // recycled only after every value has been copied into the final fields.
        targetViewId = a.getResourceId(2, -1);
        widthRatio = a.getFloat(3, 1);
        heightRatio = a.getFloat(1, 1);
        a.recycle();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {

        final int widthMeasureMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMeasureMode = MeasureSpec.getMode(heightMeasureSpec);
        final int widthMeasureSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightMeasureSize = MeasureSpec.getSize(heightMeasureSpec);

        final int paddingH = getPaddingLeft() + getPaddingRight();
        final int paddingV = getPaddingTop() + getPaddingBottom();

        final Drawable d = getDrawable();
        // Content size is the spec size minus padding; in UNSPECIFIED mode the spec size may be 0.
        double proposedWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingH;
        double proposedHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingV;

        // The ancestor search runs only when an id is set and at least one ratio differs from 1.
        if ((targetViewId != -1) && ((widthRatio != 1) || (heightRatio != 1))) {

            // try to get relative measurements
            View v = (getParent() instanceof View) ? (View) getParent() : null;
            // Walks up the parents until the id matches; a parent that is not a View ends the
            // search with no cap.
            while (v != null) {
                if (v.getId() != targetViewId) {
                    v = (v.getParent() instanceof View) ? (View) v.getParent() : null;
                } else {
                    final ViewGroup.LayoutParams lp = v.getLayoutParams();
                    if (lp != null) {
                        double relWidth = proposedWidth;
                        double relHeight = proposedHeight;
                        // A fixed positive layout size wins; MATCH_PARENT and WRAP_CONTENT are
                        // negative, so the ancestor's last measured size is used instead.
                        if (lp.width > 0) {
                            relWidth = (lp.width * widthRatio) - paddingH;
                        } else {
                            relWidth = (v.getMeasuredWidth() * widthRatio) - paddingH;
                        }

                        if (lp.height > 0) {
                            relHeight = (lp.height * heightRatio) - paddingV;
                        } else {
                            relHeight = (v.getMeasuredHeight() * heightRatio) - paddingV;
                        }

                        // The cap only shrinks. For example, a spec width of 800 with padding 20
                        // gives 780; an ancestor 1000 wide with ratio 0.5 gives 480, which
                        // replaces 780.
                        if ((relWidth > 0) && (proposedWidth > relWidth)) {
                            proposedWidth = relWidth;
                        }
                        if ((relHeight > 0) && (proposedHeight > relHeight)) {
                            proposedHeight = relHeight;
                        }
                    }
                    break;
                }
            }
        }

        if (d != null) {
            if (adjustWidth && adjustHeight) {
                final double imageWidth = d.getIntrinsicWidth();
                final double imageHeight = d.getIntrinsicHeight();

                // Drawables without an intrinsic size report -1, which falls back to the incoming
                // specs.
                if ((imageWidth > 0) && (imageHeight > 0)) {
                    final double xRatio = Math.abs(proposedWidth / imageWidth);
                    final double yRatio = Math.abs(proposedHeight / imageHeight);
                    double ratio;

                    // The smaller scale makes the image fit both ways. For example, a 480x600
                    // space and a 200x100 image give 2.4 and 6, so the view becomes 480x240 plus
                    // padding.
                    if (xRatio < yRatio) {
                        ratio = xRatio;
                    } else {
                        ratio = yRatio;
                    }

                    // Adding 0.5 before the int cast rounds a non-negative size to the nearest
                    // pixel.
                    final int finalWidth = (int) ((imageWidth * ratio) + 0.5) + paddingH;
                    final int finalHeight = (int) ((imageHeight * ratio) + 0.5) + paddingV;

                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(finalWidth, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(finalHeight, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustWidth) {
                final double imageWidth = d.getIntrinsicWidth();

                if (imageWidth > 0) {
                    // Height follows width through the image's aspect ratio, and the width spec is
                    // passed on unchanged. For example, a width of 480 with a 200x100 image gives
                    // a height of 240 plus vertical padding.
                    final int finalHeight = (int) ((proposedWidth * d.getIntrinsicHeight() / imageWidth) +
                            0.5) + paddingV;

                    super.onMeasure(
                            widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec(finalHeight, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustHeight) {
                final double imageHeight = d.getIntrinsicHeight();

                if (imageHeight > 0) {
                    // The same as the width case with the axes swapped: width comes from the
                    // height and the height spec is passed through.
                    final int finalWidth = (int) ((proposedHeight * d.getIntrinsicWidth() / imageHeight) +
                            0.5) + paddingH;

                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(finalWidth, MeasureSpec.EXACTLY),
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

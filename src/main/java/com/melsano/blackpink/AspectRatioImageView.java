package com.melsano.blackpink;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Extension of ImageView that resizes itself to fit an image's aspect ratio
 */
public class AspectRatioImageView extends ImageView {

    /**
     * Whether to change layout width to maintain aspect ratio
     */
    private final boolean fitWidth;

    /**
     * Whether to change layout height to maintain aspect ratio
     */
    private final boolean fitHeight;

    /**
     * ID of view containing this image giving a max width and height for this image
     */
    private final int ratioViewId;

    /**
     * How much to multiply the ratio view's width by before constraining image width
     */
    private final double widthRatio;

    /**
     * How much to multiply the ratio view's height by before constraining image height
     */
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {

        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs, defStyle);

        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        // The adjustable attribute is a bit mask: bit 1 lets the height follow the width, bit 2
        // the width follow the height; 3 sets both, 0 neither.
        fitWidth = (a.getInt(R.styleable.AspectRatioImageView_adjustable, 0) & 1) == 1;
        fitHeight = (a.getInt(R.styleable.AspectRatioImageView_adjustable, 0) & 2) == 2;
        // -1 means no ratio view; onMeasure tests this same value before searching the parents.
        ratioViewId = a.getResourceId(R.styleable.AspectRatioImageView_ratioId, View.NO_ID);

        // Ratios default to 1, and a ratio view is only searched for when at least one ratio
        // differs from 1.
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);

        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);

        double widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        double heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

        int padding = getPaddingLeft() + getPaddingRight();
        int paddingVertical = getPaddingTop() + getPaddingBottom();

        // Sizes are worked on the content area; padding is added back when the final specs are
        // built.
        widthSpecSize -= padding;
        heightSpecSize -= paddingVertical;

        double ratioViewWidthMax = -1;
        double ratioViewHeightMax = -1;

        // Walks up the parent chain to the first ancestor with ratioId and stops there whether or
        // not it has layout params.
        if (ratioViewId != View.NO_ID) {
            if (widthRatio != 1 || heightRatio != 1) {
                // Try to fit within a given view
                // The walk ends at the root, whose parent is not a View.
                View view = getParent() instanceof View ? (View) getParent() : null;
                while (view != null) {
                    if (view.getId() == ratioViewId) {
                        ViewGroup.LayoutParams ratioLayoutParams = view.getLayoutParams();
                        if (ratioLayoutParams != null) {
                            // A fixed layout width wins over the measured width; e.g. width 400,
                            // widthRatio 0.5, padding 20 gives a cap of 180.
                            ratioViewWidthMax = (ratioLayoutParams.width > 0 ? ratioLayoutParams.width * widthRatio : view.getMeasuredWidth() * widthRatio) - padding;
                            ratioViewHeightMax = (ratioLayoutParams.height > 0 ? ratioLayoutParams.height * heightRatio : view.getMeasuredHeight() * heightRatio) - paddingVertical;
                            // Use given dimensions to calculate constraints
                            if (ratioViewWidthMax > 0 && widthSpecSize > ratioViewWidthMax) {
                                widthSpecSize = ratioViewWidthMax;
                            }
                            if (ratioViewHeightMax > 0 && heightSpecSize > ratioViewHeightMax) {
                                heightSpecSize = ratioViewHeightMax;
                            }
                        }
                        break;
                    }
                    view = view.getParent() instanceof View ? (View) view.getParent() : null;
                }
            }
        }

        Drawable drawable = getDrawable();
        if (drawable != null) {
            if (fitWidth && fitHeight) {
                double drawableWidth = drawable.getIntrinsicWidth();
                double drawableHeight = drawable.getIntrinsicHeight();
                // Drawables with no intrinsic size (for example colours, which report -1) fall
                // through to normal measuring.
                if (drawableWidth > 0 && drawableHeight > 0) {
                    // Uses the smaller scale so the image fits both bounds; e.g. 300x300 space and
                    // a 100x50 image give min(3, 6) = 3, so 300x150. An unbounded (UNSPECIFIED)
                    // dimension sets no bound; with both unbounded the image keeps its own size.
                    double widthScale = widthSpecMode == MeasureSpec.UNSPECIFIED ? Double.POSITIVE_INFINITY : Math.abs(widthSpecSize / drawableWidth);
                    double heightScale = heightSpecMode == MeasureSpec.UNSPECIFIED ? Double.POSITIVE_INFINITY : Math.abs(heightSpecSize / drawableHeight);
                    double optimalRatio = Double.isInfinite(Math.min(widthScale, heightScale)) ? 1 : Math.min(widthScale, heightScale);

                    double optimalWidth = drawableWidth * optimalRatio;
                    double optimalHeight = drawableHeight * optimalRatio;

                    // Adding 0.5 before the int cast rounds to the nearest pixel instead of
                    // truncating.
                    int width = (int) (optimalWidth + 0.5) + padding;
                    int height = (int) (optimalHeight + 0.5) + paddingVertical;

                    super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
                } else {
                    // Let the system try to resize
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (fitWidth) {
                double drawableWidth = drawable.getIntrinsicWidth();
                if (drawableWidth > 0) {
                    // Height follows width at the drawable's aspect ratio; width 200 with a 100x50
                    // drawable gives 100. The width spec is passed through unchanged.
                    double height = widthSpecSize * drawable.getIntrinsicHeight() / drawableWidth;
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) (height + 0.5) + paddingVertical, MeasureSpec.EXACTLY));
                } else {
                    // Let the system try to resize
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (fitHeight) {
                double drawableHeight = drawable.getIntrinsicHeight();
                if (drawableHeight > 0) {
                    // Width follows height at the drawable's aspect ratio; the height spec is
                    // passed through unchanged.
                    double width = heightSpecSize * drawable.getIntrinsicWidth() / drawableHeight;
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) (width + 0.5) + padding, MeasureSpec.EXACTLY), heightMeasureSpec);
                } else {
                    // Let the system try to resize
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                // Do nothing special: let the system resize
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}

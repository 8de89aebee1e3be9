/*
 * Measures an ImageView so that the drawable's aspect ratio sets one or both of its sides. The
 * incoming spec sizes, less padding, are first capped by a fraction of a chosen ancestor's size.
 * Then, if a constraint bit is set and the drawable has a usable intrinsic size, the dependent
 * side is derived from the image, or both sides are scaled to fit, and passed to ImageView as an
 * EXACTLY spec. In every other case ImageView measures with the original specs.
 */
package com.mivorio.dev331365.app807481;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final boolean adjustHeight;
    private final boolean adjustWidth;
    private final int parentId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // The constraints attribute is a bit set: bit 1 lets the height follow the image and bit 2
        // lets the width follow it, so 3 turns on both. The default 0 turns on neither, and
        // measuring then falls through to ImageView.
        adjustHeight = 1 == (1 & (attributes.getInt(R.styleable.AspectRatioImageView_constraints, 0)));
        adjustWidth = 2 == (2 & (attributes.getInt(R.styleable.AspectRatioImageView_constraints, 0)));
        parentId = attributes.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
        widthRatio = attributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        heightRatio = attributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
        attributes.recycle();
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int iWidthSize = MeasureSpec.getSize(widthMeasureSpec);
        int iHeightSize = MeasureSpec.getSize(heightMeasureSpec);
        
        double iDesiredWidth = iWidthSize;
        double iDesiredHeight = iHeightSize;
        int iHorizontalPadding = getPaddingLeft() + getPaddingRight();
        int iVerticalPadding = getPaddingTop() + getPaddingBottom();

        iDesiredWidth -= iHorizontalPadding;
        iDesiredHeight -= iVerticalPadding;
        
        // The ancestor cap applies only when a parentId is set and at least one ratio differs from
        // 1, so with both ratios at their default of 1 no ancestor is looked up.
        if ((-1 != parentId) && ((1 != widthRatio) || (1 != heightRatio))) {
            ViewParent ancestor = getParent();
            
            // the topmost parent (the view root) is not a View
            while (ancestor instanceof View) {
                View parent = (View) ancestor;
                
                if (parent.getId() == parentId) {
                    ViewGroup.LayoutParams params = parent.getLayoutParams();
                    
                    if (null != params) {
                        // A positive layout size is taken as is. MATCH_PARENT and WRAP_CONTENT are
                        // negative constants, so in those cases the ancestor's last measured size
                        // is used.
                        double pw = ((params.width > 0) ? ((double) params.width) : ((double) parent.getMeasuredWidth()));
                        double ph = ((params.height > 0) ? ((double) params.height) : ((double) parent.getMeasuredHeight()));
                        
                        pw *= widthRatio;
                        ph *= heightRatio;
                        
                        double newSize = pw - iHorizontalPadding;
                        
                        // The cap can only shrink the desired size, and it is ignored when it is
                        // not positive. For example, an ancestor 1000 px wide with widthRatio 0.5
                        // and 20 px padding gives 480, so an 800 px spec (780 inside the padding)
                        // becomes 480.
                        if ((0 < newSize) && (iDesiredWidth > newSize)) {
                            iDesiredWidth = newSize;
                        }
                            
                        newSize = ph - iVerticalPadding;
                        
                        if ((0 < newSize) && (iDesiredHeight > newSize)) {
                            iDesiredHeight = newSize;
                        }
                    }
                    
                    // The search stops at the first ancestor with the id, even when that ancestor
                    // has no layout params.
                    break;
                }
                
                ancestor = parent.getParent();
            }
        } 
            
        // This stays true, leaving ImageView to measure with the original specs, when there is no
        // drawable, no constraint bit, or a needed intrinsic size that is not positive (a drawable
        // without one reports -1). The zeroed sizes in those else branches are then never used.
        boolean bContinue = true;
        Drawable d = getDrawable();
        
        if (null != d) {
            double iResizeWidth;
            double iResizeHeight;
    
            if (adjustHeight && adjustWidth) {
                iResizeWidth = d.getIntrinsicWidth();
                iResizeHeight = d.getIntrinsicHeight();
                
                if ((0 < iResizeWidth) && (0 < iResizeHeight)) {
                    bContinue = false;
                    
                    // Scales the image to fit inside both limits. Desired 480x600 with an
                    // intrinsic 200x100 gives min(2.4, 6) = 2.4, so the result is 480x240.
                    double fTargetRatio = Math.min(Math.abs(iDesiredWidth / iResizeWidth), Math.abs(iDesiredHeight / iResizeHeight));
                    iDesiredWidth = (iResizeWidth * fTargetRatio);
                    iDesiredHeight = (iResizeHeight * fTargetRatio);
                } else {
                    iDesiredWidth = 0;
                    iDesiredHeight = 0;
                }
            } else if (adjustHeight) {
                iResizeWidth = d.getIntrinsicWidth();
                
                if (0 < iResizeWidth) {
                    bContinue = false;
                    iResizeHeight = d.getIntrinsicHeight();
                    // The width is kept and the height follows the image: a width of 480 with an
                    // intrinsic 200x100 gives 480*100/200 = 240.
                    iDesiredHeight = ((iResizeHeight * iDesiredWidth) / iResizeWidth);
                } else {
                    iDesiredHeight = 0;
                }
            } else if (adjustWidth) {
                iResizeHeight = d.getIntrinsicHeight();
            
                if (0 < iResizeHeight) {
                    bContinue = false;
                    iResizeWidth = d.getIntrinsicWidth();
                    iDesiredWidth = ((iResizeWidth * iDesiredHeight) / iResizeHeight);
                } else {
                    iDesiredWidth = 0;
                }
            }
        }
        
        if (bContinue) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            // only the adjusted dimensions get an exact size, the others keep the incoming spec
            int iWidthSpec = adjustWidth ? MeasureSpec.makeMeasureSpec((int) (iDesiredWidth + 0.5) + iHorizontalPadding, MeasureSpec.EXACTLY) : widthMeasureSpec;
            // Rounds half up and adds back the padding subtracted earlier, so an inner height of
            // 240.4 with 20 px padding gives 260.
            int iHeightSpec = adjustHeight ? MeasureSpec.makeMeasureSpec((int) (iDesiredHeight + 0.5) + iVerticalPadding, MeasureSpec.EXACTLY) : heightMeasureSpec;
            super.onMeasure(iWidthSpec, iHeightSpec);
        }
    }
}

/*
 * Adds spacing and divider drawables between RecyclerView items in a linear list laid out
 * vertically or horizontally. Each child is checked through shouldDecorate: view holders
 * implementing Selectable decide for themselves, and all others fall back to defaultSelectable.
 * getItemOffsets reserves room for the divider plus padding before a decorated item, and extra
 * spacing at the first content item and the last item. onDraw then paints the divider near each
 * decorated child. Both steps share the divider, padding and orientation set in the constructor.
 */
package com.mivorio.dev681525.app842056;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {
    /**
     * Implemented by view holders that choose, item by item, whether a divider goes before them.
     */
    public interface Selectable {
        boolean isSelectable();
    }

    private Drawable divider;
    private int spacing;
    private int padding;
    private boolean defaultSelectable;
    private boolean hasHeader;
    private int orientation;

    /**
     * Reads the theme's list divider drawable from attrs and takes both padding and spacing from
     * the material_padding dimension, so the two gaps start out equal.
     */
    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        final TypedArray a = context
                .obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
        divider = a.getDrawable(0);
        a.recycle();

        // Only the two LinearLayoutManager orientations are accepted, because both offsets and
        // drawing branch on exactly these values.
        if (orientation != LinearLayoutManager.HORIZONTAL && orientation !=
                LinearLayoutManager.VERTICAL)
            throw new IllegalArgumentException("invalid orientation");

        this.orientation = orientation;

        // With hasHeader set, position 1 rather than 0 counts as the first content item that
        // receives the leading spacing.
        this.hasHeader = true;
        this.padding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        this.spacing = padding;
    }

    /**
     * Holders that are not Selectable get defaultSelectable, so in a mixed list only the rows that
     * opt in take a divider.
     */
    private boolean shouldDecorate(View child, RecyclerView parent) {
        RecyclerView.ViewHolder viewHolder = parent.getChildViewHolder(child);
        if (viewHolder instanceof Selectable)
            return ((Selectable) viewHolder).isSelectable();
        else
            return defaultSelectable;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State
            state) {
        int position = parent.getChildLayoutPosition(view);
        int itemCount = parent.getAdapter().getItemCount();

        int start = 0;
        int end = 0;

        // Example with a header and 5 items: position 1 gets leading spacing, position 4 gets
        // trailing spacing, and positions 2 and 3 get neither. In a one-item list without a
        // header, position 0 matches the first branch, so it gets only the leading spacing.
        if (position == (hasHeader ? 1 : 0)) {
            start = spacing;
        } else if (position == itemCount - 1) {
            end = spacing;
        }

        // Position 0 never gets divider room. Decorated items get the divider's thickness plus
        // padding before them, on top of any leading spacing.
        if (position > 0 && shouldDecorate(view, parent)) {
            start += padding;
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
                outRect.set(0, divider.getIntrinsicHeight() + start, 0, end);
            } else {
                outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
                outRect.set(divider.getIntrinsicWidth() + start, 0, end, 0);
            }
        } else {
            if (orientation == LinearLayoutManager.VERTICAL) {
                // Undecorated items get only the edge spacing, on the top and bottom or on the
                // left and right, depending on orientation.
                outRect.set(0, start, 0, end);
            } else {
                outRect.set(start, 0, end, 0);
            }
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // Any orientation that is not vertical is drawn as horizontal, and the constructor allows
        // only these two values.
        if (orientation == LinearLayoutManager.VERTICAL)
            drawVertical(c, parent);
        else
            drawHorizontal(c, parent);
    }

    /**
     * Draws a bar spanning the parent's width inside its left and right padding, positioned from
     * each decorated child's top edge.
     */
    private void drawVertical(Canvas c, RecyclerView parent) {
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();

        final int childCount = parent.getChildCount();
        final int height = divider.getIntrinsicHeight();
        // Starts at child index 1, so the first attached child gets no divider drawn.
        for (int i = 1; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            if (!shouldDecorate(child, parent))
                continue;

            final RecyclerView.LayoutParams params =
                    (RecyclerView.LayoutParams) child.getLayoutParams();
            // Rounds the animated translation to the nearest pixel so dividers follow items while
            // they move; for example, 2.6 becomes 3.
            int translationY = (int) (child.getTranslationY() + 0.5f);

            // The divider's top edge is the child's top minus its top margin, shifted by the
            // translation.
            final int y = translationY + child.getTop() - params.topMargin;
            divider.setBounds(left, y, right, y + height);
            divider.draw(c);
        }
    }

    /**
     * Mirrors drawVertical along the x axis, spanning the parent's height inside its top and
     * bottom padding.
     */
    private void drawHorizontal(Canvas c, RecyclerView parent) {
        final int top = parent.getPaddingTop();
        final int bottom = parent.getHeight() - parent.getPaddingBottom();

        final int childCount = parent.getChildCount();
        final int width = divider.getIntrinsicHeight();
        for (int i = 1; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            if (!shouldDecorate(child, parent))
                continue;

            final RecyclerView.LayoutParams params =
                    (RecyclerView.LayoutParams) child.getLayoutParams();
            int translationX = (int) (child.getTranslationX() + 0.5f);

            // The divider's left edge is the child's left minus its left margin, shifted by the
            // translation.
            final int x = translationX + child.getLeft() - params.leftMargin;
            divider.setBounds(x, top, x + width, bottom);
            divider.draw(c);
        }
    }
}

package com.galtatec.android;

import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Drag-to-reorder for a RecyclerView. A drag that starts on a row's handle view picks the row up,
 * the row is drawn where the finger is, and releasing it over another row reports the move
 * from -> to. The list itself is changed by the listener.
 */
public class DragSortRecycler extends RecyclerView.ItemDecoration implements RecyclerView.OnItemTouchListener {

    public interface OnItemMovedListener {
        void onItemMoved(int from, int to);
    }

    private int viewHandleId = -1;
    private OnItemMovedListener onItemMovedListener;
    private int draggedPosition = RecyclerView.NO_POSITION;
    private View pressedRow, draggedView;
    private float pressY, fingerY, grabOffsetY;

    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // keeps the picked-up row under the finger while the list moves
            if (draggedPosition != RecyclerView.NO_POSITION) recyclerView.invalidateItemDecorations();
        }
    };

    public void setViewHandleId(int viewHandleId) {
        this.viewHandleId = viewHandleId;
    }

    public void setOnItemMovedListener(OnItemMovedListener onItemMovedListener) {
        this.onItemMovedListener = onItemMovedListener;
    }

    public RecyclerView.OnScrollListener getScrollListener() {
        return scrollListener;
    }

    /**
     * A press on a handle does not take the touch, so the row still gets its tap and long press;
     * the row is picked up once the finger moves on from the press.
     */
    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pressedRow = handleRowUnder(rv, e);
                pressY = e.getY();
                return false;
            case MotionEvent.ACTION_MOVE:
                if (pressedRow == null || Math.abs(e.getY() - pressY) <= ViewConfiguration.get(rv.getContext()).getScaledTouchSlop()) {
                    return false;
                }
                draggedPosition = rv.getChildAdapterPosition(pressedRow);
                draggedView = pressedRow;
                grabOffsetY = pressY - pressedRow.getTop();
                fingerY = e.getY();
                rv.invalidateItemDecorations();
                return true;
            default:
                pressedRow = null;
                return false;
        }
    }

    /** The row whose handle view is under the press, or null. */
    private View handleRowUnder(RecyclerView rv, MotionEvent e) {
        View row = rv.findChildViewUnder(e.getX(), e.getY());
        View handle = row == null ? null : row.findViewById(viewHandleId);
        if (handle == null) return null;
        // the press in the handle's own coordinates
        float x = e.getX() - row.getLeft(), y = e.getY() - row.getTop();
        for (View v = handle; v != row; v = (View) v.getParent()) {
            x -= v.getLeft();
            y -= v.getTop();
        }
        return x < 0 || y < 0 || x >= handle.getWidth() || y >= handle.getHeight() ? null : row;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                fingerY = e.getY();
                rv.invalidateItemDecorations();
                break;
            case MotionEvent.ACTION_UP:
                View target = rv.findChildViewUnder(rv.getWidth() / 2, e.getY());
                int to = target == null ? RecyclerView.NO_POSITION : rv.getChildAdapterPosition(target);
                if (to != RecyclerView.NO_POSITION && to != draggedPosition && onItemMovedListener != null) {
                    onItemMovedListener.onItemMoved(draggedPosition, to);
                }
                // fall through: the drag is over either way
            case MotionEvent.ACTION_CANCEL:
                draggedPosition = RecyclerView.NO_POSITION;
                draggedView = pressedRow = null;
                rv.invalidateItemDecorations();
                break;
            default:
                break;
        }
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (draggedView == null) return;
        c.save();
        c.translate(draggedView.getLeft(), fingerY - grabOffsetY);
        draggedView.draw(c);
        c.restore();
    }
}

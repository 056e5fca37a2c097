package com.galtatec.android;

import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

/**
 * Drag-to-reorder for a RecyclerView. A press on a row's handle view picks the row up, the row is
 * drawn where the finger is, and releasing it over another row reports the move from -> to. The
 * list itself is changed by the listener.
 */
public class DragSortRecycler extends RecyclerView.ItemDecoration implements RecyclerView.OnItemTouchListener {

    public interface OnItemMovedListener {
        void onItemMoved(int from, int to);
    }

    private int viewHandleId = -1;
    private OnItemMovedListener onItemMovedListener;
    private int draggedPosition = RecyclerView.NO_POSITION;
    private View draggedView;
    private float fingerY, grabOffsetY;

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

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        if (e.getActionMasked() != MotionEvent.ACTION_DOWN) {
            // The list forgets the listener that took the press and asks again with the next
            // event; that event belongs to the drag too.
            if (draggedPosition == RecyclerView.NO_POSITION) return false;
            onTouchEvent(rv, e);
            return true;
        }
        View row = rv.findChildViewUnder(e.getX(), e.getY());
        View handle = row == null ? null : row.findViewById(viewHandleId);
        if (handle == null) return false;
        // the press in the handle's own coordinates
        float x = e.getX() - row.getLeft(), y = e.getY() - row.getTop();
        for (View v = handle; v != row; v = (View) v.getParent()) {
            x -= v.getLeft();
            y -= v.getTop();
        }
        if (x < 0 || y < 0 || x >= handle.getWidth() || y >= handle.getHeight()) return false;
        draggedPosition = rv.getChildAdapterPosition(row);
        draggedView = row;
        fingerY = e.getY();
        grabOffsetY = e.getY() - row.getTop();
        rv.invalidateItemDecorations();
        return true;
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
                draggedView = null;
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

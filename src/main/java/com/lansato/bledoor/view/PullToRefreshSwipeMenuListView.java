/*
 * Claims each touch gesture as a horizontal swipe, a downward pull or neither; only unclaimed
 * gestures reach ListView, so taps and scrolls still work. A swipe records the open row and
 * rebuilds all rows through MenuAdapter, which adds buttons to that row alone. A pull grows the
 * header and, when released past a threshold, calls onRefresh; the refresh stays shown until
 * stopRefresh is called.
 */
package com.lansato.bledoor.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import com.lansato.bledoor.view.swipemenulistview.SwipeMenu;
import com.lansato.bledoor.view.swipemenulistview.SwipeMenuCreator;
import com.lansato.bledoor.view.swipemenulistview.SwipeMenuItem;

/**
 * A list with a pull-to-refresh header (so row clicks arrive one past the data index) and a swipe
 * menu per row: swiping a row left shows the buttons the SwipeMenuCreator made for its view type;
 * a button reports the row's data index (no header) and the button's place.
 */
public class PullToRefreshSwipeMenuListView extends ListView {
    public interface IXListViewListener {
        void onRefresh();

        void onLoadMore();
    }

    public interface OnMenuItemClickListener {
        void onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    /**
     * gesture is reset to NONE on each press and set at most once per gesture, so a swipe cannot
     * turn into a pull midway.
     */
    private static final int NONE = 0, SWIPE = 1, PULL = 2;
    private final TextView header;
    private final int slop;
    private MenuAdapter menuAdapter;
    private SwipeMenuCreator menuCreator;
    private OnMenuItemClickListener menuItemClickListener;
    private IXListViewListener listViewListener;
    private boolean pullRefreshEnable;
    private boolean refreshing;
    private String refreshTime = "";
    /**
     * Data index of the row whose buttons show, or -1 for none; only one row is open at a time.
     */
    private int openPosition = -1;
    private int gesture;
    /**
     * Data index under the press: the header gives -1 and a spot off any row gives -2, and both
     * block a swipe.
     */
    private int touchPosition;
    private float downX;
    private float downY;

    public PullToRefreshSwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        slop = ViewConfiguration.get(context).getScaledTouchSlop();
        header = new TextView(context);
        header.setGravity(Gravity.CENTER);
        // Added in the constructor so it comes before any setAdapter call; as a non-selectable
        // header it shifts row positions by one.
        addHeaderView(header, null, false);
        showHeader(0, "下拉刷新");
    }

    private void showHeader(int height, String state) {
        header.setText(state + (refreshTime.isEmpty() ? "" : "\n上次刷新：" + refreshTime));
        // Drag height becomes top padding with a quarter of it below: a 100 px pull gives 100
        // above the text and 25 below.
        header.setPadding(0, height, 0, height / 4);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        menuAdapter = new MenuAdapter(adapter);
        super.setAdapter(menuAdapter);
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        this.menuCreator = menuCreator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        this.menuItemClickListener = listener;
    }

    public void setXListViewListener(IXListViewListener listener) {
        this.listViewListener = listener;
    }

    public void setPullRefreshEnable(boolean enable) {
        pullRefreshEnable = enable;
    }

    /** Loading more at the bottom is not offered by this list. */
    public void setPullLoadEnable(boolean enable) {
    }

    /** Menus here close at once, without an animation to interpolate. */
    public void setCloseInterpolator(Interpolator interpolator) {
    }

    public void setRefreshTime(String time) {
        refreshTime = time == null ? "" : time;
        // While refreshing, the header keeps its present height; otherwise it folds back to zero.
        showHeader(refreshing ? header.getPaddingTop() : 0, refreshing ? "正在刷新..." : "下拉刷新");
    }

    public boolean isRefresh() {
        return refreshing;
    }

    public boolean isTouchViewOpen() {
        return openPosition != -1;
    }

    public void stopRefresh() {
        refreshing = false;
        showHeader(0, "下拉刷新");
    }

    public void stopLoadMore() {
    }

    private void closeMenu() {
        if (openPosition != -1) {
            openPosition = -1;
            // Rebuilding every row is how the open row's buttons disappear.
            menuAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // dx and dy are relative to the last press; ACTION_DOWN ignores them and resets that
        // point.
        float dx = ev.getX() - downX;
        float dy = ev.getY() - downY;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                gesture = NONE;
                touchPosition = pointToPosition((int) downX, (int) downY) - getHeaderViewsCount();
                break;
            case MotionEvent.ACTION_MOVE:
                // A swipe needs horizontal travel beyond the touch slop that outweighs vertical
                // travel and starts on a data row; a pull needs downward travel with the list at
                // its top, pulling enabled and no refresh running.
                if (gesture == NONE && Math.abs(dx) > slop && Math.abs(dx) > Math.abs(dy) && touchPosition >= 0) {
                    gesture = SWIPE;
                } else if (gesture == NONE && dy > slop && dy > Math.abs(dx) && pullRefreshEnable && !refreshing
                        && getFirstVisiblePosition() == 0) {
                    gesture = PULL;
                }
                if (gesture == PULL) {
                    // The header grows by half the finger travel: 300 px of drag shows 150 px.
                    showHeader((int) dy / 2, dy / 2 > pullThreshold() ? "松开刷新" : "下拉刷新");
                }
                if (gesture != NONE) {
                    // Consuming claimed moves stops ListView from scrolling or pressing a row
                    // during the gesture.
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (gesture == SWIPE) {
                    closeMenu();
                    // Any open menu closes first; the pressed row opens only after a leftward drag
                    // of more than twice the slop, e.g. dx below -32 with a slop of 16, so a right
                    // swipe just closes.
                    if (dx < -slop * 2) {
                        openPosition = touchPosition;
                        menuAdapter.notifyDataSetChanged();
                    }
                    // Returning without passing ACTION_UP on keeps the swipe from also counting as
                    // a row click.
                    return true;
                }
                if (gesture == PULL) {
                    // With density 2 the threshold is 120 px, so releasing after 250 px of drag
                    // (125 px shown) starts a refresh and holds the header at 120 px.
                    boolean start = dy / 2 > pullThreshold();
                    refreshing = start;
                    showHeader(start ? pullThreshold() : 0, start ? "正在刷新..." : "下拉刷新");
                    if (start && listViewListener != null) {
                        listViewListener.onRefresh();
                    }
                    return true;
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    private int pullThreshold() {
        return (int) (60 * getResources().getDisplayMetrics().density);
    }

    /** Wraps each row with its swipe buttons, shown while that row's menu is open. */
    private class MenuAdapter extends android.widget.BaseAdapter implements WrapperListAdapter {
        private final ListAdapter adapter;

        MenuAdapter(ListAdapter adapter) {
            this.adapter = adapter;
            // Forwards changes in the wrapped adapter so the list redraws when its data changes.
            adapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }
            });
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return adapter;
        }

        @Override
        public int getCount() {
            return adapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return adapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return adapter.getItemId(position);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new row is built on every call and convertView is not reused, so a recycled view
            // never keeps another row's buttons.
            LinearLayout row = new LinearLayout(getContext());
            View content = adapter.getView(position, null, row);
            // Weight 1 on zero width lets the content fill whatever the fixed-width buttons leave.
            row.addView(content, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            // A menu is built for every row from the wrapped adapter's view type, so the creator
            // can give each type its own buttons, but buttons are added only for the open row.
            final SwipeMenu menu = new SwipeMenu(adapter.getItemViewType(position));
            if (menuCreator != null) {
                menuCreator.create(menu);
            }
            for (int i = 0; i < menu.getMenuItems().size() && position == openPosition; i++) {
                SwipeMenuItem item = menu.getMenuItems().get(i);
                ImageView button = new ImageView(getContext());
                button.setImageResource(item.getIcon());
                button.setBackground(item.getBackground());
                button.setScaleType(ImageView.ScaleType.CENTER);
                final int index = i;
                button.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Closing first rebuilds the rows before the listener acts; position is
                        // the data index, not counting the header.
                        closeMenu();
                        if (menuItemClickListener != null) {
                            menuItemClickListener.onMenuItemClick(position, menu, index);
                        }
                    }
                });
                row.addView(button, new LinearLayout.LayoutParams(item.getWidth(), ViewGroup.LayoutParams.MATCH_PARENT));
            }
            return row;
        }
    }
}

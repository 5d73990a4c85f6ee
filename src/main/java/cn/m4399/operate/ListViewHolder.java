package cn.m4399.operate;

import android.view.View;

/**
 * An {@link ItemViewHolder} under the names the video lists use: {@link #bindViews} finds the
 * views, {@link #bindItem} shows an item.
 */
public abstract class ListViewHolder<T> extends ItemViewHolder<T> {

    protected abstract void bindViews(View root);

    protected abstract void bindItem(int position, T data);

    @Override
    protected void findViews(View root) {
        bindViews(root);
    }

    @Override
    protected void bind(int position, T data) {
        bindItem(position, data);
    }
}

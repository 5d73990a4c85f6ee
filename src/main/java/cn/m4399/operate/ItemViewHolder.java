package cn.m4399.operate;

import android.view.View;

/**
 * The views of one item of an {@link ItemAdapter}: found once in the item's view, then bound to
 * each item shown there. The adapter makes it through its constructor without arguments.
 */
public abstract class ItemViewHolder<T> {

    protected abstract void findViews(View root);

    protected abstract void bind(int position, T data);
}

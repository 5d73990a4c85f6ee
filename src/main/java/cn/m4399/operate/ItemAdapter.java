package cn.m4399.operate;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import java.lang.reflect.Constructor;
import java.util.List;

import cn.m4399.operate.support.Matcher;

/**
 * Shows a list of items in a list or grid view, each in the item layout, through a holder of the
 * given class (a private nested class too). The chosen item is the list view's checked item, so
 * its view is activated.
 */
public class ItemAdapter<T> extends BaseAdapter {
    private final AbsListView listView;
    private final List<T> items;
    private final Constructor<? extends ItemViewHolder<T>> holderConstructor;
    private final int itemLayout;

    public ItemAdapter(AbsListView listView, List<T> items, Class<? extends ItemViewHolder<T>> holderClass, int itemLayout) {
        this.listView = listView;
        this.items = items;
        this.itemLayout = itemLayout;
        try {
            holderConstructor = holderClass.getDeclaredConstructor();
            holderConstructor.setAccessible(true);
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException(holderClass + " needs a constructor without arguments", e);
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    @SuppressWarnings("unchecked")
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ItemViewHolder<T> holder;
        if (view == null) {
            view = LayoutInflater.from(parent.getContext()).inflate(itemLayout, parent, false);
            holder = newHolder();
            holder.findViews(view);
            view.setTag(holder);
        } else {
            holder = (ItemViewHolder<T>) view.getTag();
        }
        holder.bind(position, getItem(position));
        return view;
    }

    private ItemViewHolder<T> newHolder() {
        try {
            return holderConstructor.newInstance();
        } catch (Exception e) {
            throw new IllegalStateException("Cannot make " + holderConstructor.getDeclaringClass(), e);
        }
    }

    /**
     * Marks the item at the position as the chosen one.
     */
    public void select(int position) {
        listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        listView.setItemChecked(position, true);
    }

    /**
     * Chooses the first item that the matcher accepts.
     */
    public void setMatcher(Matcher<T> matcher) {
        for (int i = 0; i < items.size(); i++) {
            if (matcher.match(items.get(i))) {
                select(i);
                return;
            }
        }
    }
}

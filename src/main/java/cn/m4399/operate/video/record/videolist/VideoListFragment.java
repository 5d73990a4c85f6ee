package cn.m4399.operate.video.record.videolist;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.m4399.operate.ItemAdapter;
import cn.m4399.operate.ListViewHolder;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsFragment;
import cn.m4399.operate.support.app.NavigationBar;
import cn.m4399.operate.video.record.container.RecordController;
import cn.m4399.operate.video.record.storage.VideoModel;

/**
 * A page that lists recorded videos. A tap shares the video; in edit mode taps select videos
 * and the delete button removes the selected ones with their files. Back leaves edit mode first.
 * The subclass gives the layouts, the kind of list and its videos, and sets up its navigation bar
 * after {@link #initView}.
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public abstract class VideoListFragment extends AbsFragment {
    /**
     * The number of videos of the list shown last.
     */
    static int itemCount;

    /**
     * The adapter holds this list object, so reloads refill it in place rather than replacing it.
     */
    protected final List<VideoModel> videos = new ArrayList<>();
    protected BaseAdapter adapter;
    protected boolean editMode;
    private AbsListView listView;

    public abstract int getItemLayoutId();

    /**
     * @return 0 for the published videos, 1 for the drafts
     */
    public abstract int getListType();

    public abstract VideoModel[] queryVideos();

    public abstract Class<? extends ListViewHolder<VideoModel>> getViewHolderClass();

    @Override
    protected void initView() {
        listView = (AbsListView) findView(ResUtil.id("m4399_record_id_video_list"));
        listView.setEmptyView(findView(ResUtil.id("m4399_record_id_empty")));
        // The videos are loaded before the adapter is made, so the first layout already shows
        // them.
        loadVideos();
        adapter = new ItemAdapter<VideoModel>(listView, videos, getViewHolderClass(), getItemLayoutId()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The cast holds only while getViewHolderClass gives a VideoItemViewHolder. The
                // check box shows only in edit mode, and setEditMode redraws the rows when the
                // mode flips.
                View view = super.getView(position, convertView, parent);
                ((VideoItemViewHolder) view.getTag()).checkView.setVisibility(editMode ? View.VISIBLE : View.GONE);
                return view;
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In edit mode the list's multiple choice mode takes the tap as a selection, so
                // nothing is shared.
                if (!editMode) {
                    share(videos.get(position));
                }
            }
        });
        setClickListener(ResUtil.id("m4399_record_id_btn_delete"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteSelected();
            }
        });
        // Opening the draft list marks the drafts as seen.
        if (getListType() == 1) {
            getRecordContainer().recordStorage.markDraftsSeen();
        }
    }

    private void loadVideos() {
        videos.clear();
        videos.addAll(Arrays.asList(queryVideos()));
        // This is static, so it holds the count of whichever list loaded last, not of this page.
        itemCount = videos.size();
    }

    /**
     * Reads the videos again and shows them.
     */
    public void refresh() {
        loadVideos();
        // Checked positions refer to the old list; kept after a reload, they would point at other
        // videos.
        listView.clearChoices();
        adapter.notifyDataSetChanged();
        // The count is the state, so the edit item is marked only when there is a video.
        setNavItemState(videos.size(), ResUtil.id("m4399_record_id_nav_tv_edit"));
    }

    private void share(VideoModel video) {
        getRecordContainer().showPublishDialog(getHostActivity(), video.getVideoPath(), new ResultCallback<Void>() {
            @Override
            public void onResult(AlResult<Void> result) {
                if (result.success()) {
                    // A shared draft is moved to the published videos right after this.
                    getRecordContainer().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            refresh();
                        }
                    }, 0);
                }
            }
        });
    }

    private void deleteSelected() {
        // This is null when the choice mode is none. The videos list is left unchanged until
        // refresh, so the checked positions still index it while deleting.
        SparseBooleanArray checked = listView.getCheckedItemPositions();
        for (int i = 0; checked != null && i < checked.size(); i++) {
            if (checked.valueAt(i)) {
                getRecordContainer().recordStorage.deleteVideo(videos.get(checked.keyAt(i)));
            }
        }
        refresh();
        // With nothing left to select, edit mode ends and the delete button hides.
        if (videos.isEmpty()) {
            setEditMode(false);
        }
    }

    /**
     * In edit mode taps select videos and the delete button shows; leaving it drops the selection.
     */
    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        listView.clearChoices();
        // The old selection is cleared before the choice mode changes, so no selection carries
        // into the new mode.
        listView.setChoiceMode(editMode ? AbsListView.CHOICE_MODE_MULTIPLE : AbsListView.CHOICE_MODE_NONE);
        findView(ResUtil.id("m4399_record_id_btn_delete")).setVisibility(editMode ? View.VISIBLE : View.GONE);
        // Rebinds the rows so their check boxes follow the new mode.
        adapter.notifyDataSetChanged();
    }

    /**
     * Leaves edit mode, dropping the selection; outside edit mode there is none, and the page
     * closes.
     */
    public void clearSelection() {
        if (editMode) {
            setEditMode(false);
        } else {
            close();
        }
    }

    @Override
    public boolean onBackPressed() {
        if (editMode) {
            setEditMode(false);
            // True means the back press was used here and the page stays.
            return true;
        }
        return false;
    }

    /**
     * @param state above 0 marks the item, e.g. there is something to edit, or something new
     */
    public void setNavItemState(int state, int viewId) {
        new NavigationBar(rootView).setItemState(viewId, state);
    }

    public void setNavItemVisible(int viewId, boolean visible) {
        new NavigationBar(rootView).setItemVisible(viewId, visible);
    }

    /**
     * Shows another page in this page's place.
     */
    public void showFragment(Fragment fragment, boolean addToBackStack) {
        // The other page takes this fragment's container. On the back stack, back returns to this
        // page.
        FragmentTransaction transaction = getFragmentManager().beginTransaction().replace(getId(), fragment);
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }

    /**
     * @param orientation one of ActivityInfo's SCREEN_ORIENTATION_* values
     */
    public void applyOrientation(int orientation) {
        setOrientation(orientation);
    }

    public RecordController getRecordContainer() {
        return RecordController.getInstance();
    }
}

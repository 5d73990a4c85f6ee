/*
 * Draft list screen: a VideoListFragment that queries drafts from record storage, reports list
 * type 1 and binds each row through DraftViewHolder. initView builds a navigation bar whose edit
 * item turns on edit mode and whose back button calls goBack, hides the drafts item of the shared
 * right-items layout, sets the edit item's state from the video count, then refreshes.
 */
package cn.m4399.operate.video.record.videolist;

import android.os.Build;
import android.support.annotation.RequiresApi;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.ListViewHolder;
import cn.m4399.operate.support.DateUtil;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.app.NavigationBar;
import cn.m4399.operate.video.record.container.RecordController;
import cn.m4399.operate.video.record.storage.VideoModel;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class DraftsFragment extends VideoListFragment {

    @Override
    protected int getLayoutId() {
        return ResUtil.layoutId("m4399_record_list_drafts_fragment");
    }

    @Override
    protected void initView() {
        super.initView();
        // Nav
        new NavigationBar(rootView)
                .setTitle(ResUtil.stringId("m4399_record_my_video_drafts"))
                .setRightItems(ResUtil.layoutId("m4399_record_list_nav_right_multiple_text"),
                        new NavigationBar.NavItem(
                                ResUtil.viewId("m4399_record_id_nav_tv_edit"),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        setEditMode(true);
                                    }
                                }))
                .setItemVisible(ResUtil.viewId("m4399_record_id_nav_tv_drafts"), false)
                .setOnBackListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        goBack();
                    }
                });
        // Uses videos.size() as it stands before the refresh call below.
        setNavItemState(videos.size(),
                ResUtil.viewId("m4399_record_id_nav_tv_edit"));

        refresh();
    }

    @Override
    public int getItemLayoutId() {
        return ResUtil.layoutId("m4399_record_list_drafts_item");
    }

    @Override
    public int getListType() {
        // 1 marks the drafts list, while MyVideoFragment reports 0.
        return 1;
    }

    @Override
    public VideoModel[] queryVideos() {
        return RecordController.getInstance().recordStorage.listDrafts();
    }

    @Override
    public Class<? extends ListViewHolder<VideoModel>> getViewHolderClass() {
        return DraftViewHolder.class;
    }

    /**
     * Adds the last-edit time and a divider to the base video row.
     */
    private static class DraftViewHolder extends VideoItemViewHolder {

        TextView editTimeView;
        View divider;

        @Override
        protected void bindViews(View views) {
            super.bindViews(views);
            this.editTimeView = views.findViewById(
                    ResUtil.viewId("m4399_record_drafts_item_edit_time"));
            this.divider = views.findViewById(ResUtil.viewId("m4399_id_divider"));
        }

        @Override
        protected void bindItem(int index, VideoModel draftModel) {
            super.bindItem(index, draftModel);
            // update fields
            editTimeView.setText(DateUtil.format(draftModel.getUpdatedAt(),
                    "yyyy-MM-dd HH:mm:ss"));
            // The divider is hidden only on the last row, judged by the shared static itemCount;
            // e.g. with 3 items, index 2 gets GONE and indexes 0 and 1 stay visible.
            divider.setVisibility(index == VideoListFragment.itemCount - 1 ? View.GONE :
                    View.VISIBLE);
        }
    }
}

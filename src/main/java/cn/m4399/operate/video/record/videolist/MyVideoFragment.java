/*
 * Published-video list screen: queries published videos, reports list type 0 and uses plain
 * VideoItemViewHolder rows. Its navigation bar has an edit item and a drafts item that opens
 * DraftsFragment. refreshNavState decides whether the drafts item is visible and whether it is
 * marked for new drafts; it runs on every adapter change and again 800 ms after each resume. The
 * back button restores the configured orientation and clears the selection.
 */
package cn.m4399.operate.video.record.videolist;

import android.database.DataSetObserver;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.view.View;

import cn.m4399.operate.ListViewHolder;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.app.NavigationBar;
import cn.m4399.operate.video.record.container.RecordController;
import cn.m4399.operate.video.record.storage.VideoModel;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class MyVideoFragment extends VideoListFragment {

    @Override
    protected int getLayoutId() {
        return ResUtil.layoutId("m4399_record_list_my_video_fragment");
    }

    @Override
    protected void initView() {
        super.initView();
        // Nav.
        new NavigationBar(rootView).setTitle(ResUtil.stringId("m4399_record_menu_my_video"))
                .setRightItems(ResUtil.layoutId("m4399_record_list_nav_right_multiple_text"),
                        new NavigationBar.NavItem(ResUtil.viewId("m4399_record_id_nav_tv_edit"),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // editMode is read after setEditMode(true) has run, so the
                                        // visibility follows the new mode.
                                        setEditMode(true);
                                        setNavItemVisible(ResUtil.viewId("m4399_record_id_nav_tv_drafts"),
                                                !editMode);
                                    }
                                }),
                        new NavigationBar.NavItem(ResUtil.viewId("m4399_record_id_nav_tv_drafts"),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Opens the drafts page through showFragment, passing
                                        // true.
                                        showFragment(new DraftsFragment(), true);
                                    }
                                }))
                .setOnBackListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                });

        // Auto change drafts state.
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                refreshNavState();
            }
        });

        setNavItemState(videos.size(),
                ResUtil.viewId("m4399_record_id_nav_tv_edit"));
    }

    @Override
    public int getItemLayoutId() {
        return ResUtil.layoutId("m4399_record_list_my_video_item");
    }

    @Override
    public int getListType() {
        return 0;
    }

    @Override
    public VideoModel[] queryVideos() {
        return RecordController.getInstance().recordStorage.listPublished();
    }

    @Override
    public Class<? extends ListViewHolder<VideoModel>> getViewHolderClass() {
        return VideoItemViewHolder.class;
    }

    @Override
    public boolean onBackPressed() {
        // Recover screen orientation.
        applyOrientation(OperateCenter.getInstance().getConfig().getOrientation());

        // Clear selection states.
        clearSelection();

        return true;
    }

    public void refreshNavState() {
        // The drafts item shows when not in edit mode, or when the list is empty even in edit
        // mode.
        setNavItemVisible(ResUtil.viewId("m4399_record_id_nav_tv_drafts"),
                !editMode || videos.size() == 0);

        boolean hasNewDraft = false;
        // The loop stops at the first draft that storage reports as new; the item state is then 1,
        // and 0 when no draft is new or there are no drafts.
        for (VideoModel videoModel : getRecordContainer().recordStorage.listDrafts()) {
            if (getRecordContainer().recordStorage.isNew(videoModel)) {
                hasNewDraft = true;
                break;
            }
        }
        setNavItemState(hasNewDraft ? 1 : 0,
                ResUtil.viewId("m4399_record_id_nav_tv_drafts"));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Posted through the record controller with an 800 ms delay, so the check runs after
        // onResume returns rather than inside it.
        getRecordContainer().postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshNavState();
            }
        }, 800);
    }
}

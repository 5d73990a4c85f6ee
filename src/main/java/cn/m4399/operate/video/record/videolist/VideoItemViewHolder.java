/*
 * bindViews looks up the three child views once per row, and bindItem fills the thumbnail and
 * length for each video it is given, formatting the length through the shared RecordController's
 * storage.
 */
package cn.m4399.operate.video.record.videolist;

import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.operate.ListViewHolder;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.video.record.container.RecordController;
import cn.m4399.operate.video.record.storage.VideoModel;

/**
 * A video of a list page: its thumbnail, its length, and the check mark that shows in edit mode.
 */
class VideoItemViewHolder extends ListViewHolder<VideoModel> {
    /**
     * With inSampleSize 4 the decoder keeps every fourth pixel in each direction, so a 1280×720
     * thumbnail loads as 320×180, a sixteenth of the memory.
     */
    private static final int THUMBNAIL_SAMPLE_SIZE = 4;

    ImageView thumbnailView;
    TextView durationView;
    View checkView;

    @Override
    protected void bindViews(View views) {
        thumbnailView = views.findViewById(ResUtil.viewId("m4399_record_item_iv_thumbnail"));
        durationView = views.findViewById(ResUtil.viewId("m4399_record_item_tv_duration"));
        checkView = views.findViewById(ResUtil.viewId("m4399_record_item_iv_check"));
    }

    @Override
    protected void bindItem(int index, VideoModel video) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = THUMBNAIL_SAMPLE_SIZE;
        // A missing or unreadable file decodes to null, and setImageBitmap(null) leaves the view
        // empty.
        thumbnailView.setImageBitmap(BitmapFactory.decodeFile(video.getThumbnail(), options));
        durationView.setText(RecordController.getInstance().recordStorage.formatDuration(video.getDuration()));
    }
}

/*
 * A dialog that keeps a max and a progress value and shows them in a progress bar and a percentage
 * label. Each setter stores its value, pushes it to the bar if the bar exists, then refreshes the
 * label. Values set before initViews finds the bar are kept in the fields and applied there.
 */
package cn.m4399.operate.video.edit.ui;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.widget.ProgressBar;

import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;

import java.util.Locale;

public class ProgressBarDialog extends ActionDialog {
    private int max = 100;
    private int progress = 0;
    private ProgressBar progressBar;

    public ProgressBarDialog(@NonNull Activity host, AbsDialog.DialogBuilder builder) {
        super(host, builder);
    }

    private void applyMax() {
        // The bar is null until initViews runs, so the stored max is applied at that point.
        if (progressBar != null) {
            progressBar.setMax(max);
        }
    }

    private void applyProgress() {
        if (progressBar != null) {
            progressBar.setProgress(progress);
        }
    }

    // Shows the progress as a percentage; a zero max counts as complete
    private void updateProgressText() {
        // Example: progress 1 with max 3 gives round(33.33) = 33. The float multiply keeps integer
        // division from truncating the result to zero.
        int percent = (0 == max ? 100 : Math.round(100.f * progress / max));
        setText(ResUtil.id("m4399_ope_id_tv_progress"), String.format(Locale.CHINA, "%d", percent) + "%");
    }

    public void setMax(int max) {
        this.max = max;
        applyMax();
        updateProgressText();
    }

    public void setProgress(int progress) {
        this.progress = progress;
        applyProgress();
        updateProgressText();
    }

    @Override
    protected void initViews() {
        progressBar = findViewById(ResUtil.id("m4399_ope_id_pb_progress"));

        applyMax();
        applyProgress();
        updateProgressText();
    }

    public int getMax() {
        return max;
    }

    public int getProgress() {
        return progress;
    }
}

/*
 * Shows the recording help dialog and tracks, for each user, whether it has been seen. Closing it
 * with either the button or the close icon consumes the first-enter flag. The first close also
 * opens the record menu, and later closes only dismiss the dialog.
 */
package cn.m4399.operate.video.record.container;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.view.View;

import cn.m4399.operate.Prefs;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.app.AbsDialog.DialogBuilder;
import cn.m4399.operate.support.app.ActionDialog;

class HelpDialog extends ActionDialog {

    public HelpDialog(@NonNull final Activity activity, DialogBuilder builder) {
        super(activity, builder.layout(ResUtil.layout("m4399_record_help_dialog")));
        // The owner activity is stored so that the close icon handler in initData can open the
        // menu on the same activity.
        setOwnerActivity(activity);
    }

    static void showHelpDialog(final Activity activity) {
        new HelpDialog(activity, new DialogBuilder().title(ResUtil.string("m4399_record_menu_introduce_title"))
                .width(ResUtil.dimen("m4399_ope_dialog_width_304"))
                .positiveButton(ResUtil.string("m4399_record_menu_introduce_btn"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Passing true clears the flag, so only the first close after a fresh
                        // start for this user goes on to the menu.
                        if (isFirstEnter(true)) {
                            RecordMenus.MenuDialog.open(activity);
                        }
                    }
                })).show();
    }

    /**
     * Reads a flag keyed by the current user's uid, which defaults to true, and clears it only
     * when consume is true. For a new user, showMenu calls this with false and gets true, so help
     * shows. The first close calls it with true, gets true, stores false and opens the menu. Every
     * later call returns false.
     */
    static boolean isFirstEnter(boolean consume) {
        String key = "key_first_enter_" + AccountProvider.getInstance().getUser().uid;
        boolean firstEnter = Prefs.getBoolean(key, true);
        if (firstEnter && consume) {
            Prefs.putBoolean(key, false);
        }
        return firstEnter;
    }

    @Override
    protected void initData() {
        super.initData();
        bindClick(ResUtil.id("m4399_ope_id_iv_close"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (isFirstEnter(true)) {
                    RecordMenus.MenuDialog.open(getOwnerActivity());
                }
            }
        });
    }

    @Override
    protected void initView() {

    }
}

/*
 * Keeps two recording preferences in Prefs: the chosen clip duration, shared by all accounts, and
 * a microphone switch stored per logged-in user. The static getters are what other code reads, and
 * they default to 30 and voice on when nothing was saved. showDialog opens a settings dialog with
 * a grid of four durations. Clicking one selects it in the adapter and writes it at once, and the
 * adapter's matcher, which compares each item to the saved value, decides which item shows as
 * selected. The microphone button flips the stored flag and then repaints its background from the
 * value read back.
 */
package cn.m4399.operate.video.record.container;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import cn.m4399.operate.ItemAdapter;
import cn.m4399.operate.ItemViewHolder;
import cn.m4399.operate.Prefs;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.support.Matcher;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.app.AbsDialog;

import java.util.ArrayList;
import java.util.List;

public class RecordSettings {
    /**
     * The voice switch's key, for the user logged in now.
     */
    private static String voiceSwitchKey() {
        // The uid is part of the key, so each account keeps its own switch; every read or write
        // needs a logged-in user from AccountProvider.
        return "key_voice_switch_" + AccountProvider.instance().getUser().uid;
    }

    public static int getSelectedDuration() {
        // The default of 30 is the first item the dialog offers, so with nothing saved that item
        // shows as selected.
        return Prefs.getInt("key_select_duration_item", 30);
    }

    public static boolean isVoiceEnabled() {
        return Prefs.getBoolean(voiceSwitchKey(), true);
    }

    /**
     * A new dialog and builder are made on each call, so nothing carries over between openings
     * except what Prefs holds.
     */
    static void showDialog(Activity activity) {
        new SettingsDialog(activity, new AbsDialog.DialogBuilder()).show();
    }

    private static class DurationViewHolder extends ItemViewHolder<Integer> {
        TextView textView;

        @Override
        protected void findViews(View root) {
            textView = root.findViewById(ResUtil.id("m4399_item_view_container"));
        }

        @Override
        protected void bind(int position, Integer data) {
            textView.setText(ResUtil.format(ResUtil.stringId("m4399_record_setting_duration_item"), data));
        }
    }

    private static class SettingsDialog extends AbsDialog {
        public SettingsDialog(@NonNull Context context, AbsDialog.DialogBuilder builder) {
            super(context, builder.layout(ResUtil.layout("m4399_record_set_main_dialog"))
                    .width(ResUtil.dimen("m4399_dialog_width_medium")));
            // The cast needs the context to be an Activity; showDialog passes the activity it was
            // given.
            setOwnerActivity((Activity) context);
        }

        @Override
        protected void onCancelRequest() {
            close();
        }

        @Override
        protected void initView() {
            // The list order is the grid order, so a clicked position indexes straight into this
            // list when the choice is saved.
            final List<Integer> durations = new ArrayList<>();
            durations.add(30);
            durations.add(60);
            durations.add(120);
            durations.add(180);
            GridView gridView = findViewById(ResUtil.id("m4399_record_setting_durations"));
            final ItemAdapter adapter = new ItemAdapter<>(gridView, durations, DurationViewHolder.class,
                    ResUtil.layout("m4399_record_set_duration_item"));
            gridView.setAdapter(adapter);
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    adapter.select(position);
                    // The value is saved on the click itself, with no confirm step, so leaving the
                    // dialog keeps the choice.
                    Prefs.putInt("key_select_duration_item", durations.get(position));
                }
            });
            adapter.setMatcher(new Matcher<Integer>() {
                @Override
                public boolean match(Integer param) {
                    // The Integer is unboxed against the int from Prefs, so values are compared,
                    // not references; a saved 60 matches the second item.
                    return param == RecordSettings.getSelectedDuration();
                }
            });

            // Click to quit
            setClickListener(ResUtil.id("m4399_id_record_setting_quit"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            setClickListener(ResUtil.id("m4399_record_id_micro_switch"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    findViewById(ResUtil.id("m4399_record_id_micro_switch")).setBackgroundResource(ResUtil.drawable(
                            toggleVoice(true) ? "m4399_record_set_voice_switch_on" :
                                    "m4399_record_sett_voice_switch_off"));
                }
            });
            // Passing false only reads the flag, so when the dialog opens the button shows the
            // stored state without changing it.
            findViewById(ResUtil.id("m4399_record_id_micro_switch")).setBackgroundResource(ResUtil.drawable(
                    toggleVoice(false) ? "m4399_record_set_voice_switch_on"
                            : "m4399_record_sett_voice_switch_off"));
        }

        /**
         * With toggle true the stored flag is inverted first, and an unset flag counts as on, so
         * the first click ever turns voice off. In both cases the result is read back through
         * isVoiceEnabled, so the drawable matches what was stored.
         */
        private boolean toggleVoice(boolean toggle) {
            if (toggle) {
                Prefs.putBoolean(voiceSwitchKey(), !Prefs.getBoolean(voiceSwitchKey(), true));
            }
            return isVoiceEnabled();
        }
    }
}

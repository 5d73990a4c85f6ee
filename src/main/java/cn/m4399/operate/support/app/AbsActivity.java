package cn.m4399.operate.support.app;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.support.IntentLauncher;

/**
 * The host of the SDK's pages: it shows the fragment named by the intent, in the theme the intent
 * gives, in the game's orientation, and hands it the intent's extras as arguments, the back key
 * and orientation changes.
 */
public abstract class AbsActivity extends Activity {
    public static final String KEY_ACTIVITY_THEME = "AbsActivity.KEY_ACTIVITY_THEME";
    public static final String KEY_ENTRY_FRAGMENT = "AbsActivity.KEY_ENTRY_FRAGMENT";

    public static Launcher launcher(Activity from, Class<? extends Activity> target) {
        return new Launcher(from, target);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 0 means no theme was given, so the manifest's theme stays.
        int theme = getIntent().getIntExtra(KEY_ACTIVITY_THEME, 0);
        if (theme != 0) {
            // The theme must be set before super.onCreate so that the window is built with it.
            setTheme(theme);
        }
        super.onCreate(savedInstanceState);
        // Android 8.0 refuses an orientation from a translucent activity; it follows the game there.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            setRequestedOrientation(OperateCenter.getInstance().getConfig().getOrientation());
        }

        String entry = getIntent().getStringExtra(KEY_ENTRY_FRAGMENT);
        // Without an entry fragment the page has nothing to show, so it closes at once.
        if (entry == null) {
            finish();
            return;
        }
        // After a restore the fragment manager re-creates the fragment itself; adding another one
        // would stack two pages.
        if (savedInstanceState == null) {
            // All of the intent's extras become the fragment's arguments, including the two keys
            // above.
            Fragment fragment = Fragment.instantiate(this, entry, getIntent().getExtras());
            getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }

    private AbsFragment currentFragment() {
        Fragment fragment = getFragmentManager().findFragmentById(android.R.id.content);
        // A fragment that is not an AbsFragment gets the default back and orientation handling.
        return fragment instanceof AbsFragment ? (AbsFragment) fragment : null;
    }

    @Override
    public void onBackPressed() {
        AbsFragment fragment = currentFragment();
        if (fragment != null) {
            fragment.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Each touch or key press on the page counts as the player's interaction.
     */
    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        AccountProvider.getInstance().getTouchTracker().onInteraction();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // This runs only for changes the manifest lists in configChanges; other changes re-create
        // the activity instead.
        super.onConfigurationChanged(newConfig);
        AbsFragment fragment = currentFragment();
        if (fragment != null) {
            fragment.onOrientationChanged(newConfig.orientation);
        }
    }

    /**
     * Starts a host activity with an entry fragment.
     */
    public static class Launcher {
        private final Activity from;
        private final Intent intent;

        Launcher(Activity from, Class<? extends Activity> target) {
            this.from = from;
            this.intent = new Intent(from, target);
        }

        public Launcher fragment(Class<? extends Fragment> fragment) {
            // Only the class name travels, so the fragment needs a public no-argument constructor
            // for Fragment.instantiate.
            intent.putExtra(KEY_ENTRY_FRAGMENT, fragment.getName());
            return this;
        }

        public Launcher theme(int theme) {
            intent.putExtra(KEY_ACTIVITY_THEME, theme);
            return this;
        }

        /**
         * Extras that the entry fragment gets as its arguments.
         */
        public Launcher arguments(Bundle arguments) {
            // putExtras replaces existing keys, so a bundle holding either key above overrides the
            // value set for it.
            intent.putExtras(arguments);
            return this;
        }

        public void start() {
            IntentLauncher.start(from, intent);
        }
    }
}

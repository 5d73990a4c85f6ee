package cn.m4399.operate.provider;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.Observable;
import java.util.Observer;
import java.util.UUID;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.Prefs;
import cn.m4399.operate.StartupFlow;

/**
 * The device, the user and the game's current activity, as the SDK's parts read them.
 */
public class AccountProvider {
    /**
     * The SDK's name in the messages it gives the host.
     */
    public static final String TAG = "m4399operate";

    /**
     * One instance for the process. getInstance() and instance() return the same object.
     */
    private static final AccountProvider instance = new AccountProvider();
    private static final String KEY_DEVICE_ID = "key_device_id";
    private static final String SDK_VERSION = "1.0";
    /**
     * The SDK's folder under the app's files folder.
     */
    public static final String dirName = "m4399_operate";

    /**
     * What a session runs at start-up; its steps go on with proceed().
     */
    public final StartupFlow startupFlow = new StartupFlow();
    private final TouchTracker touchTracker = new TouchTracker();
    private UserModel user = new UserModel();
    /**
     * Tells its observers of every account change, with the new {@link UserModel}.
     */
    private final Observable accountChanges = new Observable() {
        @Override
        public void notifyObservers(Object arg) {
            // java.util.Observable tells its observers only after setChanged(). Calling it here
            // makes every setUser reach them, even with an unchanged user.
            setChanged();
            super.notifyObservers(arg);
        }
    };
    /**
     * Held weakly so the provider never keeps a finished activity in memory. getActivity() returns
     * null before any setActivity() or after the activity is collected.
     */
    private WeakReference<Activity> activity = new WeakReference<>(null);
    private ProviderConfig config = new ProviderConfig();
    private final VideoSync videoSync = new VideoSync();

    public static AccountProvider getInstance() {
        return instance;
    }

    public static AccountProvider instance() {
        return instance;
    }

    public static String sdkVersion() {
        return SDK_VERSION;
    }

    /**
     * The SDK's settings from the server; see {@link ProviderConfig#load()}.
     */
    public ProviderConfig config() {
        return config;
    }

    public ServerConfig getServerConfig() {
        return config();
    }

    void setConfig(ProviderConfig config) {
        this.config = config;
    }

    /**
     * An id made on the first call and kept, sent as the "device" of the SDK's requests.
     */
    public synchronized String getDeviceId() {
        // Made once, then read back from Prefs. Synchronized so two first calls on different
        // threads cannot each store a different id.
        String id = Prefs.get(KEY_DEVICE_ID, "");
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString();
            Prefs.put(KEY_DEVICE_ID, id);
        }
        return id;
    }

    public String deviceId() {
        return getDeviceId();
    }

    public String getDevice() {
        return getDeviceId();
    }

    public String getDeviceInfo() {
        return getDeviceId();
    }

    public UserModel getUser() {
        return user;
    }

    /**
     * Called by the sign-in when the account changes: the new user replaces the old one, and the
     * observers are told with it.
     */
    public void setUser(UserModel user) {
        // The user is replaced before the observers run, so an observer that calls getUser() sees
        // the new one. Observers run on the caller's thread.
        this.user = user;
        accountChanges.notifyObservers(user);
    }

    public void registerObserver(Observer observer) {
        accountChanges.addObserver(observer);
    }

    public void unregisterObserver(Observer observer) {
        accountChanges.deleteObserver(observer);
    }

    public UserModel getUserInfo() {
        return user;
    }

    /**
     * The session is the signed-in user's; its state is the user's.
     */
    public UserModel getSession() {
        return user;
    }

    public UserModel session() {
        return user;
    }

    public TouchTracker getTouchTracker() {
        return touchTracker;
    }

    public Activity getActivity() {
        return activity.get();
    }

    public Activity currentActivity() {
        return getActivity();
    }

    public Activity getContext() {
        return getActivity();
    }

    public void setActivity(Activity activity) {
        this.activity = new WeakReference<>(activity);
    }

    public GameConfig getGameConfig() {
        // Builds a new GameConfig on each call from the current OperateCenter config.
        return new GameConfig(OperateCenter.getInstance().getConfig().getGameKey());
    }

    public boolean isLoggedIn() {
        // The default UserModel has uid "", so this is false until setUser() gives a user with a
        // uid.
        return !user.uid.isEmpty();
    }

    public VideoSync getVideoSync() {
        return videoSync;
    }
}

/*
 * Keeps one process-wide cloud sync coordinator that decides when the cloud manager may sync and
 * turns its callbacks into sticky SyncStatusEvent posts on the app event bus. A sync is attempted
 * only when a user is active, the network receiver has seen a connection, and the user's sync
 * flags allow the current network type; otherwise a disabled or not-connected status is posted.
 * Preference changes, network broadcasts and disconnect callbacks all lead into tryToSync, and a
 * disconnect retry is scheduled on one shared single-thread executor. The syncStarted and
 * syncHasChanges flags are shared between the sync callbacks and status reporting, and they are
 * reset when a sync ends, fails or the user logs out.
 */
package com.renreria.mate.cloud.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import cloud.renreria.com.wacomcloud.cloud.CloudStorageListener;
import cloud.renreria.com.wacomcloud.diffsync.NodeEdit;
import cloud.renreria.com.wacomcloud.diffsync.Payload;
import cloud.renreria.com.wacomcloud.manager.CloudManager;
import cloud.renreria.com.wacomcloud.manager.RenreriaCloud;

import com.renreria.cloud.RenreriaCloudClient;
import com.renreria.cloud.authentication.UserAuthenticationListener;
import com.renreria.cloud.authentication.UserManager;
import com.renreria.cloud.authentication.RenreriaUser;
import com.renreria.mate.controller.EventBusProvider;
import com.renreria.mate.event.AddNotesEvent;
import com.renreria.mate.event.ShadowsMigratedEvent;
import com.renreria.mate.event.cloud.CloudLogoutEvent;
import com.renreria.mate.event.cloud.SyncStatusEvent;
import com.renreria.mate.persistence.DatabaseManager;
import com.renreria.mate.persistence.InkSpaceAccountPreferences;
import com.renreria.mate.persistence.Preferences;
import com.renreria.mate.util.RasterCacheUtils;
import com.renreria.mate.view.library.ImageGenerator;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;

public class MateCloudManager implements CloudStorageListener, SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Delay in milliseconds, 15 seconds, before tryToSync runs again after a disconnect while sync
     * is still allowed.
     */
    private static final long RETRY_SYNC_TIME = 15000L;

    private static final String TAG = MateCloudManager.class.getSimpleName();

    private static final boolean DEBUG = false;

    private ConnectivityManager connectivityManager;

    private InkSpaceAccountPreferences preferences;

    private CloudManager cloudManager;

    private Context context;

    //user flag
    private volatile boolean syncEnabled;

    /**
     * Cached cellular preference; isUserAllowSync requires it together with syncEnabled whenever
     * the mobile network is connected.
     */
    private volatile boolean syncEnabledOverCellular;

    private UserManager userManager;

    /**
     * Created only on login or when a user is already active at construction; while it is null,
     * hasNetworkConnection reports no network, so no sync can start.
     */
    private NetworkBroadcastReceiver networkBroadcastReceiver;

    /**
     * Volatile so the double-checked read in getInstance sees a fully built instance.
     */
    private static volatile MateCloudManager instance;

    private static final Object locker = new Object();

    /**
     * Static single thread, so every scheduled retry runs one at a time and off the caller's
     * thread.
     */
    private static final ScheduledExecutorService syncWorker = Executors.newSingleThreadScheduledExecutor();

    /**
     * True from a sync() call until onSyncFinished, onDisconnected, onError or logout; onConnected
     * uses it to choose SYNCING over SYNCED.
     */
    private volatile boolean syncStarted;

    /**
     * Raised when a sync start reports at least one edit, and cleared only after a successful
     * finish with an active user, so edits seen during a failed sync still count toward the next
     * SYNCED status.
     */
    private volatile boolean syncHasChanges;

    private MateCloudManager(Context ctx) {
        boolean staging = false;
        context = ctx;
        preferences = Preferences.getInkspaceAccountPreferences(ctx);
        connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        userManager = RenreriaCloudClient.getInstance(ctx).getUserManager();
        // The staging flag is fixed to false, so the non-staging cloud manager is always
        // requested.
        cloudManager = RenreriaCloud.getCloudManager(ctx, staging);

        //even if no user is active, set id
        RenreriaUser user = userManager.getActiveUser();
        if (user != null) {
            cloudManager.setUserId(user.getId());
            cloudManager.refreshAccessToken(user.getJsonWebToken());
        } else {
            cloudManager.setUserId("");
        }
        //listen to user changes
        UserAuthenticationListener userAuthenticationListener = new UserAuthenticationListener() {
            @Override
            public void onUserBuild(RenreriaUser user) {
                cloudManager.refreshAccessToken(user.getJsonWebToken());
            }
        };
        userManager.registerAuthenticationListener(userAuthenticationListener);
        preferences.setOnSharedPreferenceChangeListener(this);
        cloudManager.setCloudStorageListener(this);
        syncEnabled = preferences.getCloudSyncEnabled();
        syncEnabledOverCellular = preferences.getCloudSyncEnabledOverCellular();
        // The network receiver is registered only when a user exists; a logged-out start leaves it
        // null until onLogin.
        boolean hasActiveUser = userManager.hasActiveUser();
        if (hasActiveUser) {
            registerReceiver();
        }
        // The stored preview flag is refreshed from ImageGenerator first; an active user whose
        // previews are incomplete then restarts generation from index 0.
        preferences.setPreviewGenerated(ImageGenerator.isPreviewsGenerated(ctx));
        if (hasActiveUser && !preferences.isPreviewGenerated()) {
            preferences.setPreviewGenerationIndex(0);
            performImageGeneration();
        }
    }

    /**
     * Listens for both connectivity and Wi-Fi state broadcasts; each call creates and registers a
     * new receiver.
     */
    private void registerReceiver() {
        networkBroadcastReceiver = new NetworkBroadcastReceiver();
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        context.registerReceiver(networkBroadcastReceiver, filter);
    }

    public void onLogin(String userName, String accessToken) {
        cloudManager.login(userName, accessToken);
        registerReceiver();
    }

    /**
     * Preview generation is stopped before logout, the receiver from login or construction is
     * unregistered, and sticky NOT_CONNECTED and logout events are posted for subscribers.
     */
    public void onLogout() {
        syncStarted = false;
        if (ImageGenerator.isImageGenerationInProgress()) {
            ImageGenerator.stopImageGeneration();
        }
        cloudManager.logout();
        context.unregisterReceiver(networkBroadcastReceiver);
        EventBusProvider.getAppEventBus().postSticky(new SyncStatusEvent(SyncStatusEvent.CloudServiceStatus.NOT_CONNECTED, true));
        EventBusProvider.getAppEventBus().postSticky(new CloudLogoutEvent());
    }

    public void setCloudStorageListener(CloudStorageListener cloudStorageListener) {
        cloudManager.setCloudStorageListener(cloudStorageListener);
    }

    public void removeCloudStorageListener(CloudStorageListener cloudStorageListener) {
        cloudManager.deleteCloudStorageListener(cloudStorageListener);
    }

    /**
     * The volatile check skips the lock once the instance exists; the application context is
     * stored, so an Activity is not held for the process lifetime.
     */
    public static MateCloudManager getInstance(Context ctx) {
        if (instance == null) {
            synchronized (locker) {
                if (instance == null) {
                    instance = new MateCloudManager(ctx.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * Schedules one run of tryToSync, 15 seconds from now, on the shared worker.
     */
    private void scheduleSync() {
        syncWorker.schedule(this::tryToSync, RETRY_SYNC_TIME, TimeUnit.MILLISECONDS);
    }

    /**
     * An active user, a connection seen by the receiver and permission for the current network
     * type are all required; syncStarted is set only after sync() is called, and otherwise
     * handleSyncInterrupted reports the reason.
     */
    public void tryToSync() {
        if (userManager.hasActiveUser() && hasNetworkConnection() && isUserAllowSync()) {
            cloudManager.sync();
            syncStarted = true;
        } else {
            handleSyncInterrupted();
        }
    }

    /**
     * Posts SYNC_DISABLED only for an active user and only for a cause it can name: sync turned
     * off, cellular blocked while on mobile, or no network. The enabled flag is read fresh from
     * preferences, not from the cached field.
     */
    private void handleSyncInterrupted() {
        if (userManager.hasActiveUser()) {
            boolean userEnableSync = preferences.getCloudSyncEnabled();
            boolean cellularBlocked = !syncEnabledOverCellular && isMobileNetworkConnected();
            if (!userEnableSync || cellularBlocked || !hasNetworkConnection()) {
                EventBusProvider.getAppEventBus().postSticky(new SyncStatusEvent(SyncStatusEvent.CloudServiceStatus.SYNC_DISABLED));
            }
        }
    }

    @Override
    public void onSyncStarted(Payload parent, List<NodeEdit> changes) {
        if (!changes.isEmpty()) {
            syncHasChanges = true;
        }
    }

    @Override
    public void onSequenceSynced(Payload parent, Payload invalidParentPayload, List<NodeEdit> changes) {
        // Cached thumbnails keyed by the invalid parent's Base64 data are cleared only when the
        // cloud layer reports such a payload.
        if (invalidParentPayload != null) {
            RasterCacheUtils.invalidateThumbs(context, invalidParentPayload.getBase64EncodedData());
        }
    }

    /**
     * Acts only on success with an active user whose updated user info has not expired. The first
     * download triggers preview generation instead of a library reload; later syncs reload only if
     * edits were seen. SYNCED is withheld while generation runs, because the generator posts its
     * own SYNCED when done.
     */
    @Override
    public void onSyncFinished(boolean succeeded) {
        syncStarted = false;
        boolean hasActiveSyncingUser = userManager.hasActiveUser() && !userManager.getActiveUser().hasUpdatedUserInfoExpired();
        if (succeeded && hasActiveSyncingUser) {
            if (preferences.isInitDownload()) {
                preferences.setInitDownload(false);
                //sync is finished, and it was the first download
                performImageGeneration();

            } else if (syncHasChanges) {
                //sync is finished and we changed something /update currently visible library
                DatabaseManager.getInstance(context).reloadLibrary();
            }
            if (userManager.hasActiveUser() && !ImageGenerator.isImageGenerationInProgress()) {
                EventBusProvider.getAppEventBus().
                        postSticky(new SyncStatusEvent(SyncStatusEvent.CloudServiceStatus.SYNCED, syncHasChanges));
            }
            syncHasChanges = false;
        }
    }

    /**
     * Each batch of previews goes into one sticky AddNotesEvent: an existing one is updated with
     * the new list, removed and posted again, otherwise a new one is created, so subscribers
     * receive it again either way.
     */
    private void performImageGeneration() {
        ImageGenerator.startImageGeneration(context, new ImageGenerator.OnPreviewGeneratedListener() {
            @Override
            public void onPreviewGenerated(List<Note> list) {
                EventBus bus = EventBusProvider.getAppEventBus();
                AddNotesEvent addNotesEvent = bus.getStickyEvent(AddNotesEvent.class);
                if (addNotesEvent == null) {
                    addNotesEvent = new AddNotesEvent(list);
                } else {
                    addNotesEvent.update(list);
                    bus.removeStickyEvent(AddNotesEvent.class);
                }
                bus.postSticky(addNotesEvent);
            }

            @Override
            public void onPreviewGenerationFinished() {
                EventBusProvider.getAppEventBus().postSticky(new SyncStatusEvent(SyncStatusEvent.CloudServiceStatus.SYNCED, true, true));
            }
        });
    }

    /**
     * Reports SYNCING if a sync call is still open, otherwise SYNCED.
     */
    @Override
    public void onConnected() {
        if (!syncStarted) {
            EventBusProvider.getAppEventBus().postSticky(new SyncStatusEvent(SyncStatusEvent.CloudServiceStatus.SYNCED));
        } else {
            EventBusProvider.getAppEventBus().postSticky(new SyncStatusEvent(SyncStatusEvent.CloudServiceStatus.SYNCING));
        }
    }

    @Override
    public void onDisconnected(boolean syncLater) {
        // Sync is still allowed, so a retry is scheduled; otherwise SYNC_DISABLED is posted for an
        // active user and NOT_CONNECTED when no user is active.
        syncStarted = false;
        if (userManager.hasActiveUser() && hasNetworkConnection() && isUserAllowSync()) {
            scheduleSync();
        } else {
            SyncStatusEvent.CloudServiceStatus status = userManager.hasActiveUser() ?
                    SyncStatusEvent.CloudServiceStatus.SYNC_DISABLED : SyncStatusEvent.CloudServiceStatus.NOT_CONNECTED;
            EventBusProvider.getAppEventBus().postSticky(new SyncStatusEvent(status));
        }
    }

    /**
     * Only clears the started flag; no status event is posted.
     */
    @Override
    public void onError() {
        syncStarted = false;
    }

    /**
     * On mobile both flags must hold, so syncEnabled true with cellular false gives false; on any
     * other connection only syncEnabled counts.
     */
    private boolean isUserAllowSync() {
        return isMobileNetworkConnected() ? syncEnabled && syncEnabledOverCellular : syncEnabled;
    }

    /**
     * Sync is triggered only on a false-to-true change with an active user; turning sync off, or
     * setting true twice, only stores the value.
     */
    public void setSyncEnabled(boolean syncEnabled) {
        boolean isSyncEnabled = !this.syncEnabled && syncEnabled && userManager.hasActiveUser();
        this.syncEnabled = syncEnabled;
        if (isSyncEnabled) {
            tryToSync();
        }
    }

    public boolean isSyncEnabledOverCellular() {
        return syncEnabledOverCellular;
    }

    /**
     * True whenever the device reports mobile network info, connected or not, unlike
     * isMobileNetworkConnected.
     */
    public boolean isMobileNetworkAvailable() {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        return mobile != null;
    }

    private boolean isMobileNetworkConnected() {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        return mobile != null && mobile.isConnected();
    }

    public void updateDatabase() {
        // The result is posted whether or not the callback reports an error.
        cloudManager.traversDatabase((result, error) -> EventBusProvider.getAppEventBus().postSticky(new ShadowsMigratedEvent(result)));
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals("sync.enabled")) {
            //user flag
            setSyncEnabled(preferences.getCloudSyncEnabled());
        } else if (key.equals("sync.enabled.over.cellular")) {
            // The cache is updated before tryToSync, which either syncs under the new flag or
            // reports why it cannot.
            syncEnabledOverCellular = preferences.getCloudSyncEnabledOverCellular();
            tryToSync();
        }
    }

    private boolean hasNetworkConnection() {
        return networkBroadcastReceiver != null && networkBroadcastReceiver.hasNetwork();
    }

    /**
     * Acts only on state changes: gaining a connection tries to sync, and losing one reports the
     * interruption; repeated broadcasts with the same state are ignored.
     */
    private class NetworkBroadcastReceiver extends BroadcastReceiver {

        private static final String TAG = "ZushiSyncEventRcvr";

        private static final boolean DEBUG = false;

        /**
         * Starts false, so no sync is attempted until a broadcast reports a connected network.
         */
        private volatile boolean hasNetwork = false;

        public boolean hasNetwork() {
            return hasNetwork;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case ConnectivityManager.CONNECTIVITY_ACTION:
                case WifiManager.WIFI_STATE_CHANGED_ACTION:
                    // Checks the outer class's cached ConnectivityManager, so either action
                    // re-reads the current active network.
                    NetworkInfo network = connectivityManager.getActiveNetworkInfo();
                    boolean newReceivedState = network != null && network.isConnected();
                    if (newReceivedState != hasNetwork) {
                        hasNetwork = newReceivedState;
                        if (hasNetwork) {
                            tryToSync();
                        } else {
                            handleSyncInterrupted();
                        }
                    }
            }
        }
    }
}

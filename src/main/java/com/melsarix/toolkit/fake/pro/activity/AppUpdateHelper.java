/*
 * Checks Google Play for a newer version each time the activity starts, and opens the Play in-app
 * update flow unless the user already declined that same version code. initIfEnabled attaches a
 * helper only when a remote config flag allows it; the constructor registers an activity-result
 * launcher, and attach adds the helper as a lifecycle observer. onStart fetches update info,
 * handleUpdateInfo decides whether to prompt, and any non-OK result from the flow stores that
 * version as skipped in private shared preferences. When a download completes, the install-state
 * listener or the onResume check shows a snackbar whose action calls completeUpdate.
 */
package com.melsarix.toolkit.fake.pro.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.melsarix.toolkit.pulse.fake.gps.pro.R;

import app.ads.RemoteConfigManager;

public class AppUpdateHelper implements DefaultLifecycleObserver {

    /**
     * Kept in a field so that onDestroy unregisters the same listener object that startUpdateFlow
     * registered; a method reference evaluated again would not be guaranteed to match it.
     */
    private final InstallStateUpdatedListener installStateListener = this::onInstallStateChanged;
    private final AppCompatActivity activity;
    private final AppUpdateManager appUpdateManager;
    /**
     * Registered in the constructor because the activity result API requires registration before
     * the activity reaches STARTED, so attach has to run early, for example from onCreate.
     */
    private ActivityResultLauncher<IntentSenderRequest> updateLauncher;
    /**
     * Version code of the last update offered, as a string; handleUpdateInfo writes it and
     * handleUpdateResult reads it to record which version the user turned down. It is null until
     * an update has been seen.
     */
    private String availableVersion;

    private AppUpdateHelper(AppCompatActivity activity) {
        this.activity = activity;
        this.appUpdateManager = AppUpdateManagerFactory.create(activity);
        registerUpdateLauncher();
    }

    /**
     * The lookup is asynchronous and only success is handled, so a failed query just means no
     * prompt on this start.
     */
    private void checkForUpdate() {
        appUpdateManager.getAppUpdateInfo()
                .addOnSuccessListener(this::handleUpdateInfo);
    }

    private void registerUpdateLauncher() {
        updateLauncher = activity.registerForActivityResult(
                new ActivityResultContracts.StartIntentSenderForResult(), this::handleUpdateResult);
    }

    /**
     * When the lifecycle is already past a state, addObserver replays the missed events, so a
     * helper attached during onCreate still gets onStart and runs the first check.
     */
    private static void attach(AppCompatActivity activity) {
        AppUpdateHelper helper = new AppUpdateHelper(activity);
        activity.getLifecycle().addObserver(helper);
    }

    private void handleUpdateInfo(AppUpdateInfo appUpdateInfo) {
        // Other availability states, such as an update already in progress or none available, are
        // ignored. Example: version code 57 is stored as "57"; if the preferences hold "57" no
        // prompt appears, while "56" or no stored value starts the flow.
        if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
            // Prefer a flexible update; fall back to an immediate one when flexible is not allowed
            int updateType = !appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)
                    ? AppUpdateType.IMMEDIATE
                    : AppUpdateType.FLEXIBLE;

            availableVersion = String.valueOf(appUpdateInfo.availableVersionCode());

            if (UpdatePrefs.shouldPromptVersion(activity, availableVersion)) {
                startUpdateFlow(appUpdateInfo, updateType);
            }
        }
    }

    /**
     * Any result other than RESULT_OK, such as the user dismissing the dialog, records the version
     * as skipped, so later starts stay quiet until Play offers a different version code. An OK
     * result leaves the preferences unchanged.
     */
    private void handleUpdateResult(ActivityResult result) {
        if (result.getResultCode() != Activity.RESULT_OK) {
            UpdatePrefs.saveSkippedVersion(
                    activity,
                    availableVersion
            );
        }
    }

    /**
     * Only the DOWNLOADED state acts; progress states such as downloading or installing are
     * ignored.
     */
    private void onInstallStateChanged(InstallState state) {
        if (state.installStatus() == InstallStatus.DOWNLOADED) {
            showUpdateDownloadedSnackbar();
        }
    }


    /**
     * Called from onResume, so the restart prompt shows again when the user returns while a
     * downloaded update is still waiting to install.
     */
    private void checkDownloadedUpdate(AppUpdateInfo info) {
        if (info.installStatus() == InstallStatus.DOWNLOADED) {
            showUpdateDownloadedSnackbar();
        }
    }

    /**
     * completeUpdate installs the downloaded update and restarts the app; any exception is ignored
     * and the app keeps running on the old version.
     */
    private void onRestartClicked(View v) {
        try {
            appUpdateManager.completeUpdate();
        } catch (Exception e) {
            // safe swallow
        }
    }

    /**
     * With the flag off nothing is registered. Any exception from the config lookup or from
     * attach, for example registering the launcher too late, is swallowed, and the activity runs
     * without update checks.
     */
    public static void initIfEnabled(AppCompatActivity activity) {
        try {
            if (RemoteConfigManager.getInstance().shouldUseAppUpdater()) {
                attach(activity);
            }
        } catch (Exception e) {
            // safe swallow
        }
    }


    /**
     * LENGTH_INDEFINITE keeps the snackbar on screen until the user taps restart or it is
     * dismissed.
     */
    private void showUpdateDownloadedSnackbar() {
        try {
            Snackbar snackbar =
                    Snackbar.make(
                                    activity.findViewById(android.R.id.content),
                                    activity.getString(R.string.update_downloaded),
                                    Snackbar.LENGTH_INDEFINITE
                            )
                            .setAction(
                                    activity.getString(R.string.restart),
                                    this::onRestartClicked
                            );

            // Styling gets its own try so that a failure, such as layout params that are not
            // MarginLayoutParams, still lets the snackbar show unstyled.
            try {
                View snackbarView = snackbar.getView();

                // -------- 1. Vertical padding --------
                snackbarView.setPadding(
                        snackbarView.getPaddingLeft(),
                        activity.getResources().getDimensionPixelSize(R.dimen._5sdp),
                        snackbarView.getPaddingRight(),
                        activity.getResources().getDimensionPixelSize(R.dimen._5sdp)
                );

                // -------- 2. Bottom margin --------
                ViewGroup.MarginLayoutParams params =
                        (ViewGroup.MarginLayoutParams) snackbarView.getLayoutParams();

                // Only the bottom margin changes, which lifts the snackbar by the _85sdp dimension
                // above the bottom edge of the content view; the other margins are kept.
                params.setMargins(
                        params.leftMargin,
                        params.topMargin,
                        params.rightMargin,
                        activity.getResources().getDimensionPixelSize(R.dimen._85sdp)
                );

                snackbarView.setLayoutParams(params);

            } catch (Exception e) {
                // ignore and still show the snackbar
            }

            snackbar.show();

        } catch (Exception e) {
            // safe swallow
        }
    }

    /**
     * The listener is registered before the flow starts, so the DOWNLOADED state of a flexible
     * update reaches onInstallStateChanged. The flow's result comes back through updateLauncher to
     * handleUpdateResult.
     */
    private void startUpdateFlow(AppUpdateInfo info, int updateType) {
        try {
            AppUpdateOptions options =
                    AppUpdateOptions.newBuilder(updateType)
                            .setAllowAssetPackDeletion(true)
                            .build();

            appUpdateManager.registerListener(installStateListener);

            appUpdateManager.startUpdateFlowForResult(
                    info,
                    updateLauncher,
                    options
            );
        } catch (Exception e) {
            // safe swallow
        }
    }
    /**
     * On resume, shows the restart snackbar if an update has already been downloaded.
     */
    @Override
    public void onResume(LifecycleOwner owner) {
        try {
            appUpdateManager.getAppUpdateInfo()
                    .addOnSuccessListener(this::checkDownloadedUpdate);
        } catch (Exception e) {
            // safe swallow
        }
    }


    @Override
    public void onDestroy(LifecycleOwner owner) {
        // Removing the observer and the listener stops later install-state events from reaching
        // this helper and its destroyed activity.
        try {
            activity.getLifecycle().removeObserver(this);
            appUpdateManager.unregisterListener(installStateListener);
        } catch (Exception e) {
            // safe swallow
        }
    }

    @Override
    public void onStart(LifecycleOwner owner) {
        try {
            // This runs on every start, so coming back from the background checks again; the
            // skipped-version rule keeps a declined version from being offered twice.
            checkForUpdate();
        } catch (Exception e) {
            // safe swallow
        }
    }

    /**
     * Static holder for one preference key. The SharedPreferences is cached in a static field from
     * the first context passed in, so every helper in the process shares it, and each newly
     * skipped version overwrites the previous one.
     */
    private abstract static class UpdatePrefs {

        private static final String PREF_NAME = "update_prefs";
        private static final String KEY_SKIPPED_VERSION = "skipped_version";

        private static SharedPreferences prefs;

        private static void ensureInitialized(Context context) {
            if (prefs == null) {
                prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            }
        }

        static void saveSkippedVersion(Context context, String version) {
            ensureInitialized(context);
            prefs.edit()
                    .putString(KEY_SKIPPED_VERSION, version)
                    .apply();
        }

        static boolean shouldPromptVersion(Context context, String currentVersion) {
            ensureInitialized(context);
            String skippedVersion = prefs.getString(KEY_SKIPPED_VERSION, null);
            // Example: skipped "56" and current "57" prompts; skipped "57" and current "57" does
            // not; no stored value always prompts.
            return skippedVersion == null || !skippedVersion.equals(currentVersion);
        }
    }
}

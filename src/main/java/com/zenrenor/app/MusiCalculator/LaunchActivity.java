/*
 * Starts the app: it picks the light or dark theme and the bar colours from the stored settings,
 * asks for storage write permission where the platform needs it, and checks the storage before
 * handing over to onAppReady. The flow is onCreate, then onRequestPermissionsResult when
 * permission must be asked for, then checkDataAndStart. That last step either shows a blocking
 * dialog that ends the activity or reaches onAppReady. If the file structure is out of date, it
 * runs a migration on a worker thread and then calls itself again. The nightMode and shouldExit
 * fields carry state between these steps and the lifecycle callbacks.
 */
package com.zenrenor.app.MusiCalculator;

import android.Manifest;
import android.app.ActivityManager;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;

import com.zenrenor.support.app.BaseActivity;
import com.zenrenor.support.app.MaterialDialog;

public class LaunchActivity extends BaseActivity {
    /**
     * Indexed by the color group when the theme type is 1 or keep colour is on; else the last
     * entry. Kept the same length and order as accentColors, because getPrimaryLightColor indexes
     * that array with this array's length.
     */
    public static final int[] primaryColors = new int[]{
            -769226,
            -1499549,
            -6543440,
            -8630785,
            -12627531,
            -12285185,
            -16537100,
            -16728876,
            -16738680,
            -11751600,
            -7617718,
            -3285959,
            -5317,
            -16125,
            -26624,
            -43230,
            -8825528,
            -6381922,
            -10453621,
            -14540254
    };
    /**
     * Looked up with the same index that getPrimaryColor computes, so a colour group always gets
     * its matching pair of entries from both arrays.
     */
    public static final int[] accentColors = new int[]{
            -559511,
            -241770,
            -3187997,
            -5275649,
            -9468696,
            -8929793,
            -13181705,
            -13373961,
            -13383237,
            -8396925,
            -4262275,
            -148,
            -402,
            -3018,
            -13517,
            -30123,
            -5470085,
            -3158065,
            -7098434,
            -11184811
    };

    /**
     * Set only in onCreate, when the theme base is 2 and the hour is from 18 through 5.
     * getThemeType reads it to turn base 2 into -1 or 1.
     */
    private boolean nightMode;

    /**
     * Hook that runs as the last step of checkDataAndStart, and only once storage is writable and
     * current. It gets the bundle that was passed to onCreate, even when the permission request
     * delayed it.
     */
    protected void onAppReady(Bundle savedState) {}

    /**
     * Set when the storage-not-writable dialog is dismissed. onDestroy then ends the whole process
     * instead of only this activity.
     */
    private boolean shouldExit = false;

    @Override
    public boolean hasActionBar() {
        return false;
    }

    @Override
    public int getPrimaryColor() {
        // Uses the stored colour group when the resolved theme is light or keep colour is on;
        // otherwise it uses the last entry. For example, a dark theme with keep colour off uses
        // index 19.
        return primaryColors[getThemeType() == 1 || MainApplication.instance.isKeepColor() ? MainApplication.instance.getColorGroup() : primaryColors.length - 1];
    }

    @Override
    public int getPrimaryLightColor() {
        return accentColors[getThemeType() == 1 || MainApplication.instance.isKeepColor() ? MainApplication.instance.getColorGroup() : primaryColors.length - 1];
    }

    @Override
    public int getAccentColor() {
        // Dark theme (-1) always takes primaryColors[5]. Otherwise colour group 4 takes
        // primaryColors[1], and every other group falls back to the base class accent.
        return getThemeType() == -1 ? primaryColors[5] : (MainApplication.instance.getColorGroup() == 4 ? primaryColors[1] : super.getAccentColor());
    }

    @Override
    public int getThemeType() {
        // Any stored value other than 2 is returned unchanged. onCreate treats -1 as dark, and the
        // colour getters treat 1 as light.
        int i = MainApplication.instance.getThemeBase();
        // 2 follows the time of day: dark at night, light otherwise
        if (i == 2) i = nightMode ? -1 : 1;
        return i;
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        // Locale and theme are applied before super.onCreate, because Android applies a theme set
        // later only partly.
        MainApplication.instance.applyLocale(getResources(), getResources().getConfiguration());
        if (MainApplication.instance.getThemeBase() == -1) setTheme(R.style.AppThemeDark);
        else if (MainApplication.instance.getThemeBase() == 2) {
            CharSequence hour = DateFormat.format("HH", System.currentTimeMillis());
            // Builds the hour from the two digits of the 24-hour text, for example "07" gives 7
            // and "23" gives 23. Dark mode then covers 18:00 through 05:59.
            final int h = (hour.charAt(0) - '0') * 10 + hour.charAt(1) - '0';
            if (h >= 18 || h < 6) {
                setTheme(R.style.AppThemeDark);
                nightMode = true;
            }
        }
        super.onCreate(savedInstanceState);
        // TaskDescription exists from API 21 onward. The recents colour is set only when the app
        // is not on colour group 0 with the light theme.
        if (Build.VERSION.SDK_INT > 20)
            if (MainApplication.instance.getColorGroup() != 0 || getThemeType() != 1)
                setTaskDescription(new ActivityManager.TaskDescription(null, null, getPrimaryColor()));
        // Runtime permissions apply from API 23. When the permission is missing, the bundle is
        // stashed in savedState and startup resumes in onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT > 22) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                savedState = savedInstanceState;
                return;
            }
        }
        checkDataAndStart(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // System.exit runs after super.onDestroy, so the activity has already finished tearing
        // down when the process ends.
        if (shouldExit) System.exit(0);
    }

    /**
     * Holds onCreate's bundle across the permission request, so that checkDataAndStart gets the
     * same state either way.
     */
    private Bundle savedState;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The else pairs with the inner if, so the denial dialog appears only for request code 1
        // when the grant fails or the request was cut off with no result.
        if (requestCode == 1) if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) checkDataAndStart(savedState);
        else showPermissionDeniedDialog();
    }

    /**
     * Both the OK button and cancelling the dialog finish the activity, so the app never continues
     * without the storage permission.
     */
    private void showPermissionDeniedDialog() {
        final MaterialDialog dialog = new MaterialDialog(this);
        dialog.setHeading(R.string.notice);
        dialog.setMessage(R.string.storage_permission_denied);
        dialog.setPositiveButton(R.string.operation_ok, new MaterialDialog.OnButtonClickListener() {
            @Override
            public boolean onButtonClick(View v) {
                LaunchActivity.this.finish();
                return true;
            }
        }, true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                LaunchActivity.this.finish();
            }
        });
        dialog.show();
    }

    private void checkDataAndStart(final Bundle bundle) {
        // Storage that is not writable even with permission granted ends the app. Setting
        // shouldExit inside the dismiss callback is still in time, because finish only schedules
        // onDestroy to run later on this thread.
        if (!MainApplication.instance.getStorage().isExternalStorageWritable()) {
            final MaterialDialog dialog = new MaterialDialog(this);
            dialog.setHeading(R.string.notice);
            dialog.setMessage(R.string.unable_to_write_storage_while_permission_granted);
            dialog.setNeutralButton(R.string.operation_ok, null, true);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    finish();
                    shouldExit = true;
                }
            });
            dialog.show();
        } else if (!MainApplication.instance.getStorage().isFileStructureCurrent()) {
            final MaterialDialog dialog = new MaterialDialog(this);
            dialog.setHeading(R.string.notice);
            dialog.setMessage(R.string.need_to_update_file_structure);
            dialog.setNeutralButton(R.string.operation_ok, new MaterialDialog.OnButtonClickListener() {
                @Override
                public boolean onButtonClick(View v) {
                    // Dropped first so that closing this dialog to start the migration does not
                    // trigger the finish listener.
                    dialog.setOnDismissListener(null);
                    final MaterialDialog progressDialog = new MaterialDialog(LaunchActivity.this);
                    progressDialog.setHeading(R.string.processing);
                    // Stays non-cancelable while the worker runs, so the user cannot leave the
                    // migration halfway. Each result path makes it cancelable again before
                    // dismissing it.
                    progressDialog.setCancelable(false);
                    // Migration and restore do file work off the UI thread. Every outcome is
                    // posted back with runOnUiThread, because dialogs must be touched on the UI
                    // thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (MainApplication.instance.getStorage().migrateFromOld()) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressDialog.setCancelable(true);
                                        progressDialog.dismiss();
                                        // Runs the checks again after a successful migration. If
                                        // the structure is now current, this reaches the branch
                                        // that creates directories and calls onAppReady.
                                        checkDataAndStart(bundle);
                                    }
                                });
                            } else {
                                // After a failed migration a backup restore is tried. Both
                                // outcomes show an error and finish, and only the message tells
                                // whether the restore worked.
                                if (MainApplication.instance.getStorage().restoreBackup())
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            progressDialog.setCancelable(true);
                                            progressDialog.dismiss();
                                            final MaterialDialog errorDialog = new MaterialDialog(LaunchActivity.this);
                                            errorDialog.setHeading(R.string.unknown_error);
                                            errorDialog.setMessage(R.string.unknown_error_occurred);
                                            errorDialog.setNeutralButton(R.string.operation_ok, null, true);
                                            errorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                @Override
                                                public void onDismiss(DialogInterface dialog) {
                                                    finish();
                                                }
                                            });
                                            errorDialog.show();
                                        }
                                    });
                                else runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressDialog.setCancelable(true);
                                        progressDialog.dismiss();
                                        final MaterialDialog errorDialog = new MaterialDialog(LaunchActivity.this);
                                        errorDialog.setHeading(R.string.unknown_error);
                                        errorDialog.setMessage(R.string.unknown_error_occurred_and_failed_to_restore);
                                        errorDialog.setNeutralButton(R.string.operation_ok, null, true);
                                        errorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                            @Override
                                            public void onDismiss(DialogInterface dialog) {
                                                finish();
                                            }
                                        });
                                        errorDialog.show();
                                    }
                                });
                            }
                        }
                    }).start();
                    // Shown after the worker starts, but the worker's dismissal is queued on this
                    // same UI thread, so it cannot run before this show returns.
                    progressDialog.show();
                    return true;
                }
            }, true);
            dialog.setPositiveButton(R.string.operation_cancel, null, false);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    finish();
                }
            });
            dialog.show();
        } else {
            // Directories are created before waiters are woken and before onAppReady, so both can
            // count on the directory layout being in place.
            MainApplication.instance.getStorage().createDirectories();
            // wake whatever is waiting on the shared "New B" lock
            synchronized ("New B") {
                ("New B").notify();
            }
            // The lock is a string literal, and Java interns those, so any class that synchronizes
            // on the same literal shares this monitor. notify wakes only one waiting thread.
            onAppReady(bundle);
        }
    }
}

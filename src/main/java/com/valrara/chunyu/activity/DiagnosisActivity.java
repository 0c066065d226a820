/*
 * Debug preference screen loaded from preference_diagnosis. Tapping a dump entry starts a
 * DumpTask, which writes logcat, battery stats, the last ANR (plus a zip of /data/anr) or the rows
 * of every DataProvider URI to a text file under AppConfig.logDir2. The task shows an ActivityApi
 * progress indicator while it runs and then offers to open the file. The version entry shows a
 * dialog with the Rong Cloud key from manifest meta-data and the app's network traffic. Changing
 * the tracing preference flips AppConfig.tracingEnabled.
 */
package com.valrara.chunyu.activity;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.widget.Toast;

import com.support.libs.activity.BasePreferenceActivity;
import com.support.libs.utils.DialogUtil;
import com.valrara.chunyu.ActivityApi;
import com.valrara.chunyu.R;
import com.valrara.chunyu.preference.AppConfig;
import com.valrara.chunyu.provider.DataProvider;
import com.valrara.chunyu.util.CommonUtils;
import com.valrara.chunyu.util.FileUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class DiagnosisActivity extends BasePreferenceActivity {

    @Override
    protected int getXmlResource() {
        // The id is stored in the inherited mPreferenceXmlResourceId as well as returned.
        return mPreferenceXmlResourceId = R.xml.preference_diagnosis;
    }

    @Override
    protected void internalOnSharedPreferenceChanged(
            SharedPreferences sharedPreferences, String key) {
        if (TextUtils.equals(key, "pref_enable_tracing")) {
            // The flag is inverted on each change event for this key rather than read from
            // sharedPreferences, so it follows the checkbox only while both start in the same
            // state.
            AppConfig.tracingEnabled =!AppConfig.tracingEnabled;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle("调试");

        if (!TextUtils.equals("release", "release")
                && getPreferenceScreen() != null) {
            Preference pref;
            pref = findPreference("pref_enable_tracing");
            if (pref != null) {
                pref.setEnabled(false);
            }
        }
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
            Preference preference) {
        // Each dump key starts its own task and returns true to consume the click; unknown keys go
        // to the superclass.
        final String key = preference.getKey();
        final boolean result;
        if ("key_pref_dump_log".equals(key)) {
            new DumpTask(DiagnosisActivity.this, DumpTask.TASK_LOGCAT).execute();
            result = true;
        } else if ("key_pref_dump_batterystats".equals(key)) {
            new DumpTask(DiagnosisActivity.this, DumpTask.TASK_BATTERY_STATS).execute();
            result = true;
        } else if ("key_pref_dump_lastanr".equals(key)) {
            new DumpTask(DiagnosisActivity.this, DumpTask.TASK_DUMP_LAST_ANR).execute();
            result = true;
        } else if ("key_pref_dump_database".equals(key)) {
            new DumpTask(DiagnosisActivity.this, DumpTask.TASK_DUMP_DATABASE).execute();
            result = true;
        }else if ("key_pref_version_info".equals(key)) {
			// Both values start empty so the dialog can still be shown when a lookup fails.
			String rongKey = "";
			String traffic = "";
			try {
				Context context = this;
				String pkgName = context.getPackageName();
				ApplicationInfo appInfo;
				PackageManager pm = context.getPackageManager();
				appInfo = pm.getApplicationInfo(pkgName,
						PackageManager.GET_META_DATA);
				Bundle metaData = appInfo.metaData;
				// Any failure, including an app without meta-data, is swallowed and leaves rongKey
				// empty.
				rongKey = metaData.getString("RONG_CLOUD_APP_KEY");

			} catch (Exception e) {
			}
			try {
				ApplicationInfo appInfo = this.getPackageManager()
						.getApplicationInfo("com.valrara.chunyufree",
								PackageManager.GET_ACTIVITIES);
				// total traffic of the app in megabits
				float trafficSize = TrafficStats.getUidRxBytes(appInfo.uid)
						+ TrafficStats.getUidTxBytes(appInfo.uid);
				// Worked example: 1,048,576 bytes received plus sent gives 8.0.
				trafficSize = trafficSize * 8 / 1024 / 1024;
				// TrafficStats reports -1 per call where per-UID stats are unsupported, so the sum
				// can be negative; only positive values are rounded, and zero stays 0.0.
				if (trafficSize > 0) {
					trafficSize = CommonUtils.roundToOneDecimal(trafficSize);
				}
				traffic = trafficSize +" MB";
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			// Cancelling is the only action here, so the dialog simply closes.
			DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			};
			DialogUtil.showDialog(this, "提示", "渠道号：7" +
					"\n融云key：" + rongKey +
					"\n服务器：" + "正式服" +
					"\n流量：" + traffic +
					"\n编译时间：201804231537", getString(R.string.dialog_ok),
					null, negativeListener);
			// The dialog is only informational, so the click is consumed whether or not the
			// lookups succeeded.
			result = true;
		} else {
            result = super.onPreferenceTreeClick(preferenceScreen, preference);
        }
        return result;
    }

    /**
     * Runs one kind of dump off the UI thread. The target file is fixed in the constructor, the
     * work is done in doInBackground, and onPostExecute offers to open the result.
     */
    private static final class DumpTask extends AsyncTask<Void, Void, Boolean> {

        static final int TASK_LOGCAT = 1;
        static final int TASK_BATTERY_STATS = 2;
        static final int TASK_DUMP_LAST_ANR = 3;
        static final int TASK_DUMP_DATABASE = 4;
        /**
         * A weak reference lets the activity be collected if it closes while the dump is running;
         * callers of get() must allow for null.
         */
        private final WeakReference<Activity> activityRef;
        private final int taskType;
        private String outputPath;

        DumpTask(Activity activity, int type) {
            taskType = type;
            activityRef = new WeakReference<Activity>(activity);

            // The pattern becomes logDir2 + "<kind>-" + the current hour + ".txt", e.g. "logcat-"
            // plus a yyyyMMddHH stamp, so a second dump of the same kind in the same hour replaces
            // the first file.
            final String fmt = AppConfig.logDir2 + "%1$s-"
                    + new SimpleDateFormat("yyyyMMddHH").format(Calendar
                            .getInstance().getTime()) + ".txt";

            switch (taskType) {
                case TASK_LOGCAT:
                    outputPath = String.format(fmt, "logcat");
                    break;
                case TASK_BATTERY_STATS:
                    outputPath = String.format(fmt, "batterystats");
                    break;
                case TASK_DUMP_LAST_ANR:
                    outputPath = String.format(fmt, "lastanr");
                    break;
                case TASK_DUMP_DATABASE:
                    outputPath = String.format(fmt, "database");
                    break;
                // An unknown type leaves outputPath null, and doInBackground then returns false.
                default:
                    break;
            }
        }

        private boolean dumpLogcat() {
            // run as root only when READ_LOGS is not granted
            final boolean needNonRootPermission = activityRef
                            .get()
                            .getPackageManager()
                            .checkPermission(
                                    "android.permission.READ_LOGS",
                                    "com.valrara.chunyufree") == PackageManager.PERMISSION_GRANTED;
            // -d makes logcat print the main and system buffers and exit instead of streaming, so
            // the command ends; success means an exit code of 0.
            return com.support.libs.utils.ShellUtils
                    .execCommand("logcat -v threadtime -d *:V -b main -b system > "
                              + outputPath,   !needNonRootPermission,   false).result == 0;
        }

        /**
         * dumpsys batterystats always runs with root requested, and its output is redirected by
         * the shell into the file.
         */
        private boolean dumpBatteryStats() {
            return com.support.libs.utils.ShellUtils.execCommand(
                    "dumpsys batterystats > " + outputPath, true).result == 0;
        }

        /**
         * The zip goes next to the text file with ".zip" in place of its extension; only the
         * dumpsys exit code decides the result.
         */
        private boolean dumpLastAnr() {
            FileUtils.zipFolder("/data/anr", FileUtils.removeExtension(outputPath) + ".zip");
            return com.support.libs.utils.ShellUtils
                    .execCommand("dumpsys window lastanr > " + outputPath, true).result == 0;
        }

        /**
         * Each row of each provider URI becomes one line such as "table name=[segments], data:
         * col=value ..."; getPathSegments prints as a bracketed list.
         */
        private boolean dumpDatabase() {
            Cursor cur = null;
            try {
                final ContentResolver cr = activityRef.get().getContentResolver();
                final ArrayList<String> sb = new ArrayList<String>();
                for (final Uri uri : DataProvider.CONTENT_URIS) {
                    // A failing query is logged and skipped so the other tables are still dumped;
                    // the finally block closes each cursor before cur is reused.
                    try {
                        cur = cr.query(uri, null, null, null, null);
                        if (cur != null && cur.getCount() > 0) {
                            final int columnCount = cur.getColumnCount();
                            while (cur.moveToNext()) {
                                final StringBuilder sb2 = new StringBuilder();
                                for (int i = 0; i < columnCount; i++) {
                                    sb2.append(" " + cur.getColumnName(i) + "="
                                            + cur.getString(i));
                                }
                                sb.add("table name=" + uri.getPathSegments()
                                        + ", data:" + sb2.toString());
                            }

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (cur != null) {
                            cur.close();
                        }
                    }
                }
                // The file is written only when at least one row was read, yet the method still
                // returns true for an empty dump.
                if (sb.size() > 0) {
                    FileUtils.writeLines(outputPath, sb);
                }
                return true;
            } catch (Exception e) {
            }
            // Reached only when something outside the per-URI loop fails, such as obtaining the
            // ContentResolver or writing the file.
            return false;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean ret;
            switch (taskType) {
                case TASK_LOGCAT:
                    ret = dumpLogcat();
                    break;
                case TASK_BATTERY_STATS:
                    ret = dumpBatteryStats();
                    break;
                case TASK_DUMP_LAST_ANR:
                    ret = dumpLastAnr();
                    break;
                case TASK_DUMP_DATABASE:
                    ret = dumpDatabase();
                    break;
                default:
                    ret = false;
                    break;
            }
            return ret;
        }

        /**
         * The progress indicator is also dismissed on cancel so it does not stay on screen.
         */
        @Override
        protected void onCancelled() {
            ActivityApi.dismissProgress();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The open-file prompt is shown whatever the result, and is skipped only when the
            // activity has been collected.
            ActivityApi.dismissProgress();
            final Activity activity = activityRef.get();
            if (activity != null) {
                DialogUtil.showDialog(activity, "提示", "是否打开文件？", "是", "否",
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                dialog.cancel();

                                // Only the positive button opens the file; either button closes
                                // the prompt first.
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    try {
                                        Intent intent = new Intent();
                                        // NEW_TASK starts the viewer as a separate task from the
                                        // activity's own.
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        intent.setAction(Intent.ACTION_VIEW);
                                        Uri uri = Uri.fromFile(new File(
                                                outputPath));
                                        intent.setDataAndType(uri, "text/plain");
                                        activityRef.get().startActivity(intent);
                                    } catch (Exception e) {
                                        Toast.makeText(activityRef.get(),
                                                        "打开失败", Toast.LENGTH_LONG)
                                                        .show();
                                    }
                                }
                            }
                        });
            }
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the background work; a failure to show progress is
            // ignored so the dump still runs.
            try {
                ActivityApi.showProgress(activityRef.get());
            } catch (Exception e) {
            }
        }
    }
}

/*
 * Performs the positive action of several dialogs, chosen by kind: applying a sort mode, sending
 * typed text as an "m" command, deleting or downloading the selected files, or scheduling a
 * periodic background job. Owner and data are untyped and cast per kind. For kinds 0 to 2 the
 * caller must pass an FtpActivity with an int array, an EditText or an operation name. For any
 * other kind it must pass a createActivity with an int array.
 */
package minolia;

import android.annotation.SuppressLint;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.soldaro.openftpc.FgService;
import com.soldaro.openftpc.FtpActivity;
import com.soldaro.openftpc.MyJobService;
import com.soldaro.openftpc.createActivity;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/** Listen to the click event on the dialog. */
public final class DialogClickListener implements DialogInterface.OnClickListener {
    /** The kind of components. */
    public final int kind;
    /** The owner of the component. */
    public final Context owner;
    /** The data for the listener. */
    public final Object data;

    /**
     * Create a new {@link DialogClickListener} for the {@link Context}.
     *
     * @param owner the owner.
     * @param data  the data for the kind.
     * @param kind  the id to identify the component.
     */
    public DialogClickListener(
        @NonNull final Context owner, @NonNull final Object data, final int kind) {
        this.kind = kind;
        this.owner = owner;
        this.data = data;
    }

    @SuppressLint("DefaultLocale")
    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        // A kind paired with the wrong owner or data type fails with ClassCastException when the
        // button is pressed.
        switch (kind) {
            case 0:
                final FtpActivity ftpActivity = (FtpActivity) owner;
                final int[] result = (int[]) data;
                final FileListModel model = ftpActivity.model;
                // The first element of the int array is taken as the new sort mode.
                model.sortMode = result[0];
                final HashMap<String, String> map = new HashMap<>();
                // The map holds a single pattern-to-format pair; the loop installs that format
                // when its pattern is found in the third field of the first listed entry.
                map.put("MMM dd yyyy hh:mm", "(?:\\S{3}\\s+\\d{1,2})\\s+(?:\\d+)");
                for (final Map.Entry<String, String> entry : map.entrySet()) {
                    final Pattern pattern = Pattern.compile(entry.getValue());
                    try {
                        // With an empty listing get(0) throws and the catch still installs the
                        // format. The static format therefore changes unless the listing has
                        // entries whose date text does not match.
                        final String fileInfo = model.entries.get(0)[2];
                        if (pattern.matcher(fileInfo).find()) {
                            FileListModel.dateFormat =
                                new SimpleDateFormat(entry.getKey(), Locale.US);
                            break;
                        }
                    } catch (final IndexOutOfBoundsException e) {
                        FileListModel.dateFormat = new SimpleDateFormat(entry.getKey(), Locale.US);
                    }
                }
                ftpActivity.sendCommand("C");
                ftpActivity.navigate(ftpActivity.currentPath);
                return;
            case 1:
                final FtpActivity activity = (FtpActivity) owner;
                final EditText editText = (EditText) data;
                // The dialog is closed first; after the "m" command the current path is navigated
                // again to reload the list.
                dialog.dismiss();
                activity.navigate("m" + editText.getText().toString());
                activity.navigate(activity.currentPath);
                return;
            case 2:
                final FtpActivity ftpAct = (FtpActivity) owner;
                final String operation = (String) data;
                // matches needs the whole string to fit the pattern, so only the exact words
                // Delete and Download act; any other operation just returns.
                if (operation.matches("Delete")) {
                    final String[] names = ftpAct.selectedFiles;
                    // The list is hidden and the progress bar shown in determinate mode from zero
                    // before the commands go out.
                    ftpAct.progressBar.setVisibility(View.VISIBLE);
                    ftpAct.progressBar.setIndeterminate(false);
                    ftpAct.progressBar.setProgress(0);
                    ftpAct.recyclerView.setVisibility(View.GONE);
                    // With three names the percent prefixes are 033, 066 and 100. With no names no
                    // command is sent and only the reload below runs.
                    final int length = names.length;
                    for (int i = 0; i < length; i++) {
                        // Each command carries the progress as three digits before the name
                        ftpAct.sendCommand(new StringBuilder("r")
                            .append(String.format("%03d", (i + 1) * 100 / length))
                            .append(names[i]).toString());
                    }
                    ftpAct.navigate(ftpAct.currentPath);
                } else if (operation.matches("Download")) {
                    final Uri uri = ftpAct.uri;
                    // A saved folder URI that still passes checkFolder is used at once; the
                    // service gets the selected items, the server index and that folder.
                    if (uri != null && ftpAct.checkFolder(uri)) {
                        final Intent intent = new Intent(ftpAct, FgService.class);
                        final Bundle bundle = new Bundle();
                        bundle.putSerializable("downloadList", ftpAct.downloadItems);
                        bundle.putInt("serverPos", ftpAct.serverPos);
                        intent.putExtras(bundle);
                        intent.putExtra(Intent.EXTRA_STREAM, ftpAct.uri);
                        intent.setAction("android.intent.extra.RESULT_RECEIVER");
                        ftpAct.startForegroundService(intent);
                    } else {
                        // Otherwise a tree picker is opened asking for read, write and persistable
                        // grants. requestCode 30 marks its result for the branch in
                        // ActivityClickListener that takes the grant and starts the download.
                        final Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                        ftpAct.requestCode = 30;
                        ftpAct.openDocLauncher.launch(intent);
                    }
                }
                return;
            default:
                final createActivity act = (createActivity) owner;
                final int[] results = (int[]) data;
                // Choice 0 gives 1 hour, 2 gives 720 and 3 gives 259200; choice 1 and any other
                // value keep 24.
                final int choice = results[0];
                int hours = 24;
                if (choice == 0) {
                    hours = 1;
                } else if (choice == 2) {
                    hours = 720;
                } else if (choice == 3) {
                    hours = 259200;
                }
                final Context appContext = act.getApplicationContext();
                final String name = act.configName;
                // The job id is the sum of the characters of the name
                int jobId = 0;
                // For example "ab" gives 97 + 98 = 195; names made of the same characters in any
                // order share one id and so one job.
                for (int i = 0; i < name.length(); i++) {
                    jobId += name.charAt(i);
                }
                try {
                    final JobScheduler scheduler = appContext.getSystemService(JobScheduler.class);
                    // A pending job with the same id is cancelled before the new one is scheduled,
                    // so each id holds at most one job.
                    if (scheduler.getPendingJob(jobId) != null) {
                        Toast.makeText(appContext, "Cancelling previous Job " + jobId,
                            Toast.LENGTH_LONG).show();
                        scheduler.cancel(jobId);
                    }
                    final ComponentName component = new ComponentName(appContext, MyJobService.class);
                    final JobInfo.Builder builder = new JobInfo.Builder(jobId, component);
                    // HOUR_IN_MILLIS is a long, so the product does not overflow int: 720 hours is
                    // 2,592,000,000 ms.
                    builder.setPeriodic(DateUtils.HOUR_IN_MILLIS * hours);
                    // Each constraint is read from ServerList.settings as text; a missing key
                    // parses as false and leaves that constraint off.
                    builder.setRequiresBatteryNotLow(
                        Boolean.parseBoolean(ServerList.settings.get("batteryNotLow")));
                    if (Boolean.parseBoolean(ServerList.settings.get("network_type_unmetered"))) {
                        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED);
                    } else {
                        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
                    }
                    builder.setRequiresCharging(Boolean.parseBoolean(ServerList.settings.get("charging")));
                    scheduler.schedule(builder.build());
                    Toast.makeText(appContext,
                        "Job is Scheduled to run every " + hours
                            + " hour/s, with default configuration, see -> Settings",
                        Toast.LENGTH_LONG).show();
                } catch (final Exception e) {
                    // Any exception while scheduling is shown in a toast instead of propagating.
                    Toast.makeText(appContext, "Exception job " + e.getMessage(),
                        Toast.LENGTH_LONG).show();
                }
                return;
        }

    }
}

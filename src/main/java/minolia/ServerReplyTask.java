/*
 * Applies one server reply to the FtpActivity's views, chosen by kind: a finished listing, a
 * progress value, a count of newly added entries, an error, or a general message. Most branches
 * read the message from its second character and treat the first as a tag.
 */
package minolia;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.soldaro.openftpc.FtpActivity;

import java.io.File;
import java.util.Objects;

public final class ServerReplyTask implements Runnable {
    /** The kind of session message. */
    public final int kind;
    /** The owner of this reply. */
    public final FtpActivity activity;
    /** The associated message. */
    public final String message;

    /**
     * Create a new {@link ServerReplyTask}.
     *
     * @param activity the activity.
     * @param message  the message.
     * @param kind     the kind.
     */
    public ServerReplyTask(
        @NonNull final FtpActivity activity, @NonNull final String message, final int kind) {
        this.kind = kind;
        this.activity = activity;
        this.message = message;
    }


    @SuppressLint("SetTextI18n")
    @Override
    public void run() {
        switch (kind) {
            case 0:
                activity.adapter.notifyDataSetChanged();
                // Scrolling the header to its end waits 1 ms when the new path is longer than the
                // old one plus the tag, otherwise 35 ms. With old path "/a" and message "x/a/b", 5
                // > 3 gives 1 ms.
                int timePeriod = message.length() > activity.currentPath.length() + 1 ? 1 : 35;
                activity.currentPath = message.substring(1);
                activity.headerText.setText(activity.currentPath + " (" + activity.model.entries.size() + ")");
                final HorizontalScrollView scrollView = activity.scrollView;
                final Runnable scrollToEnd = () -> scrollView.fullScroll(View.FOCUS_RIGHT);
                activity.handler.postDelayed(scrollToEnd, timePeriod);
                activity.progressBar.setVisibility(View.INVISIBLE);
                activity.sendCommand("|");
                break;
            case 1:
                // Values below 100 are a percentage and exactly 100 ends the operation. 199 opens
                // the clicked entry from the cached file. Any other value over 100 restarts the
                // bar at 5.
                final int total = Integer.parseInt(message.substring(1));
                ProgressBar pb = activity.progressBar;
                if (total < 100) {
                    pb.setProgress(total);
                } else if (total == 100) {
                    pb.setProgress(1);
                    pb.setVisibility(View.INVISIBLE);
                    activity.recyclerView.setVisibility(View.VISIBLE);
                } else if (total == 199) {
                    final int position = activity.clickedPos;
                    final FileListModel model = activity.model;
                    String extension = "";

                    String fileName = model.getName(position);
                    // The extension is the text after the last dot, so "a.tar.gz" gives "gz"; a
                    // name without a dot gives an empty extension.
                    int i = fileName.lastIndexOf(".");
                    if (i != -1) {
                        extension = fileName.substring(i);
                        extension = extension.replace(".", "");
                    }

                    // The MIME lookup runs only when the extension differs from the last one. A
                    // failed lookup is stored as "none" and reported in a toast instead of
                    // starting a viewer.
                    if (!extension.equals(model.lastExtension)) {
                        model.lastExtension = extension;
                        model.mimeType = model.mimeMap.getMimeTypeFromExtension(extension);
                    }
                    if (model.mimeType == null) {
                        model.mimeType = "none";
                    }
                    final String type = model.mimeType;
                    try {
                        if (Objects.equals(type, "none")) {
                            Toast.makeText(activity,
                                "No default app found to open " + model.getName(position),
                                Toast.LENGTH_LONG
                            ).show();
                            return;
                        }

                        // The view intent and the FileProvider URI of the cache file named temp
                        // are built once and reused; only the MIME type changes per file.
                        if (activity.viewIntent == null) {
                            activity.viewIntent = new Intent();
                            activity.viewIntent.setAction(Intent.ACTION_VIEW);
                            activity.viewIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            final File cacheBufferFile =
                                new File(activity.instance.getCacheDir(), "temp");
                            activity.cacheUri = FileProvider.getUriForFile(activity.instance,
                                activity.getPackageName() + ".fileProvider",
                                cacheBufferFile
                            );
                        }
                        activity.viewIntent.setDataAndType(activity.cacheUri, type);
                        activity.startActivity(activity.viewIntent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(activity,
                            "No default app found to open " + activity.model.getName(position),
                            Toast.LENGTH_LONG
                        ).show();
                    }
                } else {
                    pb.setIndeterminate(false);
                    pb.setVisibility(View.VISIBLE);
                    pb.setProgress(5);
                }
                break;
            case 2:
                // Any exception, including a count that does not parse, is swallowed and leaves
                // the views unchanged.
                try {
                    final int filesNo = Integer.parseInt(message.substring(1));
                    // -1 sends "|". A positive count means that many entries were appended at the
                    // end: 10 with 30 entries means positions 20 to 29. Zero or any other negative
                    // hides the progress bar.
                    if (filesNo == -1) {
                        activity.sendCommand("|");
                    } else if (filesNo > 0) {
                        activity.adapter.notifyItemRangeInserted(
                            activity.model.entries.size() - filesNo, filesNo);
                        activity.headerText.setText(activity.currentPath + " (" + activity.model.entries.size() + ")");
                    } else {
                        pb = activity.progressBar;
                        pb.setVisibility(View.INVISIBLE);
                    }
                } catch (Exception e) {
                }
                break;
            case 3:
                // A reply containing -550 is shown from its sixth character and the list restored.
                // Any other error opens a non-cancelable dialog whose OK button is handled by
                // ConfirmListener with kind 0.
                if (message.contains("-550")) {
                    Toast.makeText(activity.instance, message.substring(5), Toast.LENGTH_LONG).show();
                    pb = activity.progressBar;
                    pb.setVisibility(View.INVISIBLE);
                    activity.recyclerView.setVisibility(View.VISIBLE);
                } else {
                    final String text = message.substring(1);
                    final AlertDialog.Builder alert = new AlertDialog.Builder(activity);
                    alert.setMessage(text + "\nClosing Session ?");
                    alert.setCancelable(false);
                    alert.setPositiveButton("OK", new ConfirmListener(activity, 0));
                    alert.create().show();
                }
                break;
            default:
                // A reply containing 421 only reloads the current path and leaves the progress bar
                // and list as they are.
                if (message.contains("421")) {
                    activity.navigate(activity.currentPath);
                    return;
                }
                // A message made of only the tag character shows no toast.
                if (message.length() > 1) {
                    Toast.makeText(activity.instance, message.substring(1), Toast.LENGTH_LONG).show();
                }
                pb = activity.progressBar;
                pb.setVisibility(View.INVISIBLE);
                activity.recyclerView.setVisibility(View.VISIBLE);
                break;
        }
    }
}

/*
 * Handles two events for FtpActivity. A pull-to-refresh resends the listing command for the
 * current path. A picker result is turned into an Intent for FgService. The request code stored on
 * the activity before the picker opened decides how the picked URIs are packed and which action
 * the service gets. That code is reset to REQUEST_NONE after every OK result.
 */
package minolia;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.annotation.NonNull;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.soldaro.openftpc.FgService;
import com.soldaro.openftpc.FtpActivity;

import java.util.ArrayList;

public final class ActivityClickListener
    implements SwipeRefreshLayout.OnRefreshListener, ActivityResultCallback<ActivityResult> {
  /** The activity which is associated with this listener. */
  public final FtpActivity activity;

  /**
   * Create a new {@link ActivityClickListener} for the {@link FtpActivity}.
   *
   * @param activity the owner.
   */
  public ActivityClickListener(@NonNull final FtpActivity activity) {
    this.activity = activity;
  }

  /** A swipe on the list lists the current folder afresh. */
  @Override
  public void onRefresh() {
    activity.sendCommand("c" + activity.currentPath);
  }

  @Override
  public void onActivityResult(final ActivityResult result) {
    final Intent data;
    int requestCode = activity.requestCode;
    final ArrayList<Uri> uriArrayList = new ArrayList<>();
    Uri singleUri = null;
    // Canceled or failed results do nothing and leave the pending request code as it was.
    if (result.getResultCode() == Activity.RESULT_OK) {
      data = result.getData();
      if (data != null) {
        // A multiple selection arrives as ClipData: every URI is collected and singleUri ends up
        // holding the last one. A single pick comes from getData and leaves the list empty.
        if (data.getClipData() != null) {
          for (int i = 0; i < data.getClipData().getItemCount(); i++) {
            singleUri = data.getClipData().getItemAt(i).getUri();
            uriArrayList.add(singleUri);
          }
        } else {
          singleUri = data.getData();
        }
      }
      Intent intent = null;
      final Bundle bundle;
      switch (requestCode) {
        case 23:
          intent = new Intent(activity, FgService.class);
          intent.putExtra("serverPos", activity.serverPos);
          intent.putExtra("remote_path", activity.currentPath);
          // An empty list means a single pick, sent with ACTION_SEND; otherwise the whole list
          // goes with ACTION_SEND_MULTIPLE.
          if (uriArrayList.isEmpty()) {
            intent.putExtra(Intent.EXTRA_STREAM, singleUri);
            intent.setAction(Intent.ACTION_SEND);
          } else {
            intent.putExtra(Intent.EXTRA_STREAM, uriArrayList);
            intent.setAction(Intent.ACTION_SEND_MULTIPLE);
          }

          activity.startForegroundService(intent);
          break;
        case 30:
          // Only the read and write grant bits returned with the result are kept, since
          // takePersistableUriPermission accepts just those.
          int modeFlags =
              (data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
          activity.getContentResolver().takePersistableUriPermission(singleUri, modeFlags);
          // If the picked folder fails checkFolder no service is started; otherwise the prepared
          // intent falls through into case 25.
          if (activity.checkFolder(singleUri)) {
            intent = new Intent(activity, FgService.class);
            bundle = new Bundle();
            bundle.putSerializable("downloadList", activity.downloadItems);
            bundle.putInt("serverPos", activity.serverPos);
            intent.putExtras(bundle);
          } else {
            break;
          }
        case 25:
          // Coming from case 30, the intent already carries the download list in its bundle, so a
          // fresh intent is built only for a direct case 25 result.
          if (requestCode != 30) {
            intent = new Intent(activity, FgService.class);
            intent.putExtra("serverPos", activity.serverPos);
            intent.putExtra("download", activity.downloadItems);
          }
          intent.putExtra(Intent.EXTRA_STREAM, singleUri);
          intent.setAction("android.intent.extra.RESULT_RECEIVER");
          activity.startForegroundService(intent);
      }
      activity.requestCode = FtpActivity.REQUEST_NONE;
    }
  }
}

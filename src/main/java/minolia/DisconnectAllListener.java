package minolia;

import android.content.DialogInterface;

import androidx.annotation.NonNull;

import com.soldaro.openftpc.MainActivity;

/**
 * "Yes" of the Disconnect all dialog: every host's session is closed and shown disconnected.
 */
public final class DisconnectAllListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    /** The kind of handling. */
    public final int kind;

    public DisconnectAllListener(@NonNull final MainActivity activity, final int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        activity.pendingDisconnectAll = false;
        for (int position = 0; position < activity.serverList.rows.size(); position++) {
            activity.service.closeServer(position);
            activity.serverList.rows.get(position).set(10, "f");
        }
        activity.adapter.notifyDataSetChanged();
    }
}

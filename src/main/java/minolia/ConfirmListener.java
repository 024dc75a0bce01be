package minolia;

import android.content.DialogInterface;

import androidx.annotation.NonNull;

import com.soldaro.openftpc.FtpActivity;

/**
 * "OK" of the fatal server reply dialog: the session is closed.
 */
public final class ConfirmListener implements DialogInterface.OnClickListener {
    public final FtpActivity activity;
    /** The kind of handling. */
    public final int kind;

    public ConfirmListener(@NonNull final FtpActivity activity, final int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        activity.stopServer();
    }
}

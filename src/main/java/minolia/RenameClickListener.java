/*
 * Sends a rename request for one item when the dialog button is pressed, then reloads the current
 * folder.
 */
package minolia;

import android.content.DialogInterface;
import android.widget.EditText;

import androidx.annotation.NonNull;

import com.soldaro.openftpc.FtpActivity;

public final class RenameClickListener implements DialogInterface.OnClickListener {
    /** Current name of the item. */
    public final String text;
    /** The owner. */
    public final FtpActivity activity;
    /** The input for the new name. */
    public final EditText input;

    public RenameClickListener(
        @NonNull final FtpActivity activity, @NonNull final String text,
        @NonNull final EditText input) {
        this.activity = activity;
        this.text = text;
        this.input = input;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        dialog.dismiss();
        // The old and new names travel in one "M" command, separated by a newline.
        activity.navigate("M" + text + "\n" + input.getText().toString());
        activity.navigate(activity.currentPath);
    }
}

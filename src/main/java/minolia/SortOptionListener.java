package minolia;

import android.content.DialogInterface;

import androidx.annotation.NonNull;

/**
 * Stores the chosen item index in result[0], where the owner of the array reads it later. Both
 * modes do the same.
 */
public final class SortOptionListener implements DialogInterface.OnClickListener {
    /** The result selection. */
    public final int[] result;
    /** The mode (0 - FTP, otherwise create). */
    public final int mode;

    /**
     * Create a new {@link SortOptionListener}.
     *
     * @param data the data.
     * @param kind the kind (0 - FTP, otherwise create).
     */
    public SortOptionListener(@NonNull final int[] data, final int kind) {
        mode = kind;
        result = data;
    }

    @Override
    public void onClick(final DialogInterface arg0, final int which) {
        switch (mode) {
            case 0:
                result[0] = which;
                break;
            default:
                result[0] = which;
                break;
        }
    }
}

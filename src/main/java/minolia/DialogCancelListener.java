package minolia;

import android.content.DialogInterface;

/**
 * Handle the button click event.
 */
public final class DialogCancelListener implements DialogInterface.OnClickListener {
    /** The kind of handling. */
    public final int kind;

    /**
     * Create a new {@link DialogCancelListener}.
     *
     * @param kind the kind of handling.
     */
    public DialogCancelListener(final int kind) {
        this.kind = kind;
    }


    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        // Kind 0 returns without cancelling, so no cancel listener runs. Every other kind cancels
        // the dialog.
        switch (kind) {
            case 0:
                return;
            case 1:
                dialog.cancel();
                break;
            case 2:
                dialog.cancel();
                break;
            case 3:
                dialog.cancel();
                break;
            default:
                dialog.cancel();
                break;
        }
    }
}

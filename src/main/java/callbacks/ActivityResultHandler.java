package callbacks;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import com.soldaro.openftpc.MainActivity;

/**
 * Takes the result of the screens MainActivity launches (the host form and the session screen):
 * the result code becomes the pending action and the data the pending intent, which
 * resumePendingAction applies once the service is bound.
 */
public final class ActivityResultHandler implements ActivityResultCallback<ActivityResult> {
    public final MainActivity activity;
    /** The kind of result (1: a launched screen). */
    public final int kind;

    public ActivityResultHandler(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onActivityResult(ActivityResult result) {
        activity.pendingAction = result.getResultCode();
        activity.pendingIntent = result.getData();
        if (activity.service == null) {
            activity.pendingSend = true;
        } else {
            activity.resumePendingAction();
        }
    }
}

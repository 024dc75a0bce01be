package progress;

import android.os.SystemClock;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.soldaro.openftpc.FgService;
import com.soldaro.openftpc.R;

import java.util.concurrent.BlockingQueue;

import minolia.ServerList;

/**
 * Shows a transfer's progress on the "Progress" channel from what its worker puts on the queue:
 * "P" percent, tab, file name; "E" an error; "exit" when the worker ends. Updates come
 * no more often than the progFreq setting (ms); an error stays shown, else the notification goes.
 */
public final class ProgressRunnable implements Runnable {
    public final FgService service;
    /** The notification id. */
    public final int id;
    public final BlockingQueue<String> queue;

    public ProgressRunnable(FgService service, int id, BlockingQueue<String> queue) {
        this.service = service;
        this.id = id;
        this.queue = queue;
    }

    @Override
    public void run() {
        NotificationManagerCompat manager = NotificationManagerCompat.from(service);
        NotificationCompat.Builder nb = new NotificationCompat.Builder(service, "Progress")
                .setSmallIcon(R.drawable.ic_custom)
                .setContentTitle(service.appName)
                .setOnlyAlertOnce(true);
        String freq = ServerList.settings.get("progFreq");
        long interval = freq == null || freq.isEmpty() ? 1000 : Long.parseLong(freq);
        long last = 0;
        boolean failed = false;
        try {
            for (String message = queue.take(); !message.equals("exit"); message = queue.take()) {
                String text = message.substring(1);
                if (message.charAt(0) == 'P') {
                    int tab = text.indexOf('\t');
                    int percent = Integer.parseInt(text.substring(0, tab));
                    long now = SystemClock.uptimeMillis();
                    if (percent > 0 && percent < 100 && now - last < interval) {
                        continue;
                    }
                    last = now;
                    nb.setContentText(text.substring(tab + 1)).setProgress(100, percent, false);
                } else if (message.charAt(0) == 'E') {
                    failed = true;
                    nb.setContentText("Error: " + text).setProgress(0, 0, false);
                } else {
                    continue;
                }
                manager.notify(id, nb.build());
            }
        } catch (InterruptedException ignored) {
        }
        if (!failed) {
            manager.cancel(id);
        }
    }
}

/*
 * Runs as an Android foreground service that holds the saved FTP host list and starts worker
 * threads that talk to those hosts. Activities bind through LocalBinder to call connect,
 * closeServer, persistServer and syncMirrors. Started intents carrying a serverPos launch one-off
 * transfers, each paired with a progress runnable. Each host row comes from the private "sii"
 * preferences, with field 0 naming the protocol, and connected sessions are driven through command
 * queues held in a map. A static bind count drives shutdown: when the last client unbinds, a
 * daemon timer waits idleDelay, then closes every host and stops the service, and a new bind
 * before then cancels it.
 */
package com.soldaro.openftpc;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.Toast;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.preference.PreferenceManager;

import progress.ProgressRunnable;

import minolia.FileListModel;
import minolia.MinoLiaTask;
import minolia.FtpesRunnable;
import minolia.ServerList;


@SuppressWarnings("ALL")
public class FgService extends Service {
    /**
     * Filled by connect with one worker per host name; onDestroy sets both this map and queues to
     * null.
     */
    public HashMap<String, Thread> threads;
    public HashMap<String, BlockingQueue<String>> queues;
    /**
     * One FileListModel per host, handed by connect to that host's worker thread.
     */
    public HashMap<String, FileListModel> sessions;

    /**
     * Cached host list, filled by loadServers only while it is null; every serverPos in this class
     * is a position in its entries.
     */
    public ServerList servers;
    /**
     * Set by loadServers to the "sii" file, which persistServer writes rows back into.
     */
    public SharedPreferences prefs;
    public Context context;
    public NotificationManagerCompat mNotifier;
    public PowerManager powerManager;
    public String appName;
    public PowerManager.WakeLock wakeLock = null;

    // Bound-driven idle shutdown
    public final class IdleStopTask extends TimerTask {
        /**
         * Runs on the idle timer's thread once idleDelay has passed with no bound clients, sending
         * every host the exit command before dropping the notification and stopping the service.
         */
        @Override
        public final void run() {
            for (int serverPos = 0; serverPos < servers.entries.size(); serverPos++) {
                closeServer(serverPos);
            }
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
        }
    }

    /**
     * Set to null whenever it is cancelled, because a cancelled Timer rejects new tasks and
     * scheduleIdleStop must then build a fresh one.
     */
    public Timer idleTimer;
    /**
     * Milliseconds; when isPersistent is true, onCreate sets it to appIdle seconds times 1000, so
     * an appIdle of "30" gives 30000.
     */
    public long idleDelay = 1000L; // 1 sec, overridden by the appIdle setting when persistent
    /**
     * Built once by startForegroundNotification and then re-posted under the same id 999.
     */
    public Notification runningNotification = null;

    // Simple bound service binder
    public final LocalBinder binder = new LocalBinder();
    public final class LocalBinder extends Binder {
        public FgService getService() {
            return FgService.this;
        }
    }

    public static final class ServerCounter {
        public static final AtomicInteger count = new AtomicInteger(0);
    }
    /**
     * Static, so the counts outlive any single service instance; onBind and onRebind add one,
     * onUnbind removes one, and scheduleIdleStop acts only at zero.
     */
    public static final class BindCounters {
        public static final AtomicInteger bindCount = new AtomicInteger(0);
        public static final AtomicInteger startCount = new AtomicInteger(0);
    }

    public final void closeServer(int serverPos) {
        try {
            // Looks up the command queue by the host's key, so a host with no queue is neither
            // signalled nor persisted; otherwise "exit" is put on the queue for its worker and the
            // row is then saved.
            String key = servers.getKey(serverPos);
            if(getQueue(key) != null){
                getQueue(key).put("exit");
                persistServer(serverPos);
            }
        } catch (Exception e) {
            // The idle stop calls this on its timer thread, so the toast goes to the main thread.
            new Handler(Looper.getMainLooper()).post(() -> {
                Toast.makeText(context, "Exception service clossftp" + e.getMessage(), Toast.LENGTH_LONG).show();
            });
        }
    }
    /**
     * Starts a session for the host: its command queue under the host's name, its status queue
     * under the name plus "statusQueue", its FileListModel in sessions and its worker in threads.
     */
    public final boolean connect(int serverPos) {
        // Field 0 of the row chooses the runner: only an exact "FTP" selects MinoLiaTask, and
        // every other value gets FtpesRunnable. Unlike in onStartCommand, the model and status
        // queue are passed in and the intent is null.
        List<String> row = servers.entries.get(serverPos);
        String name = servers.getName(serverPos);
        BlockingQueue<String> commands = new LinkedBlockingQueue<>();
        BlockingQueue<String> statuses = new LinkedBlockingQueue<>();
        FileListModel model = new FileListModel();
        queues.put(name, commands);
        queues.put(name + "statusQueue", statuses);
        sessions.put(name, model);
        Runnable runner = row.get(0).matches("FTP") ?
                new MinoLiaTask(context, null, model, commands, statuses, row) :
                new FtpesRunnable(context, null, model, commands, statuses, row);
        Thread executor = new Thread(runner);
        threads.put(name, executor);
        executor.start();
        return true;
    }
    /**
     * Returns null for an id with no session, which closeServer relies on to skip hosts that were
     * never connected.
     */
    public final BlockingQueue<String> getQueue(String id) {
        return queues.get(id);
    }
    /**
     * Returns false only when an existing channel has been set to IMPORTANCE_NONE, that is,
     * blocked by the user; creating a new channel always returns true.
     */
    public final boolean ensureChannel(String channelId, String channelName) {
        NotificationManagerCompat notifier = NotificationManagerCompat.from(context);

        NotificationChannel ch = notifier.getNotificationChannel(channelId);
        if (ch != null) {
            return ch.getImportance() != NotificationManager.IMPORTANCE_NONE;
        }

        // The channel whose id matches appName as a whole-string regex gets default importance and
        // the others high; all are silent, with no lights or vibration.
        ch = new NotificationChannel(
                channelId,
                channelName,
                (channelId.matches(appName) ? NotificationManager.IMPORTANCE_DEFAULT : NotificationManager.IMPORTANCE_HIGH)
        );
        ch.setSound(null, null);
        ch.enableLights(false);
        ch.enableVibration(false);

        notifier.createNotificationChannel(ch);
        return true; // created successfully
    }
    /**
     * The first call builds the notification and promotes the service with startForeground; later
     * calls only re-post it under the same id 999 through mNotifier.
     */
    @SuppressLint("UnspecifiedImmutableFlag")
    public final void startForegroundNotification(String channelId) {
        /* Start Foreground notification to prevent being killed */
        if (runningNotification == null) {
            NotificationCompat.Builder nb = new NotificationCompat.Builder(this, channelId);

            nb.setContentTitle(appName);
            // FLAG_IMMUTABLE is added from Android 12 (S) on, where a PendingIntent must declare
            // its mutability.
            nb.setContentIntent(PendingIntent.getActivity(
                    this,
                    0,
                    new Intent(this, MainActivity.class).setAction(Intent.ACTION_MAIN),
                    (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ?
                            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT :
                            PendingIntent.FLAG_UPDATE_CURRENT));
            nb.setContentText(appName + " is active");
            nb.setAutoCancel(true);
            nb.setOngoing(true);
            nb.setSmallIcon(R.drawable.ic_custom);

            // Add "Disconnect" action
            Intent disconnectIntent = new Intent(this, MainActivity.class);
            // Both PendingIntents use request code 0, yet they stay distinct because their intents
            // carry different actions.
            disconnectIntent.setAction("android.intent.action.DISCONNECT");

            PendingIntent disconnectPendingIntent = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ?
                    PendingIntent.getActivity(this, 0, disconnectIntent,
                            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT) :
                    PendingIntent.getActivity(this, 0, disconnectIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Action disconnectAction = new NotificationCompat.Action(R.drawable.ic_baseline_do_disturb_24, "Disconnect", disconnectPendingIntent);
            nb.addAction(disconnectAction);

            runningNotification = nb.build();

            startForeground(999, runningNotification);

        } else {
            mNotifier.notify(999, runningNotification);
        }
    }
    /**
     * Returns the cached list when present. Otherwise it reads every value from "sii" and adds
     * each at the next index, so positions follow the map's iteration order. If the map cannot be
     * read, an empty list is cached and returned.
     */
    public final ServerList loadServers() {
        ServerList serverList = servers;
        if(serverList == null){
            prefs = context.getSharedPreferences("sii", Context.MODE_PRIVATE);

            Map<String, ?> allPrefs;
            try {
                allPrefs = prefs.getAll();
            } catch (NullPointerException e) {
                servers = new ServerList();
                return servers;
            }
            int j = 0;
            servers = new ServerList();
            serverList = servers;
            for (Map.Entry<String, ?> entry : allPrefs.entrySet()) {
                serverList.add(j, entry.getValue().toString());
                j++;
            }
        }
        return serverList;
    }
    public final void persistServer(int serverPos){
        List<String> row = servers.entries.get(serverPos);
        String key = servers.getKey(serverPos);
        if(row!=null){
            // Joins the fields with "||", so ["FTP","host","21"] becomes "FTP||host||21", stored
            // under the host's key.
            StringBuilder joined=new StringBuilder(row.size());
            joined.append(row.get(0));
            for (int pos=1; pos<row.size(); pos++){
                 joined.append("||").append(row.get(pos));
            }
            SharedPreferences.Editor editor = prefs.edit();
            try{
                editor.putString(key,joined.toString());
                // commit writes synchronously, so the row is stored before closeServer returns;
                // any write error is ignored.
                editor.commit();
            }catch(Exception e){
                //nothing
            }
        }
    }
    /**
     * Counts the client and cancels any pending idle stop. It then starts the service as a
     * foreground service so it keeps running after clients unbind; onStartCommand calls
     * startForeground, as that kind of start requires.
     */
    @Override
    public final IBinder onBind(Intent intent) {
        BindCounters.bindCount.incrementAndGet();
        // cancel any pending idle shutdown
        if (idleTimer != null) { idleTimer.cancel();
            idleTimer = null; }
        startForegroundService(new Intent(this,FgService.class));
        return binder;
    }
    @Override
    public final void onRebind(Intent intent) {
        BindCounters.bindCount.incrementAndGet();
        if (idleTimer != null) { idleTimer.cancel(); idleTimer = null; }
        super.onRebind(intent);
    }

    /**
     * Returning true makes the system call onRebind rather than onBind for later binds, which is
     * why onRebind repeats the counting and the timer cancel.
     */
    @Override
    public final boolean onUnbind(Intent intent) {
        BindCounters.bindCount.decrementAndGet();
        scheduleIdleStop();
        return true;
    }
    /**
     * Does nothing while any client is bound. Otherwise it schedules one IdleStopTask after
     * idleDelay on a daemon timer, whose thread does not keep the process alive.
     */
    public final void scheduleIdleStop() {
        if (BindCounters.bindCount.get() == 0) {
            if (idleTimer == null) {
                idleTimer = new Timer("idleTimer", true);
            }
            idleTimer.schedule(new IdleStopTask(), idleDelay);
        }
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        appName = context.getResources().getString(R.string.app_name);
        mNotifier = NotificationManagerCompat.from(context);
        threads = new HashMap<>();
        queues = new HashMap<>();
        sessions = new HashMap<>();

        // Runs first, so servers and prefs exist before any bind or start command uses them.
        loadServers();
        // Import settings
        try {
            String defaultPrefsName = getPackageName() + "_preferences";
            SharedPreferences hasUserSetDefaults = getSharedPreferences("_has_set_default_values", Context.MODE_PRIVATE);

            // apply the default preference values only once
            if ((!hasUserSetDefaults.getBoolean("_has_set_default_values", false))) {
                PreferenceManager preferenceManager = new PreferenceManager(this);
                preferenceManager.setSharedPreferencesName(defaultPrefsName);
                preferenceManager.setSharedPreferencesMode(Context.MODE_PRIVATE);
                // Inflating with the manager pointed at the default preferences file stores each
                // preference's default value there; the flag written next keeps later starts from
                // overwriting user changes.
                preferenceManager.inflateFromResource(this, R.xml.preferences, null);
                hasUserSetDefaults.edit().putBoolean("_has_set_default_values", true).apply();
            }
            String defaultName = context.getPackageName() + "_preferences";
            SharedPreferences sp = context.getSharedPreferences(defaultName, Context.MODE_PRIVATE);

            // Every entry of the default preferences file is copied as a string into the static
            // ServerList.settings, so a boolean true becomes "true".
            Map<String, ?> all = sp.getAll();
            for (Map.Entry<String, ?> entry : all.entrySet()) {
                ServerList.settings.put(entry.getKey(), entry.getValue().toString());
            }
        } catch (NullPointerException error) {
            Toast.makeText(getApplicationContext(), "Exception", Toast.LENGTH_LONG).show();
        }
        if (Boolean.parseBoolean(ServerList.settings.get("isPersistent"))) {
            // When isPersistent is "true", appIdle must be present and numeric. A missing value
            // throws from requireNonNull and a non-numeric one from parseLong, both outside the
            // try above.
            idleDelay = Long.parseLong(Objects.requireNonNull(ServerList.settings.get("appIdle"))) * 1000L;
        }
        powerManager = (PowerManager) getSystemService(POWER_SERVICE);

        if (!ensureChannel(appName, appName)) {
            Toast.makeText(getApplicationContext(), "Please unblock application notifications ", Toast.LENGTH_LONG).show();
        }
        if (!ensureChannel("Progress", "Progress")) {
            Toast.makeText(getApplicationContext(), "Please unblock application progress notifications", Toast.LENGTH_LONG).show();
        }
    }


    @Override
    public final void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
    @Override
    public final void onDestroy() {
        threads = null;
        queues = null;
        // Only entries directly in the cache folder are deleted; File.delete fails on a non-empty
        // subfolder, and listFiles returns null when the folder cannot be listed.
        File[] cache = context.getCacheDir().listFiles();
        if (cache != null) {
            for (File file : cache) file.delete();
        }
        if (idleTimer != null) idleTimer.cancel();
        if (wakeLock != null) wakeLock.release();
    }
    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        int serverPos;

        // Start as FGS immediately
        startForegroundNotification(appName);
        if (intent != null && intent.hasExtra("serverPos")) {
            // A fresh queue per start command is shared by the transfer runnable and the
            // ProgressRunnable below. The runner gets the intent itself but no model or status
            // queue.
            BlockingQueue<String> queue = new LinkedBlockingQueue<>();
            serverPos = intent.getIntExtra("serverPos", 0);
            String serverType = servers.entries.get(serverPos).get(0);
            // matches() tests the whole string as a regex, so the type must be exactly "FTP" or
            // one of the TLS types "FTPES" and "FTPS".
            if (serverType.matches("FTP")) {
                //this means server over regular FTP
                MinoLiaTask runner = new MinoLiaTask(context, intent, null, queue, null, servers.entries.get(serverPos));
                Thread executor = new Thread(runner);
                executor.start();
            } else {
                if (serverType.matches("FTPES|FTPS")) {
                    //this means server over SSL/FTP
                    FtpesRunnable runner = new FtpesRunnable(context, intent, null, queue, null, servers.entries.get(serverPos));
                    Thread executor = new Thread(runner);
                    executor.start();
                }
            }
            ProgressRunnable progressRunnable = new ProgressRunnable(this, 2, queue);
            new Thread(progressRunnable).start();
        }
        // Not sticky, so the system does not recreate the service with a null
        // intent after killing it.
        return START_NOT_STICKY;
    }

    public final void syncMirrors(int serverPos) {
        String sync = servers.entries.get(serverPos).get(8);
        String[] mirrorFolder = null;
        String[] parts = null;
        parts = sync.split("\\<\\>");
        // A field with no "<>" splits into one piece, which leaves mirrorFolder null and only
        // shows the toast.
        if(parts.length>1){
            mirrorFolder=new String[parts.length-1];
            System.arraycopy(parts,1,mirrorFolder,0,parts.length-1); //skip the first <> tag
        }
        if (mirrorFolder == null) {
            Toast.makeText(context, "No Mirror Folder selected, Edit host and Update ", Toast.LENGTH_LONG).show();

        } else {

            for (String mirror : mirrorFolder) {
                if(!mirror.matches("null")){
                    DocumentFile mirrorDir = DocumentFile.fromTreeUri(this, Uri.parse(mirror));
                    if (mirrorDir.exists()) {
                        // Each existing mirror starts this service again, so onStartCommand runs
                        // one transfer per folder. The transfer gets sync "syncup", the remote
                        // path from field 6 and the folder URI as EXTRA_STREAM.
                        Intent intent = new Intent(FgService.this, FgService.class);
                        Bundle extras = new Bundle();
                        extras.putInt("serverPos", serverPos);
                        extras.putString("sync", "syncup");
                        intent.putExtra("remote_path", servers.entries.get(serverPos).get(6));
                        intent.putExtras(extras);
                        intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(mirror));
                        startForegroundService(intent);
                    } else {
                        Toast.makeText(context, "No Mirror Folder present, Edit host and Update ", Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }
}

/*
 * Connects to the host in fields 2 to 5 of the row, logs in, then switches to passive binary mode.
 * It then runs either a command loop or a single transfer, chosen by whether an intent was given.
 * In the loop, the first character of each command picks the action. Listings are cached per
 * folder path and posted to the shared model on the main thread, followed by a status. A transfer
 * reads its files through DocumentFile and reports progress as text messages. Whatever happens,
 * the finally block logs out and disconnects a connected client.
 */
package minolia;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.documentfile.provider.DocumentFile;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.io.CopyStreamAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;

/**
 * The FTP worker of one host row. With no intent it runs a session: commands from FtpActivity on
 * the first queue, statuses back on the second, until "exit". With an intent (as FgService's
 * onStartCommand starts it) it runs one transfer and puts its progress on the first queue, which
 * a ProgressRunnable reads.
 */
public class MinoLiaTask implements Runnable {
    public final Context context;
    public final Intent intent;
    public final FileListModel model;
    public final BlockingQueue<String> queue;
    public final BlockingQueue<String> statusQueue;
    public final List<String> row;
    /**
     * Set by newClient at the start of run; every other method here is reached only from run,
     * after this is set.
     */
    public FTPClient ftp;
    /** The current folder, ending with "/", and its listing as the worker last read it. */
    public String path = "";
    /**
     * The last full folder listing; search filters this list and does not replace it, so one
     * search never narrows the next.
     */
    public ArrayList<String[]> listing = new ArrayList<>();
    /** Listings kept per folder when the cacheContent setting is on. */
    public final HashMap<String, ArrayList<String[]>> listings = new HashMap<>();

    public MinoLiaTask(Context context, Intent intent, FileListModel model, BlockingQueue<String> queue,
                       BlockingQueue<String> statusQueue, List<String> row) {
        this.context = context;
        this.intent = intent;
        this.model = model;
        this.queue = queue;
        this.statusQueue = statusQueue;
        this.row = row;
    }

    /** The client for the host's type; FtpesRunnable gives a TLS one. */
    public FTPClient newClient() {
        return new FTPClient();
    }

    /** Called after login; FtpesRunnable protects the data channel here. */
    public void secure() throws IOException {
    }

    @Override
    public void run() {
        try {
            // Called on each run so that a subclass picks the client class.
            ftp = newClient();
            // Set before connect, since the control connection's reader and writer are built when
            // it connects.
            ftp.setControlEncoding("UTF-8");
            // A port field that is not a number throws NumberFormatException here, and the catch
            // below reports it like any other failure.
            ftp.connect(row.get(2), Integer.parseInt(row.get(3)));
            // A refused login becomes an exception carrying the server's reply text, which reaches
            // the user through the catch.
            if (!ftp.login(row.get(4), row.get(5))) {
                throw new IOException(ftp.getReplyString().trim());
            }
            secure();
            // Passive mode makes the client open each data connection itself.
            ftp.enterLocalPassiveMode();
            // Binary type keeps file bytes unchanged rather than converting line ends.
            ftp.setFileType(FTP.BINARY_FILE_TYPE);
            if (intent == null) {
                session();
            } else {
                transfer();
            }
        } catch (Exception e) {
            // A session shows it as a fatal reply (kind 3), a transfer as an error notification.
            if (intent == null) {
                status("3" + e.getMessage());
            } else {
                // The "E" prefix is what the progress reader shows as an error.
                queue.add("E" + e.getMessage());
            }
        } finally {
            try {
                // Errors during logout or disconnect are ignored, so cleanup cannot hide the first
                // failure.
                if (ftp.isConnected()) {
                    ftp.logout();
                    ftp.disconnect();
                }
            } catch (IOException ignored) {
            }
            if (intent != null) {
                // A transfer ends its progress queue with "exit" on success and failure alike, so
                // the reader stops. In a session the queue carries commands instead, so nothing is
                // added.
                queue.add("exit");
            }
        }
    }

    public void status(String status) {
        // With no status queue, statuses are silently dropped.
        if (statusQueue != null) {
            statusQueue.add(status);
        }
    }

    public void session() throws InterruptedException, IOException {
        while (true) {
            // Blocks until the next command arrives. "exit" returns, and run's finally then
            // disconnects.
            String cmd = queue.take();
            if (cmd.equals("exit")) {
                return;
            }
            // Skipped here so that charAt(0) below never sees an empty string.
            if (cmd.isEmpty()) {
                continue;
            }
            switch (cmd.charAt(0)) {
                case '|':
                    break;
                case 'c':
                    // "c" forces a fresh server listing of the folder given after the prefix.
                    list(cmd.substring(1), true);
                    break;
                case 'C':
                    listings.clear();
                    break;
                case 'S':
                    search(cmd.substring(1).toLowerCase(Locale.ROOT));
                    break;
                case 'm':
                    if (!ftp.makeDirectory(cmd.substring(1))) {
                        status("9" + ftp.getReplyString().trim());
                    }
                    listings.remove(path);
                    break;
                case 'M':
                    move(cmd.substring(1).split("\n", 2));
                    break;
                case 'r':
                    // For example, "r012/a/b" deletes "/a/b" and then sends "1012". The three
                    // characters after "r" are echoed back even when the delete failed, in which
                    // case a "9" status comes first.
                    delete(cmd.substring(4));
                    status("1" + cmd.substring(1, 4));
                    break;
                case 'o':
                    // A position that is not a number throws, and this ends the session as a fatal
                    // reply.
                    fetch(Integer.parseInt(cmd.substring(1)));
                    break;
                default:
                    // "." is the start folder: the host's remote folder, else the login folder.
                    if (cmd.equals(".")) {
                        // On the first "." the path is still "", and list then stays in the login
                        // folder.
                        list(row.get(6).isEmpty() ? path : row.get(6), false);
                    } else {
                        list(cmd, false);
                    }
            }
        }
    }

    /** Lists the folder (empty: the current one), from the cache unless fresh; then "cd". */
    public void list(String folder, boolean fresh) throws IOException {
        // An empty folder skips "cd", so the listing is of the current folder. A failed "cd" falls
        // back to the last good path.
        if (!folder.isEmpty() && !ftp.changeWorkingDirectory(folder)) {
            status("cd Error");
            folder = path;
            ftp.changeWorkingDirectory(folder);
        }
        String pwd = ftp.printWorkingDirectory();
        if (pwd == null) {
            // A missing PWD reply is treated as fatal and ends the session through run's catch.
            throw new IOException(ftp.getReplyString().trim());
        }
        if (!pwd.endsWith("/")) {
            // For example, "/pub" becomes "/pub/". This keeps cache keys and the name
            // concatenations elsewhere consistent.
            pwd += "/";
        }
        // The cache is read only when the listing is not forced fresh and caching is on.
        ArrayList<String[]> entries = fresh || !model.cacheContent ? null : listings.get(pwd);
        if (entries == null) {
            entries = rows(ftp.listFiles());
            if (model.cacheContent) {
                // A fresh listing overwrites any cached entry for the same folder.
                listings.put(pwd, entries);
            }
        }
        // Path and listing are updated only after a listing succeeds.
        path = pwd;
        listing = entries;
        show(entries);
    }

    /** The model is swapped on the main thread, where the list reads it, ahead of the "cd" status. */
    public void show(ArrayList<String[]> entries) {
        // Copied into a local so the posted task shows the path as it was when posted, even if the
        // worker moves on first.
        String shown = path;
        new Handler(Looper.getMainLooper()).post(() -> {
            // The model gets its own copy, so the main thread never shares the worker's list,
            // which may also sit in the cache.
            model.entries = new ArrayList<>(entries);
            model.path = shown;
        });
        status("cd");
    }

    public void search(String query) {
        // The query arrives already lowercased. An empty query matches every entry.
        ArrayList<String[]> found = new ArrayList<>();
        for (String[] entry : listing) {
            // Field 3 is the name, which for a link includes " -> target", so the target's name
            // matches too.
            if (entry[3].toLowerCase(Locale.ROOT).contains(query)) {
                found.add(entry);
            }
        }
        show(found);
    }

    /** Renames "old" to "new"; a new part ending in "/" is a folder to move the item into. */
    public void move(String[] parts) throws IOException {
        // For example, parts "/a/b/" and "/c/" give from "/a/b" with into true, so "/a/b" is
        // renamed to "/c/b". Parts "/a/x" and "/a/y" do a plain rename.
        String from = parts[0].endsWith("/") ? parts[0].substring(0, parts[0].length() - 1) : parts[0];
        boolean into = parts[1].endsWith("/");
        String to = into ? parts[1] + from.substring(from.lastIndexOf('/') + 1) : parts[1];
        // Every cached listing is cleared because both the source and target folders may change.
        listings.clear();
        if (!ftp.rename(from, to)) {
            // A plain rename that succeeds sends no status.
            status("Rename Error");
        } else if (into) {
            status("MoveOk");
        }
    }

    public void delete(String target) throws IOException {
        // A trailing "/" marks a folder, which is removed with its contents.
        boolean deleted = target.endsWith("/") ? removeTree(target) : ftp.deleteFile(target);
        if (!deleted) {
            status("9" + ftp.getReplyString().trim());
        }
        // The current folder's cached listing is dropped even when the delete failed.
        listings.remove(path);
    }

    public boolean removeTree(String folder) throws IOException {
        // Works depth first and stops at the first failure, returning false. Anything already
        // removed stays removed.
        for (FTPFile file : ftp.listFiles(folder)) {
            String name = folder + file.getName();
            if (file.getName().equals(".") || file.getName().equals("..")) {
                continue;
            }
            if (file.isDirectory() ? !removeTree(name + "/") : !ftp.deleteFile(name)) {
                return false;
            }
        }
        // The folder itself is removed without its trailing slash, e.g. "/a/b/" becomes "/a/b".
        return ftp.removeDirectory(folder.substring(0, folder.length() - 1));
    }

    /** Fetches the row's file into the cache file "temp"; 199 then opens it. */
    public void fetch(int position) throws IOException {
        // The same cache file is overwritten by each fetch.
        File temp = new File(context.getCacheDir(), "temp");
        boolean fetched;
        try (OutputStream out = new FileOutputStream(temp)) {
            // The stream is closed by try-with-resources before the status is sent, so the file is
            // complete when it is opened.
            fetched = ftp.retrieveFile(model.getPath(position, true), out);
        }
        // "1199" on success, otherwise "9" followed by the server's reply.
        status(fetched ? "1199" : "9" + ftp.getReplyString().trim());
    }

    /** The model's rows of a listing, in the model's sort order. */
    public ArrayList<String[]> rows(FTPFile[] files) {
        ArrayList<FTPFile> kept = new ArrayList<>();
        for (FTPFile file : files) {
            // Null entries and the "." and ".." entries are left out before sorting.
            if (file != null && !file.getName().equals(".") && !file.getName().equals("..")) {
                kept.add(file);
            }
        }
        kept.sort(order(model.sortMode));
        ArrayList<String[]> entries = new ArrayList<>();
        for (FTPFile file : kept) {
            char type = file.isDirectory() ? 'd' : file.isSymbolicLink() ? 'l' : '-';
            StringBuilder mode = new StringBuilder().append(type);
            // The access and permission constants run from 0 to 2, so permission also indexes
            // "rwx". Each entry gets 9 characters after its type, e.g. "drwxr-xr-x".
            for (int access = FTPFile.USER_ACCESS; access <= FTPFile.WORLD_ACCESS; access++) {
                for (int permission = FTPFile.READ_PERMISSION; permission <= FTPFile.EXECUTE_PERMISSION; permission++) {
                    mode.append(file.hasPermission(access, permission) ? "rwx".charAt(permission) : '-');
                }
            }
            // A missing timestamp gives an empty date.
            String date = file.getTimestamp() == null ? "" : FileListModel.dateFormat.format(file.getTimestamp().getTime());
            String name = type == 'l' && file.getLink() != null ? file.getName() + " -> " + file.getLink() : file.getName();
            // Fields: 0 mode, 1 size, 2 date, two spaces and mode, 3 name with any link target. A
            // negative, unknown size is shown as 0.
            entries.add(new String[]{mode.toString(), Long.toString(Math.max(file.getSize(), 0)), date + "  " + mode, name});
        }
        return entries;
    }

    /** The orders of the Sort dialog: name, modified, type and size, each both ways. */
    public static Comparator<FTPFile> order(int sortMode) {
        Comparator<FTPFile> byName = Comparator.comparing(f -> f.getName().toLowerCase(Locale.ROOT));
        // A missing timestamp counts as 0, so such files sort as oldest.
        Comparator<FTPFile> byTime = Comparator.comparingLong(f -> f.getTimestamp() == null ? 0 : f.getTimestamp().getTimeInMillis());
        Comparator<FTPFile> byType = Comparator.comparing((FTPFile f) -> {
            String name = f.getName();
            int dot = name.lastIndexOf('.');
            // Folders and files without a dot get "", so they sort before any extension. For
            // example, "a.tar.GZ" gives "gz". Ties are broken by name.
            return f.isDirectory() || dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
        }).thenComparing(byName);
        // Raw size, so an unknown size of -1 sorts first when ascending.
        Comparator<FTPFile> bySize = Comparator.comparingLong(FTPFile::getSize);
        // 1 is name descending, 2 newest first, 3 oldest first, 4 type ascending, 5 type
        // descending (its name tie-break reversed too), 6 largest first and 7 smallest first. 0
        // and any other value give name ascending.
        switch (sortMode) {
            case 1:
                return byName.reversed();
            case 2:
                return byTime.reversed();
            case 3:
                return byTime;
            case 4:
                return byType;
            case 5:
                return byType.reversed();
            case 6:
                return bySize.reversed();
            case 7:
                return bySize;
            default:
                return byName;
        }
    }

    /** One transfer as the intent says: upload of shared files or a mirror folder, or download. */
    public void transfer() throws IOException {
        String action = intent.getAction();
        String remote = intent.getStringExtra("remote_path");
        // Makes the remote folder either "" or end with "/". For example, null gives "", "up"
        // gives "up/", and "up/" is unchanged.
        remote = remote == null || remote.isEmpty() || remote.endsWith("/") ? (remote == null ? "" : remote) : remote + "/";
        // Checked before the action, so a "syncup" intent uploads a folder tree whatever its
        // action.
        if ("syncup".equals(intent.getStringExtra("sync"))) {
            Uri tree = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            uploadTree(DocumentFile.fromTreeUri(context, tree), remote);
        } else if (Intent.ACTION_SEND.equals(action)) {
            Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            upload(DocumentFile.fromSingleUri(context, uri), remote);
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            ArrayList<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            for (Uri uri : uris) {
                upload(DocumentFile.fromSingleUri(context, uri), remote);
            }
        } else if ("android.intent.extra.RESULT_RECEIVER".equals(action)) {
            // Uses "downloadList" when present, otherwise "download". Each item is a source path
            // and its size as text.
            String[][] items = (String[][]) intent.getSerializableExtra(intent.hasExtra("downloadList") ? "downloadList" : "download");
            DocumentFile tree = DocumentFile.fromTreeUri(context, intent.getParcelableExtra(Intent.EXTRA_STREAM));
            for (String[] item : items) {
                download(item[0], Long.parseLong(item[1]), tree);
            }
        }
    }

    public void uploadTree(DocumentFile folder, String remote) throws IOException {
        for (DocumentFile file : folder.listFiles()) {
            if (file.isDirectory()) {
                // The result is not checked, so a folder that already exists does not stop the
                // upload.
                ftp.makeDirectory(remote + file.getName());
                uploadTree(file, remote + file.getName() + "/");
            } else {
                upload(file, remote);
            }
        }
    }

    public void upload(DocumentFile file, String remote) throws IOException {
        String name = file.getName();
        // Announced before the stream opens, so "P0" is the first message for each file.
        watch(name, file.length());
        try (InputStream in = context.getContentResolver().openInputStream(file.getUri())) {
            if (!ftp.storeFile(remote + name, in)) {
                // A failed store throws, which ends the whole transfer and leaves any later files
                // unsent.
                throw new IOException(name + ": " + ftp.getReplyString().trim());
            }
        }
    }

    /** Downloads a file, or a folder (ending in "/") with its content, into the local folder. */
    public void download(String source, long size, DocumentFile into) throws IOException {
        String name = source.endsWith("/") ? source.substring(0, source.length() - 1) : source;
        // For example, "/a/b/" gives "b" and "/a/c.txt" gives "c.txt".
        name = name.substring(name.lastIndexOf('/') + 1);
        if (source.endsWith("/")) {
            // An existing local folder of that name is reused; otherwise one is created.
            DocumentFile folder = into.findFile(name);
            if (folder == null) {
                folder = into.createDirectory(name);
            }
            for (FTPFile file : ftp.listFiles(source)) {
                if (!file.getName().equals(".") && !file.getName().equals("..")) {
                    // Child folders get a trailing "/" so the recursive call treats them as
                    // folders. Sizes come from the listing.
                    download(source + file.getName() + (file.isDirectory() ? "/" : ""), file.getSize(), folder);
                }
            }
            return;
        }
        DocumentFile file = into.findFile(name);
        if (file == null) {
            file = into.createFile("application/octet-stream", name);
        }
        watch(name, size);
        // An existing file is reused. Mode "wt" truncates it so no old bytes remain past the new
        // end.
        try (OutputStream out = context.getContentResolver().openOutputStream(file.getUri(), "wt")) {
            if (!ftp.retrieveFile(source, out)) {
                throw new IOException(name + ": " + ftp.getReplyString().trim());
            }
        }
    }

    /** Puts the percent done of the next file on the progress queue as it changes. */
    public void watch(String name, long size) {
        queue.add("P0\t" + name);
        // The client holds one listener, so each file installs its own with a fresh percent count.
        ftp.setCopyStreamListener(new CopyStreamAdapter() {
            long percent = 0;

            @Override
            public void bytesTransferred(long total, int bytes, long streamSize) {
                // Integer percent, e.g. 512 of 2048 bytes gives 25. With an unknown or zero size
                // it stays 0, and only changes are queued, so each file sends at most about 101
                // messages.
                long now = size > 0 ? total * 100 / size : 0;
                if (now != percent) {
                    percent = now;
                    queue.add("P" + now + "\t" + name);
                }
            }
        });
    }
}

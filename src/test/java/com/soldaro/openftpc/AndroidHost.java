/*
 * Supports Robolectric tests with a real FTP server and the Android steps Robolectric leaves out.
 * startFtp starts the server on a free loopback port with a fresh home folder, optionally with TLS
 * from a key it generates. saveHost uses that port, so it must come after startFtp. startService
 * creates FgService, wires its binder into bindService and delivers recorded starts. launchMain
 * and open build the screens on top of that. The static helpers drive the UI by laying out lists,
 * tapping rows, running action items and answering dialogs, and idleUntil polls the main looper
 * with a timeout so worker threads can finish.
 */
package com.soldaro.openftpc;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.content.DialogInterface;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.command.CommandFactoryFactory;
import org.apache.ftpserver.ftplet.DefaultFtpReply;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.impl.FtpIoSession;
import org.apache.ftpserver.impl.FtpServerContext;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import minolia.ServerList;
import storage.LocalDocumentsProvider;

/**
 * The Android host's part that Robolectric does not do by itself (binding and starting FgService),
 * and a real FTP server on 127.0.0.1 with its home in a temporary folder.
 */
public final class AndroidHost {
    public final Application app = RuntimeEnvironment.getApplication();
    public FtpServer server;
    public int port;
    public File home;
    public FgService service;
    /** Lists symbolic links as a Unix server does (Apache FtpServer lists a link as its target). */
    public boolean unixLinks;
    /** With TLS: implicit (FTPS) instead of explicit (FTPES). */
    public boolean implicitTls;

    /** Starts the FTP server (user "user", password "pass"); tls adds explicit TLS with a key made now. */
    public File startFtp(boolean tls) throws Exception {
        // Each call makes a new empty home folder.
        home = Files.createTempDirectory("ftphome").toFile();
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        // Port 0 lets the system choose a free port; the real one is read back after the server
        // starts.
        listener.setPort(0);
        if (tls) {
            // The keystore sits beside the home folder rather than in it, so it never shows up in
            // listings.
            File keystore = new File(home.getParentFile(), home.getName() + ".jks");
            // Runs keytool from the running JDK to make a self-signed 2048-bit RSA key for
            // "localhost".
            Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                    "-genkeypair", "-keyalg", "RSA", "-keysize", "2048", "-alias", "ftp", "-dname", "CN=localhost",
                    "-validity", "2", "-keystore", keystore.getPath(), "-storepass", "secret", "-keypass", "secret")
                    .inheritIO().start();
            // Waits so the keystore exists before the SSL configuration reads it. The exit code is
            // not checked.
            keytool.waitFor();
            SslConfigurationFactory ssl = new SslConfigurationFactory();
            ssl.setKeystoreFile(keystore);
            ssl.setKeystorePassword("secret");
            listener.setSslConfiguration(ssl.createSslConfiguration());
            // implicitTls must be set before this call to take effect.
            listener.setImplicitSsl(implicitTls);
        }
        factory.addListener("default", listener.createListener());
        if (unixLinks) {
            CommandFactoryFactory commands = new CommandFactoryFactory();
            // Only LIST is replaced; every other command keeps the server's default handling.
            commands.addCommand("LIST", AndroidHost::listWithLinks);
            factory.setCommandFactory(commands.createCommandFactory());
        }
        org.apache.ftpserver.ftplet.UserManager users = new PropertiesUserManagerFactory().createUserManager();
        BaseUser user = new BaseUser();
        user.setName("user");
        user.setPassword("pass");
        user.setHomeDirectory(home.getPath());
        // Write permission lets the client create, delete and rename.
        user.setAuthorities(Collections.singletonList(new WritePermission()));
        users.save(user);
        factory.setUserManager(users);
        server = factory.createServer();
        server.start();
        // The actual port, which is needed by saveHost.
        port = factory.getListener("default").getPort();
        return home;
    }

    private static void listWithLinks(FtpIoSession session, FtpServerContext context, FtpRequest request)
            throws IOException, org.apache.ftpserver.ftplet.FtpException {
        File home = new File(session.getUser().getHomeDirectory());
        String cwd = session.getFileSystemView().getWorkingDirectory().getAbsolutePath();
        // An argument starting with "-", such as "-a", is treated as no argument.
        String arg = request.hasArgument() && !request.getArgument().startsWith("-") ? request.getArgument() : "";
        // An absolute path resolves under the home folder, and a relative one under the home
        // folder plus the working folder.
        File dir = arg.startsWith("/") ? new File(home, arg) : new File(new File(home, cwd), arg);
        StringBuilder listing = new StringBuilder();
        for (File file : dir.listFiles()) {
            boolean link = Files.isSymbolicLink(file.toPath());
            // Every line has the same permissions, owner and group. A link line ends with " -> "
            // and its target, which is what the client's parser turns into a link.
            listing.append(link ? 'l' : file.isDirectory() ? 'd' : '-').append("rwxr-xr-x 1 user group ")
                    .append(file.length()).append(new SimpleDateFormat(" MMM dd HH:mm ", Locale.US).format(file.lastModified()))
                    .append(file.getName()).append(link ? " -> " + Files.readSymbolicLink(file.toPath()) : "").append("\r\n");
        }
        // Sends the usual FTP sequence: 150 before the data connection, then 226 after it is
        // closed.
        session.write(new DefaultFtpReply(150, "Listing"));
        try {
            session.getDataConnection().openConnection().transferToClient(session.getFtpletSession(), listing.toString());
        } catch (Exception e) {
            throw new IOException(e);
        }
        session.getDataConnection().closeDataConnection();
        session.write(new DefaultFtpReply(226, "Done"));
    }

    public int openSessions() {
        // Lets a test check that sessions were closed.
        return ((DefaultFtpServer) server).getServerContext().getFtpStatistics().getCurrentConnectionNumber();
    }

    /** Registers the stand-in storage over the folder; gives the folder's tree URI. */
    public static Uri storage(File folder) {
        // The root is set before the provider is registered.
        LocalDocumentsProvider.root = folder;
        Robolectric.setupContentProvider(LocalDocumentsProvider.class, LocalDocumentsProvider.AUTHORITY);
        return DocumentsContract.buildTreeDocumentUri(LocalDocumentsProvider.AUTHORITY, "root");
    }

    /** Saves a host row as the host form does, pointed at the FTP server on this machine. */
    public String saveHost(String name, String type, String remoteDir, String folders) {
        // Writes ten fields in the order ServerList reads, from type to last used in seconds, with
        // "false" as the local flag. Because the row has fewer than 13 fields, addServer adds the
        // flags and the connection id.
        String row = type + "||" + name + "||127.0.0.1||" + port + "||user||pass||" + remoteDir + "||false||" + folders + "||"
                + System.currentTimeMillis() / 1000;
        // commit writes synchronously, so the row is stored before the service reads it.
        app.getSharedPreferences("sii", Context.MODE_PRIVATE).edit().putString(name, row).commit();
        return row;
    }

    /** Creates FgService and hands its binder to every bindService, as Android would. */
    public FgService startService() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The settings map is static, so it is cleared to stop one test's settings from reaching
        // the next.
        ServerList.settings.clear();
        service = Robolectric.buildService(FgService.class).create().get();
        Intent bind = new Intent(app, FgService.class);
        // Any bindService call for FgService now connects to this instance's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, FgService.class), service.onBind(bind));
        // Delivers the starts recorded while the service was being created.
        deliverStarts();
        return service;
    }

    /** Starts FgService, then MainActivity from the manifest's launcher intent, until it is bound. */
    public MainActivity launchMain() {
        startService();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup takes the activity through create, start and resume.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // Waits until the adapter has been set.
        idleUntil(() -> main.adapter != null);
        return main;
    }

    /** Delivers the recorded starts of FgService to it. */
    public void deliverStarts() {
        Intent started;
        int id = 1;
        // Robolectric only records startService calls, so this loop drains them. Start ids count
        // up from 1, and starts for other services are dropped.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (FgService.class.getName().equals(started.getComponent().getClassName())) {
                service.onStartCommand(started, 0, id++);
            }
        }
    }

    /** Taps the host and opens the session screen that the tap asks for. */
    public FtpActivity open(MainActivity main) {
        // Lays out the list first so that child 0 exists to be clicked.
        rows(main.findViewById(R.id.recycleView));
        ((RecyclerView) main.findViewById(R.id.recycleView)).getChildAt(0).performClick();
        // The tap only records its request, so the session screen is built here from that intent.
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        FtpActivity ftp = Robolectric.buildActivity(FtpActivity.class, request).setup().get();
        listed(ftp, "/");
        return ftp;
    }

    /** Waits until the screen shows the folder's listing. */
    public static void listed(FtpActivity ftp, String path) {
        // Requires all three together: a header starting with the path and " (", a hidden progress
        // bar, and a model at that path.
        idleUntil(() -> ftp.headerText.getText().toString().startsWith(path + " (")
                && ftp.progressBar.getVisibility() != View.VISIBLE && ftp.model.path.equals(path));
    }

    public static List<String> names(FtpActivity ftp) {
        List<String> names = new ArrayList<>();
        for (String[] entry : ftp.model.entries) {
            names.add(entry[3]);
        }
        return names;
    }

    public static void tap(FtpActivity ftp, String name, boolean longPress) {
        // Waits until the header's count matches the model, so rows and names line up.
        idleUntil(() -> ftp.headerText.getText().toString().endsWith("(" + ftp.model.entries.size() + ")"));
        rows(ftp.recyclerView);
        // The child index equals the position in the model because the 4000-pixel layout shows
        // every row.
        View row = ftp.recyclerView.getChildAt(names(ftp).indexOf(name));
        if (longPress) {
            row.performLongClick();
        } else {
            row.performClick();
        }
        // Runs the work that the click posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void act(FtpActivity ftp, int item) {
        // Calls the callback directly, so an action mode must already be active.
        ftp.actionModeCallback.onActionItemClicked(ftp.actionMode, ftp.actionMode.getMenu().findItem(item));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Searches depth first and returns the first EditText, or null if there is none.
     */
    public static EditText edit(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = edit(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public static void answer(String text) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // A null text only presses the positive button.
        if (text != null) {
            edit(dialog.getWindow().getDecorView()).setText(text);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    public static void idleUntil(BooleanSupplier condition) {
        // Uses real time, with 20 ms sleeps between checks so FTP worker threads get time to
        // respond.
        long end = System.currentTimeMillis() + 10000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("timed out");
    }

    /** The texts of a list's rows once it is laid out. */
    public static List<String> rows(RecyclerView list) {
        // An exact 1080 by 4000 measure and layout creates the row views without a window.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Assumes each row view is a TextView.
            rows.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return rows;
    }
}

package com.soldaro.openftpc;

import static com.soldaro.openftpc.AndroidHost.act;
import static com.soldaro.openftpc.AndroidHost.answer;
import static com.soldaro.openftpc.AndroidHost.idleUntil;
import static com.soldaro.openftpc.AndroidHost.listed;
import static com.soldaro.openftpc.AndroidHost.rows;
import static com.soldaro.openftpc.AndroidHost.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.provider.DocumentsContract;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;

import minolia.ServerList;
import progress.ProgressRunnable;
import storage.LocalDocumentsProvider;

@RunWith(RobolectricTestRunner.class)
public class TransferTest {
    private final AndroidHost host = new AndroidHost();
    private File home;
    private File local;
    private Uri tree;
    private MainActivity main;

    private void start(String type, String folders) throws Exception {
        home = host.startFtp(!type.equals("FTP"));
        Files.writeString(new File(home, "a.txt").toPath(), "alpha");
        new File(home, "dir").mkdir();
        Files.writeString(new File(home, "dir/b.txt").toPath(), "beta");
        local = Files.createTempDirectory("storage").toFile();
        tree = AndroidHost.storage(local);
        host.saveHost("local", type, "", folders.replace("TREE", tree.toString()));
        main = host.launchMain();
    }

    @After
    public void tearDown() {
        host.server.stop();
    }

    private Uri document(String path, String content) throws Exception {
        File file = new File(local, path);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), content);
        return DocumentsContract.buildDocumentUri(LocalDocumentsProvider.AUTHORITY, "root/" + path);
    }

    private static void arrives(File file, String content) {
        idleUntil(() -> {
            try {
                return file.exists() && Files.readString(file.toPath()).equals(content);
            } catch (Exception e) {
                return false;
            }
        });
    }

    private void selectHostAnd(int item) {
        rows(main.findViewById(R.id.recycleView));
        ((RecyclerView) main.findViewById(R.id.recycleView)).getChildAt(0).performLongClick();
        main.actionModeCallback.onActionItemClicked(main.actionMode, main.actionMode.getMenu().findItem(item));
    }

    private void download(FtpActivity ftp) {
        tap(ftp, "a.txt", true);
        tap(ftp, "dir", false);
        act(ftp, R.id.OptDownload);
        answer(null);
    }

    @Test
    public void downloadIntoTheLocalFolderOrAPickedOne() throws Exception {
        start("FTP", "null");
        FtpActivity ftp = host.open(main);
        download(ftp);
        assertEquals(30, ftp.requestCode);
        Intent picker = shadowOf(ftp).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        shadowOf(ftp).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(tree).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        host.deliverStarts();
        arrives(new File(local, "a.txt"), "alpha");
        arrives(new File(local, "dir/b.txt"), "beta");

        new File(local, "a.txt").delete();
        main.serverList.rows.get(0).set(8, tree + "<>null");
        FtpActivity again = Robolectric.buildActivity(FtpActivity.class, ftp.getIntent()).setup().get();
        idleUntil(() -> again.uri != null);
        listed(again, "/");
        download(again);
        host.deliverStarts();
        arrives(new File(local, "a.txt"), "alpha");
    }

    @Test
    public void uploadOneAndSeveralFilesFromTheSession() throws Exception {
        start("FTP", "null");
        FtpActivity ftp = host.open(main);
        tap(ftp, "dir", false);
        listed(ftp, "/dir/");
        shadowOf(ftp).clickMenuItem(R.id.doc_new_up);
        Intent picker = shadowOf(ftp).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        shadowOf(ftp).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(document("one.txt", "1")));
        host.deliverStarts();
        arrives(new File(home, "dir/one.txt"), "1");

        shadowOf(ftp).clickMenuItem(R.id.doc_new_up);
        picker = shadowOf(ftp).getNextStartedActivityForResult().intent;
        ClipData clip = ClipData.newRawUri("files", document("two.txt", "2"));
        clip.addItem(new ClipData.Item(document("three.txt", "3")));
        Intent several = new Intent();
        several.setClipData(clip);
        shadowOf(ftp).receiveResult(picker, Activity.RESULT_OK, several);
        host.deliverStarts();
        arrives(new File(home, "dir/two.txt"), "2");
        arrives(new File(home, "dir/three.txt"), "3");
    }

    @Test
    public void sharedFilesGoToTheTappedOrDefaultHost() throws Exception {
        start("FTP", "null");
        main.onNewIntent(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_STREAM, document("s1.txt", "s1")));
        assertEquals("Send to...", main.getSupportActionBar().getTitle());
        rows(main.findViewById(R.id.recycleView));
        ((RecyclerView) main.findViewById(R.id.recycleView)).getChildAt(0).performClick();
        host.deliverStarts();
        arrives(new File(home, "s1.txt"), "s1");
        assertEquals(main.getString(R.string.app_name), main.getSupportActionBar().getTitle());

        main.onNewIntent(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("text/plain").putParcelableArrayListExtra(
                Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(document("s2.txt", "s2"), document("s3.txt", "s3")))));
        selectHostAnd(R.id.OptDefault);
        host.deliverStarts();
        arrives(new File(home, "s2.txt"), "s2");
        arrives(new File(home, "s3.txt"), "s3");
        assertEquals(0, main.serverList.defaultPosition);

        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_STREAM, document("s4.txt", "s4"));
        Robolectric.buildActivity(MainActivity.class, share).setup();
        idleUntil(() -> shadowOf(host.app).peekNextStartedService() != null);
        host.deliverStarts();
        arrives(new File(home, "s4.txt"), "s4");
    }

    @Test
    public void mirrorUploadsTheSyncFolderOrSaysThereIsNone() throws Exception {
        start("FTP", "null");
        selectHostAnd(R.id.OptMirror);
        assertEquals("No Mirror Folder selected, Edit host and Update ", ShadowToast.getTextOfLatestToast());
        main.actionMode.finish();

        new File(home, "mirror").mkdir();
        document("sync/m1.txt", "m1");
        document("sync/sub/m2.txt", "m2");
        main.serverList.rows.get(0).set(6, "/mirror/");
        main.serverList.rows.get(0).set(8, "null<>" + DocumentsContract.buildTreeDocumentUri(LocalDocumentsProvider.AUTHORITY, "root/sync"));
        selectHostAnd(R.id.OptMirror);
        host.deliverStarts();
        arrives(new File(home, "mirror/m1.txt"), "m1");
        arrives(new File(home, "mirror/sub/m2.txt"), "m2");
    }

    @Test
    public void hostFormFoldersAndScheduledSync() throws Exception {
        start("FTP", "TREE<>TREE");
        new File(home, "mirror").mkdir();
        selectHostAnd(R.id.OptEdit);
        Intent edit = shadowOf(main).getNextStartedActivityForResult().intent;
        createActivity form = Robolectric.buildActivity(createActivity.class, edit).setup().get();
        assertEquals(tree, form.localUri);
        assertEquals(tree, form.syncUri);

        form.selectDirectory(null);
        Intent browse = shadowOf(form).getNextStartedActivityForResult().intent;
        FtpActivity ftp = Robolectric.buildActivity(FtpActivity.class, browse).setup().get();
        listed(ftp, "/");
        ftp.navigate("/mirror/");
        listed(ftp, "/mirror/");
        shadowOf(ftp).clickMenuItem(android.R.id.home);
        shadowOf(form).receiveResult(browse, shadowOf(ftp).getResultCode(), shadowOf(ftp).getResultIntent());
        assertEquals("/mirror/", ((EditText) form.findViewById(R.id.remote_dir)).getText().toString());

        form.selectLocalDirectory(null);
        Intent pick = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());
        shadowOf(form).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertEquals(tree, form.localUri);
        shadowOf(form).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(tree));
        document("sync/m1.txt", "m1");
        Uri sync = DocumentsContract.buildTreeDocumentUri(LocalDocumentsProvider.AUTHORITY, "root/sync");
        JobScheduler scheduler = host.app.getSystemService(JobScheduler.class);
        int jobId = 'l' + 'o' + 'c' + 'a' + 'l';
        for (int id : new int[]{jobId, 999}) {
            scheduler.schedule(new JobInfo.Builder(id, new ComponentName(host.app, MyJobService.class))
                    .setPeriodic(3600000L * 720).build());
        }
        form.selectSyncDirectory(null);
        shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(sync));
        AlertDialog schedule = (AlertDialog) ShadowDialog.getLatestDialog();
        schedule.getListView().performItemClick(null, 0, 0);
        answer(null);
        assertEquals(3600000L, scheduler.getPendingJob(jobId).getIntervalMillis());
        assertNotNull(scheduler.getPendingJob(999));
        form.saveData(null);
        shadowOf(main).receiveResult(edit, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        assertEquals(tree + "<>" + sync, main.serverList.rows.get(0).get(8));
        assertEquals(2, host.app.getContentResolver().getPersistedUriPermissions().size());

        MyJobService jobService = Robolectric.buildService(MyJobService.class).create().get();
        jobService.onStartJob(new JobParameters(null, null, jobId, new PersistableBundle(), new Bundle(), null, 0,
                false, false, false, null, null, null));
        idleUntil(() -> shadowOf(host.app).peekNextStartedService() != null);
        host.deliverStarts();
        arrives(new File(home, "mirror/m1.txt"), "m1");
        assertTrue(shadowOf(jobService).getIsJobFinished());
        assertTrue(shadowOf(host.app).getUnboundServiceConnections().contains(jobService.serviceConnection));
    }

    @Test
    public void progressFollowsTheBytesAndShowsErrors() throws Exception {
        start("FTP", "null");
        NotificationManager manager = host.app.getSystemService(NotificationManager.class);
        ServerList.settings.put("progFreq", "60000");
        LinkedBlockingQueue<String> queue = new LinkedBlockingQueue<>();
        Thread progress = new Thread(new ProgressRunnable(host.service, 7, queue));
        progress.start();
        queue.add("P0\tbig.bin");
        idleUntil(() -> shadowOf(manager).getNotification(7) != null);
        Notification shown = shadowOf(manager).getNotification(7);
        assertEquals("Progress", shown.getChannelId());
        assertEquals("big.bin", shown.extras.getString(Notification.EXTRA_TEXT));
        queue.add("P40\tbig.bin");
        Thread.sleep(300);
        assertEquals(0, shadowOf(manager).getNotification(7).extras.getInt(Notification.EXTRA_PROGRESS));
        queue.add("P100\tbig.bin");
        idleUntil(() -> shadowOf(manager).getNotification(7).extras.getInt(Notification.EXTRA_PROGRESS) == 100);
        queue.add("exit");
        progress.join(5000);
        assertNull(shadowOf(manager).getNotification(7));

        Intent missing = new Intent(host.app, FgService.class).setAction("android.intent.extra.RESULT_RECEIVER")
                .putExtra("serverPos", 0).putExtra("downloadList", new String[][]{{"/nothing.txt", "1"}})
                .putExtra(Intent.EXTRA_STREAM, tree);
        host.service.onStartCommand(missing, 0, 9);
        idleUntil(() -> shadowOf(manager).getNotification(2) != null
                && shadowOf(manager).getNotification(2).extras.getString(Notification.EXTRA_TEXT).startsWith("Error: nothing.txt: 550"));
    }

    @Test
    public void tlsHostsBrowseAndTransfer() throws Exception {
        start("FTPES", "TREE<>null");
        FtpActivity ftp = host.open(main);
        assertEquals("/ (2)", ftp.headerText.getText().toString());
        download(ftp);
        host.deliverStarts();
        arrives(new File(local, "dir/b.txt"), "beta");
        host.server.stop();

        host.implicitTls = true;
        home = host.startFtp(true);
        Files.writeString(new File(home, "implicit.txt").toPath(), "i");
        main.serverList.rows.get(0).set(0, "FTPS");
        main.serverList.rows.get(0).set(3, Integer.toString(host.port));
        host.service.connect(0);
        FtpActivity implicit = Robolectric.buildActivity(FtpActivity.class, ftp.getIntent()).setup().get();
        idleUntil(() -> implicit.model != null);
        implicit.sendCommand("c/");
        idleUntil(() -> AndroidHost.names(implicit).equals(Arrays.asList("implicit.txt")));
    }
}

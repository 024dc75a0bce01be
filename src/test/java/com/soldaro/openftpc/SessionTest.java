/*
 * Robolectric tests that run FtpActivity against a local FTP server started by AndroidHost.
 * start() seeds the server's home folder with a 2048-byte notes.txt and docs/inner.txt, saves a
 * host named local and launches MainActivity; tearDown stops the server after each test. The tests
 * cover login and listing, folder and link navigation, refresh, sorting and search, and the file
 * actions new folder, rename, cut and paste, and delete. They also cover opening a file through
 * the FileProvider and the ways of disconnecting. Many steps run as background work, so results
 * are awaited with idleUntil or listed rather than read at once.
 */
package com.soldaro.openftpc;

import static com.soldaro.openftpc.AndroidHost.act;
import static com.soldaro.openftpc.AndroidHost.answer;
import static com.soldaro.openftpc.AndroidHost.idleUntil;
import static com.soldaro.openftpc.AndroidHost.listed;
import static com.soldaro.openftpc.AndroidHost.names;
import static com.soldaro.openftpc.AndroidHost.rows;
import static com.soldaro.openftpc.AndroidHost.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    private final AndroidHost host = new AndroidHost();
    private File home;
    private MainActivity main;

    private void start(boolean links) throws Exception {
        host.unixLinks = links;
        home = host.startFtp(false);
        // 2048 zero bytes, shown later as 2.00 KB.
        Files.write(new File(home, "notes.txt").toPath(), new byte[2048]);
        new File(home, "docs").mkdir();
        Files.writeString(new File(home, "docs/inner.txt").toPath(), "inner");
        host.saveHost("local", "FTP", "", "null");
        main = host.launchMain();
    }

    @After
    public void tearDown() {
        host.server.stop();
    }

    @Test
    public void tapOnHostLogsInAndListsTheStartFolder() throws Exception {
        start(false);
        FtpActivity ftp = host.open(main);
        // The header shows the path and the number of entries, here notes.txt and docs.
        assertEquals("/ (2)", ftp.headerText.getText().toString());
        assertEquals("local", ftp.getSupportActionBar().getTitle());
        List<String> rows = rows(ftp.recyclerView);
        // The order of the two rows is not assumed, so each is picked by its name.
        String notes = rows.get(rows.get(0).startsWith("notes.txt") ? 0 : 1);
        String docs = rows.get(rows.get(0).startsWith("notes.txt") ? 1 : 0);
        // Folders show a drwx mode and a size of 0.0 bytes.
        assertTrue(docs, docs.matches("docs\n.*  drwx.*   0\\.0 bytes"));
        assertTrue(notes, notes.matches("notes\\.txt\n\\w{3} \\d{2} \\d{4} \\d{2}:\\d{2}  -rw.*   2\\.00 KB"));
        // Column 10 of the host row becomes "t" once connected; a later test sees it turn "f"
        // after a disconnect.
        assertEquals("t", main.serverList.rows.get(0).get(10));
        // Feed result code 13 back by hand; the host row then shows the check_circle icon.
        shadowOf(main).receiveResult(ftp.getIntent(), 13, null);
        rows(main.findViewById(R.id.recycleView));
        TextView hostRow = (TextView) ((RecyclerView) main.findViewById(R.id.recycleView)).getChildAt(0);
        assertEquals(R.drawable.ic_baseline_check_circle_24, shadowOf(hostRow.getCompoundDrawables()[0]).getCreatedFromResId());

        // A second FtpActivity with the same intent shares the first one's command queue and model
        // and opens no second session.
        FtpActivity second = Robolectric.buildActivity(FtpActivity.class, ftp.getIntent()).setup().get();
        idleUntil(() -> second.model != null);
        assertSame(ftp.commandQueue, second.commandQueue);
        assertSame(ftp.model, second.model);
        assertEquals(1, host.openSessions());

        // Closed before the service connects: nothing to stop yet.
        Robolectric.buildActivity(FtpActivity.class, ftp.getIntent()).create().start().destroy();
    }

    @Test
    public void browseFoldersLinksUpRefreshErrorsAndLeave() throws Exception {
        start(true);
        // lnk points to docs by a relative path; gone points to a path that does not exist.
        Files.createSymbolicLink(new File(home, "lnk").toPath(), new File("docs").toPath());
        Files.createSymbolicLink(new File(home, "gone").toPath(), new File("/missing").toPath());
        FtpActivity ftp = host.open(main);
        ftp.sendCommand("c/");
        listed(ftp, "/");
        // Four entries: notes.txt, docs, lnk and gone.
        assertEquals(4, ftp.model.entries.size());

        tap(ftp, "docs", false);
        listed(ftp, "/docs/");
        assertEquals(Arrays.asList("inner.txt"), names(ftp));
        ftp.onBackPressed();
        listed(ftp, "/");

        // Link rows are labelled name -> target; tapping lnk lands in /docs/.
        tap(ftp, "lnk -> docs", false);
        listed(ftp, "/docs/");
        ftp.pressBack(null);
        listed(ftp, "/");

        Files.writeString(new File(home, "new.txt").toPath(), "new");
        // The refresh listener is private in SwipeRefreshLayout, so it is read by reflection and
        // called as a swipe would call it.
        java.lang.reflect.Field refresh = SwipeRefreshLayout.class.getDeclaredField("mListener");
        refresh.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) refresh.get(ftp.swipeRefresh)).onRefresh();
        // After the refresh the count rises from 4 to 5 with new.txt.
        idleUntil(() -> "/ (5)".equals(ftp.headerText.getText().toString()));
        assertTrue(names(ftp).contains("new.txt"));

        tap(ftp, "gone -> /missing", false);
        // Following the broken link shows the toast "Error " with its trailing space and leaves
        // the listing at / with five rows.
        idleUntil(() -> "Error ".equals(ShadowToast.getTextOfLatestToast()));
        listed(ftp, "/");
        assertEquals(5, rows(ftp.recyclerView).size());

        ftp.onBackPressed();
        // Pressing back at / finishes the activity.
        assertTrue(ftp.isFinishing());
    }

    @Test
    public void sortOrdersAndSearch() throws Exception {
        start(false);
        new File(home, "notes.txt").delete();
        new File(home, "docs/inner.txt").delete();
        new File(home, "docs").delete();
        long now = System.currentTimeMillis();
        // Each file gives a name, a size in bytes and an age in hours.
        String[][] files = {{"b.txt", "30", "3"}, {"a.log", "10", "1"}, {"c.dat", "20", "2"}};
        for (String[] file : files) {
            File f = new File(home, file[0]);
            Files.write(f.toPath(), new byte[Integer.parseInt(file[1])]);
            f.setLastModified(now - Long.parseLong(file[2]) * 3600000L);
        }
        FtpActivity ftp = host.open(main);
        // Expected order for each of the eight sort choices by dialog index: 0 name up, 1 name
        // down, 2 size up (10, 20, 30), 3 size down, 4 extension up (dat, log, txt), 5 extension
        // down, 6 oldest first (3, 2, 1 hours old), 7 newest first.
        String[][] orders = {{"a.log", "b.txt", "c.dat"}, {"c.dat", "b.txt", "a.log"}, {"a.log", "c.dat", "b.txt"},
                {"b.txt", "c.dat", "a.log"}, {"c.dat", "a.log", "b.txt"}, {"b.txt", "a.log", "c.dat"},
                {"b.txt", "c.dat", "a.log"}, {"a.log", "c.dat", "b.txt"}};
        for (int order = 0; order < 8; order++) {
            shadowOf(ftp).clickMenuItem(R.id.doc_sort);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            dialog.getListView().performItemClick(null, order, order);
            // Close the sort dialog through answer with no text.
            answer(null);
            listed(ftp, "/");
            assertEquals("order " + order, Arrays.asList(orders[order]), names(ftp));
        }

        Toolbar toolbar = ftp.findViewById(R.id.common_toolbar_ftp);
        ((SearchView) toolbar.getMenu().findItem(R.id.doc_search).getActionView()).setQuery("B.", true);
        idleUntil(() -> "/ (1)".equals(ftp.headerText.getText().toString()));
        assertEquals(Arrays.asList("b.txt"), names(ftp));
    }

    @Test
    public void newFolderRenameMoveAndDelete() throws Exception {
        start(false);
        Files.writeString(new File(home, "one.txt").toPath(), "1");
        Files.writeString(new File(home, "two.txt").toPath(), "2");
        FtpActivity ftp = host.open(main);
        ftp.sendCommand("c/");
        listed(ftp, "/");

        shadowOf(ftp).clickMenuItem(R.id.doc_new_dir);
        // The folder name is typed into the dialog and confirmed.
        answer("made");
        idleUntil(() -> names(ftp).contains("made"));
        assertTrue(new File(home, "made").isDirectory());

        // Passing true long-presses the row to start a selection; false is a plain tap, which adds
        // to a selection or opens the row.
        tap(ftp, "notes.txt", true);
        act(ftp, R.id.OptRename);
        answer("renamed.txt");
        idleUntil(() -> names(ftp).contains("renamed.txt"));
        assertTrue(new File(home, "renamed.txt").exists());
        assertFalse(new File(home, "notes.txt").exists());

        tap(ftp, "one.txt", true);
        tap(ftp, "two.txt", false);
        assertEquals("2", ftp.actionMode.getTitle());
        act(ftp, R.id.OptCut);
        // Cut only marks the files; they move when Paste is used in the folder opened next.
        assertTrue(ftp.cutPending);
        tap(ftp, "made", false);
        listed(ftp, "/made/");
        act(ftp, R.id.OptPaste);
        // Wait until both files are listed in /made/ after the move.
        idleUntil(() -> names(ftp).containsAll(Arrays.asList("one.txt", "two.txt")) && ftp.model.path.equals("/made/"));
        assertTrue(new File(home, "made/one.txt").exists() && new File(home, "made/two.txt").exists());
        assertFalse(new File(home, "one.txt").exists());
        listed(ftp, "/made/");
        ftp.onBackPressed();
        listed(ftp, "/");

        tap(ftp, "made", true);
        tap(ftp, "renamed.txt", false);
        act(ftp, R.id.OptDelete);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The confirmation counts the selected items.
        assertEquals("Delete 2 items ?", ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        answer(null);
        // Only docs is left, and the list is visible again once the deletion finishes.
        idleUntil(() -> names(ftp).equals(Arrays.asList("docs")) && ftp.recyclerView.getVisibility() == View.VISIBLE);
        assertFalse(new File(home, "made").exists());
        assertFalse(new File(home, "renamed.txt").exists());
    }

    @Test
    public void openRemoteFileThroughTheFileProvider() throws Exception {
        start(false);
        Files.writeString(new File(home, "hello.txt").toPath(), "hello there");
        Files.writeString(new File(home, "blob.zzz").toPath(), "?");
        FtpActivity ftp = host.open(main);
        ftp.sendCommand("c/");
        listed(ftp, "/");

        // A plain tap on a file downloads it into the cache file temp and starts ACTION_VIEW with
        // its MIME type and a FileProvider URI.
        tap(ftp, "hello.txt", false);
        Intent[] started = new Intent[1];
        // Other activities may be started first, so keep taking started intents until one is
        // ACTION_VIEW.
        idleUntil(() -> (started[0] = shadowOf(ftp).getNextStartedActivity()) != null
                && Intent.ACTION_VIEW.equals(started[0].getAction()));
        Intent view = started[0];
        assertEquals("text/plain", view.getType());
        assertEquals("com.soldaro.openftpc.fileProvider", view.getData().getAuthority());
        assertArrayEquals("hello there".getBytes(), Files.readAllBytes(new File(ftp.getCacheDir(), "temp").toPath()));

        tap(ftp, "blob.zzz", false);
        // A file with no matching viewer only gets a toast.
        idleUntil(() -> "No default app found to open blob.zzz".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void disconnectFromSessionHostActionAndDisconnectAll() throws Exception {
        start(false);
        FtpActivity ftp = host.open(main);
        assertEquals(1, host.openSessions());
        // The session's disconnect item finishes FtpActivity with result 0; once main gets that
        // result, the session closes and the row shows the do_disturb icon.
        shadowOf(ftp).clickMenuItem(R.id.host_disc);
        assertTrue(ftp.isFinishing());
        assertEquals(0, shadowOf(ftp).getResultCode());
        shadowOf(main).receiveResult(ftp.getIntent(), 0, null);
        idleUntil(() -> host.openSessions() == 0);
        rows(main.findViewById(R.id.recycleView));
        TextView row = (TextView) ((RecyclerView) main.findViewById(R.id.recycleView)).getChildAt(0);
        assertEquals(R.drawable.ic_baseline_do_disturb_24, shadowOf(row.getCompoundDrawables()[0]).getCreatedFromResId());

        host.open(main).finish();
        assertEquals(1, host.openSessions());
        ((RecyclerView) main.findViewById(R.id.recycleView)).getChildAt(0).performLongClick();
        // The host list's Disconnect action closes the session and sets column 10 to "f".
        main.actionModeCallback.onActionItemClicked(main.actionMode, main.actionMode.getMenu().findItem(R.id.OptDisconnect));
        idleUntil(() -> host.openSessions() == 0);
        assertEquals("f", main.serverList.rows.get(0).get(10));

        // Both routes, the menu item and the DISCONNECT intent that the foreground notification's
        // action also carries, must show the same confirmation.
        for (int way = 0; way < 2; way++) {
            host.open(main).finish();
            assertEquals(1, host.openSessions());
            if (way == 0) {
                shadowOf(main).clickMenuItem(R.id.h_disc_all);
            } else {
                main.onNewIntent(new Intent("android.intent.action.DISCONNECT"));
            }
            // This confirmation is a framework AlertDialog, not the appcompat one used earlier, so
            // it is fetched through ShadowAlertDialog.
            android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Disconnect all Sessions ?", shadowOf(dialog).getMessage().toString());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idleUntil(() -> host.openSessions() == 0);
        }
    }
}

/*
 * Robolectric tests of the host list in MainActivity: listing hosts stored in the "sii"
 * preferences, adding, editing and copying them through createActivity, the form's input checks,
 * the selection action mode and deletion. The form is built from the intent MainActivity started
 * for a result. Because the two activities are built separately, its result is handed back by hand
 * with receiveResult. One test runs a local FTP server to check that editing a connected host
 * closes its session.
 */
package com.soldaro.openftpc;

import static com.soldaro.openftpc.AndroidHost.idleUntil;
import static com.soldaro.openftpc.AndroidHost.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.Menu;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HostListTest {
    private final AndroidHost host = new AndroidHost();
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // Port used by the host helpers and in the host strings typed below.
        host.port = 2121;
        // Hosts are stored in this preference file, keyed by their name.
        prefs = host.app.getSharedPreferences("sii", Context.MODE_PRIVATE);
    }

    private RecyclerView list(MainActivity main) {
        return main.findViewById(R.id.recycleView);
    }

    /**
     * Visibility of the first seven action mode items by menu index, so the checks below depend on
     * the item order in that menu.
     */
    private boolean[] visible(Menu menu) {
        boolean[] shown = new boolean[7];
        for (int i = 0; i < 7; i++) {
            shown[i] = menu.getItem(i).isVisible();
        }
        return shown;
    }

    @Test
    public void listsSavedHostsWithAddressAndState() {
        host.saveHost("alpha", "FTP", "", "null");
        MainActivity main = host.launchMain();
        List<String> rows = rows(list(main));
        assertEquals(1, rows.size());
        // A row starts with the name, a line break, the ftp URL and padding.
        assertTrue(rows.get(0), rows.get(0).startsWith("alpha\nftp://127.0.0.1    "));
        TextView row = (TextView) list(main).getChildAt(0);
        // The do_disturb icon marks a host with no open session; SessionTest sees check_circle
        // once a session is open.
        assertEquals(R.drawable.ic_baseline_do_disturb_24,
                shadowOf(row.getCompoundDrawables()[0]).getCreatedFromResId());
        // With at least one saved host, no help screen is launched.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void noSavedHostOpensHelp() {
        MainActivity main = host.launchMain();
        Intent help = shadowOf(main).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        HelpActivity page = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
        // Home in the action bar is handled.
        assertTrue(shadowOf(page).clickMenuItem(android.R.id.home));
    }

    /**
     * Takes the intent MainActivity last started for a result, so call it straight after the click
     * that opens the form; the intent's extras, such as the option, reach the form. A null name
     * leaves the name field as loaded, which edit mode needs because the field is disabled there.
     */
    private createActivity form(MainActivity main, String name, String hostDetails, String password) {
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        createActivity form = Robolectric.buildActivity(createActivity.class, request).setup().get();
        if (name != null) {
            ((EditText) form.findViewById(R.id.server)).setText(name);
        }
        ((EditText) form.findViewById(R.id.host)).setText(hostDetails);
        ((EditText) form.findViewById(R.id.password)).setText(password);
        return form;
    }

    private void save(MainActivity main, createActivity form) {
        form.saveData(null);
        ShadowActivity shadow = shadowOf(form);
        assertTrue(form.isFinishing());
        // The form's intent is the one main started for a result, so receiveResult matches it to
        // that pending request.
        shadowOf(main).receiveResult(form.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
    }

    @Test
    public void addEditAndCopyHostReachTheList() {
        host.saveHost("alpha", "FTP", "", "null");
        MainActivity main = host.launchMain();

        shadowOf(main).clickMenuItem(R.id.h_new);
        // Leaving by Home saves nothing.
        assertTrue(shadowOf(form(main, null, "", "")).clickMenuItem(android.R.id.home));

        shadowOf(main).clickMenuItem(R.id.h_new);
        createActivity added = form(main, "beta", "bob@127.0.0.1:2121", "secret");
        save(main, added);
        // Result codes seen here are 10 for add, 11 for edit and 12 for copy.
        assertEquals(10, shadowOf(added).getResultCode());
        // The stored value is fields joined by "||": type, name, host, port, user, password, then
        // more.
        assertTrue(prefs.getString("beta", "").startsWith("FTP||beta||127.0.0.1||2121||bob||secret||"));
        assertTrue(rows(list(main)).get(1).startsWith("beta\n"));

        // The long-press selects row 0 (alpha), the click on row 1 adds beta, and the second click
        // on row 0 drops alpha, so Edit acts on beta alone.
        list(main).getChildAt(0).performLongClick();
        list(main).getChildAt(1).performClick();
        list(main).getChildAt(0).performClick();
        main.actionModeCallback.onActionItemClicked(main.actionMode, main.actionMode.getMenu().findItem(R.id.OptEdit));
        createActivity edited = form(main, null, "carol@127.0.0.1:2222", "other");
        assertEquals("beta", ((EditText) edited.findViewById(R.id.server)).getText().toString());
        // The name is the storage key and cannot be changed while editing.
        assertFalse(edited.findViewById(R.id.server).isEnabled());
        save(main, edited);
        assertEquals(11, shadowOf(edited).getResultCode());
        // Field 4 is the user, matching the stored order of type, name, host, port, user.
        assertEquals("carol", main.serverList.rows.get(1).get(4));
        assertEquals("alpha", main.serverList.getName(0));
        // The edit replaced beta in place rather than adding a row.
        assertEquals(2, main.serverList.rows.size());

        list(main).getChildAt(0).performLongClick();
        main.actionModeCallback.onActionItemClicked(main.actionMode, main.actionMode.getMenu().findItem(R.id.OptCopy));
        // peek leaves the request in place for form() to take.
        Intent request = shadowOf(main).peekNextStartedActivityForResult().intent;
        assertEquals("COPY_HOST", request.getStringExtra("option"));
        createActivity copied = form(main, "alpha_copy", "user@127.0.0.1:2121", "pass");
        save(main, copied);
        assertEquals(12, shadowOf(copied).getResultCode());
        assertEquals("alpha_copy", main.serverList.getName(2));
        // Column 12 holds the sum of the name's chars; for "alpha_copy" that is
        // 97×2+108+112+104+95+99+111+112+121 = 1056. The delete test uses this column as the job
        // id.
        assertEquals(Integer.toString('a' * 2 + 'l' + 'p' + 'h' + '_' + 'c' + 'o' + 'p' + 'y'),
                main.serverList.rows.get(2).get(12));
    }

    @Test
    public void editOfAConnectedHostClosesItsSessionAndKeepsTheEdit() throws Exception {
        // Local FTP server; the finally block stops it even when an assertion fails.
        host.startFtp(false);
        try {
            host.saveHost("alpha", "FTP", "", "null");
            MainActivity main = host.launchMain();
            // Finishing the FtpActivity leaves the session open, as the count of one shows.
            host.open(main).finish();
            assertEquals(1, host.openSessions());
            list(main).getChildAt(0).performLongClick();
            main.actionModeCallback.onActionItemClicked(main.actionMode, main.actionMode.getMenu().findItem(R.id.OptEdit));
            save(main, form(main, null, "carol@127.0.0.1:" + host.port, "other"));
            // The session closes asynchronously after the edit is saved.
            idleUntil(() -> host.openSessions() == 0);
            String stored = prefs.getString("alpha", "");
            assertTrue(stored, stored.startsWith("FTP||alpha||127.0.0.1||" + host.port + "||carol||other||"));
        } finally {
            host.server.stop();
        }
    }

    @Test
    public void formChecksShowTheirMessageAndSaveNothing() {
        host.saveHost("alpha", "FTP", "", "null");
        MainActivity main = host.launchMain();
        // Each case gives a name, host details, a password and the text the toast must contain.
        // Host details need the form user@host:port, so a missing @, host or port is rejected.
        String[][] cases = {
                {"", "u@h:21", "p", "!! Empty Name"},
                {"x", "nohost", "p", "Invalid Entry : username@hostname:port"},
                {"x", "u@", "p", "Invalid Entry : username@hostname:port"},
                {"x", "u@h", "p", "Invalid Entry : username@hostname:port"},
                {"x", "u@h:21", "", "!! Empty Password"},
                {"alpha", "u@h:21", "p", "alpha !! Already Exists"},
        };
        for (String[] c : cases) {
            shadowOf(main).clickMenuItem(R.id.h_new);
            createActivity form = form(main, c[0], c[1], c[2]);
            form.saveData(null);
            // The toast text is the assertion message, so a failure shows what was said.
            assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains(c[3]));
            // A failed check keeps the form open.
            assertFalse(form.isFinishing());
        }
        // Only alpha is stored after all six attempts.
        assertEquals(1, prefs.getAll().size());
        assertFalse(prefs.contains("x"));
    }

    @Test
    public void selectionShowsActionsByCountAndDeletes() {
        host.saveHost("alpha", "FTP", "", "null");
        host.saveHost("beta", "FTP", "", "null");
        host.saveHost("gamma", "FTP", "", "null");
        MainActivity main = host.launchMain();
        RecyclerView list = list(main);
        // The rows are read once, with the text discarded, before child views are touched by
        // index.
        rows(list);

        list.getChildAt(0).performLongClick();
        Menu menu = main.actionMode.getMenu();
        assertEquals("1", main.actionMode.getTitle());
        boolean[] one = visible(menu);
        // Item 6 stays hidden here; it only shows in send mode, below.
        assertTrue(one[0] && one[3] && one[4] && one[5] && !one[6]);

        list.getChildAt(1).performClick();
        // Run the posted work so the title and menu reflect the new selection.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("2", main.actionMode.getTitle());
        boolean[] two = visible(menu);
        assertTrue(two[1] && two[2] && !two[3] && !two[4] && !two[5]);

        list.getChildAt(1).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("1", main.actionMode.getTitle());

        // Select-all with one row selected selects all three; a second press clears the selection
        // and ends the action mode.
        main.actionModeCallback.onActionItemClicked(main.actionMode, menu.findItem(R.id.Optselectall));
        assertEquals("3", main.actionMode.getTitle());
        assertEquals(3, main.serverList.getSelectedPositions().length);
        main.actionModeCallback.onActionItemClicked(main.actionMode, menu.findItem(R.id.Optselectall));
        assertNull(main.actionMode);
        assertEquals(0, main.serverList.getSelectedPositions().length);

        // A shared stream puts MainActivity into send mode, which retitles the bar and leaves only
        // item 6 visible.
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://x/y"));
        main.handleIntent(share);
        assertEquals("Send to...", main.getSupportActionBar().getTitle());
        rows(list);
        list.getChildAt(2).performLongClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        boolean[] send = visible(main.actionMode.getMenu());
        assertTrue(!send[0] && !send[1] && !send[2] && !send[3] && !send[4] && !send[5] && send[6]);
        main.actionMode.finish();
        // Send mode is cleared directly so the delete below runs with the normal menu.
        main.sendMode = false;

        // One periodic job per host, with column 12 as the id, so the delete can be checked to
        // cancel only the deleted hosts' jobs.
        JobScheduler scheduler = host.app.getSystemService(JobScheduler.class);
        int[] ids = new int[3];
        for (int i = 0; i < 3; i++) {
            ids[i] = Integer.parseInt(main.serverList.rows.get(i).get(12));
            scheduler.schedule(new JobInfo.Builder(ids[i],
                    new ComponentName(host.app, MyJobService.class)).setPeriodic(3600000L).build());
        }
        rows(list);
        String kept = main.serverList.getName(1);
        // Select rows 0 and 2, leaving the middle host to be kept.
        list.getChildAt(0).performLongClick();
        list.getChildAt(2).performClick();
        main.actionModeCallback.onActionItemClicked(main.actionMode, main.actionMode.getMenu().findItem(R.id.OptDelete));
        assertEquals("[" + kept + "]", prefs.getAll().keySet().toString());
        assertEquals(kept, main.serverList.getName(0));
        assertEquals(1, main.adapter.getItemCount());
        assertNull(scheduler.getPendingJob(ids[0]));
        assertNotNull(scheduler.getPendingJob(ids[1]));
        assertNull(scheduler.getPendingJob(ids[2]));
    }
}

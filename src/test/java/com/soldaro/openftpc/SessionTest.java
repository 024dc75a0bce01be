package com.soldaro.openftpc;

import static com.soldaro.openftpc.AndroidHost.idleUntil;
import static com.soldaro.openftpc.AndroidHost.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    private final AndroidHost host = new AndroidHost();
    private File home;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        home = host.startFtp(false);
        Files.write(new File(home, "notes.txt").toPath(), new byte[2048]);
        new File(home, "docs").mkdir();
        Files.writeString(new File(home, "docs/inner.txt").toPath(), "inner");
        host.saveHost("local", "FTP", "");
        host.startService();
        main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        idleUntil(() -> main.adapter != null);
    }

    @After
    public void tearDown() {
        host.server.stop();
    }

    /** Taps the host and opens the session screen that the tap asks for. */
    private ActivityController<FtpActivity> open() {
        rows(main.findViewById(R.id.recycleView));
        ((RecyclerView) main.findViewById(R.id.recycleView)).getChildAt(0).performClick();
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        ActivityController<FtpActivity> controller = Robolectric.buildActivity(FtpActivity.class, request).setup();
        FtpActivity ftp = controller.get();
        idleUntil(() -> ftp.headerText.getText().toString().endsWith(")") && ftp.progressBar.getVisibility() != 0);
        return controller;
    }

    private String header(FtpActivity ftp) {
        return ftp.headerText.getText().toString();
    }

    @Test
    public void tapOnHostLogsInAndListsTheStartFolder() {
        FtpActivity ftp = open().get();
        assertEquals("/ (2)", header(ftp));
        assertEquals("local", ftp.getSupportActionBar().getTitle());
        List<String> rows = rows(ftp.recyclerView);
        assertEquals(2, rows.size());
        String notes = rows.get(rows.get(0).startsWith("notes.txt") ? 0 : 1);
        String docs = rows.get(rows.get(0).startsWith("notes.txt") ? 1 : 0);
        assertTrue(docs, docs.matches("docs\n.*  drwx.*   0\\.0 bytes"));
        assertTrue(notes, notes.matches("notes\\.txt\n\\w{3} \\d{2} \\d{4} \\d{2}:\\d{2}  -rw.*   2\\.00 KB"));
        assertEquals("t", main.serverList.rows.get(0).get(10));

        FtpActivity second = Robolectric.buildActivity(FtpActivity.class, ftp.getIntent()).setup().get();
        idleUntil(() -> second.model != null);
        assertSame(ftp.commandQueue, second.commandQueue);
        assertSame(ftp.model, second.model);
        assertEquals(1, host.openSessions());
    }
}

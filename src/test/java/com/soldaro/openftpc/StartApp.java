package com.soldaro.openftpc;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/**
 * Starts the app (not a test): an FTP server on 127.0.0.1 with one host saved for it, the stand-in
 * storage (stubs/) over a temporary folder, FgService delivered as Android would, then MainActivity
 * from the manifest's launcher intent; prints the host rows the screen shows. Run by the README's
 * start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        AndroidHost host = new AndroidHost();
        File home = host.startFtp(false);
        Files.writeString(new File(home, "readme.txt").toPath(), "hello");
        AndroidHost.storage(Files.createTempDirectory("storage").toFile());
        host.saveHost("local", "FTP", "", "null");
        MainActivity main = host.launchMain();
        System.out.println("FTP server on 127.0.0.1:" + host.port + "; " + main.getSupportActionBar().getTitle() + " shows:");
        for (String row : AndroidHost.rows((RecyclerView) main.findViewById(R.id.recycleView))) {
            System.out.println("  " + row.replace("\n", " | "));
        }
        host.server.stop();
    }
}

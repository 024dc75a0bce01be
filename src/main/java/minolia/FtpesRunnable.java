/*
 * A TLS variant of the FTP worker that changes only two steps of the base connection sequence. It
 * builds the client, implicit or explicit by the row's type, and after login it protects the data
 * channel.
 */
package minolia;

import android.content.Context;
import android.content.Intent;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPSClient;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.BlockingQueue;

/**
 * The FTP worker over TLS: explicit (AUTH TLS) for FTPES hosts, implicit for FTPS hosts.
 */
public final class FtpesRunnable extends MinoLiaTask {

    public FtpesRunnable(Context context, Intent intent, FileListModel model, BlockingQueue<String> queue,
                         BlockingQueue<String> statusQueue, List<String> row) {
        super(context, intent, model, queue, statusQueue, row);
    }

    @Override
    public FTPClient newClient() {
        // Field 0 equal to "FTPS" makes the client implicit, with TLS from the first byte. Any
        // other type gets an explicit client.
        return new FTPSClient(row.get(0).equals("FTPS"));
    }

    @Override
    public void secure() throws IOException {
        ((FTPSClient) ftp).execPBSZ(0);
        ((FTPSClient) ftp).execPROT("P");
    }
}

/*
 * Runs one transfer task on its own thread. It chooses ApkTransferWorker when the row's flags are
 * 0, otherwise FileTransferWorker. run marks the task 20 and requests the row's URL-encoded alias
 * from the client at the row's path. On HTTP 200 it hands the response streams to the worker and
 * runs it; otherwise it maps the status to a task error code. Afterwards it closes the response
 * and notifies the listener, which TransferManager uses to post the task's completion.
 */
package app.transfer;

import com.jalnevo.xshare.kp.TransferException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

import app.util.IoUtils;
import app.core.WifiService;
import r5.HttpClient;
import app.share3.HttpRequest;
import app.share3.HttpResponse;
import device.ConnectedDevice;
import app.share3.ErrorCodes;

public class TransferThread extends Thread {
    public final TransferWorker worker;
    public final TransferTask task;

    public TransferThread(TransferTask task) {
        if (task.row.getFlags() == 0) {
            worker = new ApkTransferWorker(task);
        } else {
            worker = new FileTransferWorker(task);
        }
        this.task = task;
    }

    public final HttpResponse sendRequest(HttpClient client, HttpRequest request) throws TransferException {
        HttpResponse response = null;
        try {
            response = client.execute(request);
        } catch (IOException e) {
            // An IOException from the client is turned into a TransferException through
            // throwTimeout.
            TransferException.throwTimeout();
        }
        return response;
    }

    /**
     * Reports 600 when the row's client is no longer connected, and 300 otherwise.
     */
    public final int resolveFailureCode() {
        int code = 300;
        ConnectedDevice target = WifiService.getInstance().getClient(task.row.getPath());
        if (target == null) {
            code = 600;
        }
        return code;
    }

    public final void copyResponse(HttpResponse response) throws TransferException {
        try {
            OutputStream ous = response.getOutputStream();
            InputStream ins = response.getInputStream();
            // The worker reads and writes the transfer through these streams during execute.
            worker.setStreams(ous, ins);
        } catch (IOException e) {
            TransferException.throwTimeout();
        }
    }

    public void cancelWorker() {
        worker.cancel();
    }

    @Override
    public void run() {
        task.listener.onTaskStarted(task);
        task.setStatus(20);
        task.execute();

        HttpResponse response = null;
        HttpRequest req = new HttpRequest();
        HttpClient client = HttpClient.create(task.row.getPath());

        try {
            req.path = URLEncoder.encode(task.row.getAlias(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always available
        }
        req.addHeader("Version", "1");

        try {
            response = sendRequest(client, req);
            // In this branch the worker sets the task's final status itself.
            if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                copyResponse(response);
                worker.execute();
            } else {
                int errCode = ErrorCodes.toErrorCode(response.getStatusCode());
                task.setStatus(errCode);
                task.execute();
            }
        } catch (TransferException re) {
            // Any TransferException, whether from the request, the stream setup or the worker,
            // ends here with a code from resolveFailureCode.
            int code = resolveFailureCode();
            task.setStatus(code);
            task.execute();
        } finally {
            IoUtils.closeQuietly(response);
        }

        // Reached after success, HTTP failure and TransferException alike, so the manager can
        // clear the worker and start the next task.
        task.listener.onTaskFinished(task);
    }

}

/*
 * Adapts the UploadListener callback to an UploadHandler by forwarding each completion to the
 * wrapped handler's handleResult.
 */
package app.measurement;

import java.util.List;
import java.util.Map;

public final class UploadListenerAdapter implements UploadListener {
    public final UploadHandler handler;

    public UploadListenerAdapter(UploadHandler handler) {
        this.handler = handler;
    }

    @Override
    public final void onComplete(String url, int statusCode, Throwable error, byte[] responsePayload, Map<String, List<String>> headers) {
        // All five arguments pass through unchanged and in the same order, with no null checks
        // here.
        handler.handleResult(url, statusCode, error, responsePayload, headers);
    }
}

package app.otp;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.alnolia.otp.android.mirae.multiid.EntryActivity;
import com.alnolia.otp.android.mirae.multiid.MessageDialog;
import com.google.firebase.encoders.EncodingException;

import reporting.ReportExecutors;
import reporting.ReportUploader;
import reporting.SessionReport;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * One class serves many callback interfaces. The constructor sets kind and target, and each method
 * casts target to the type its kind implies. A method called on an instance of another kind throws
 * ClassCastException.
 */
public final class RootWarningListener implements MessageDialog.DialogCallback, async.CompletionListener,
        guard.SyncGuard.CriticalSection, persistence.SqliteEventStore.ValueProducer,
        persistence.SqliteEventStore.QueryFunction, deferred.DeferredComponent.ReadyHandler,
        async.TaskContinuation, async.SuccessTaskContinuation {
    // selects which of the wrapped callbacks this instance performs
    public final int kind;
    /**
     * Its runtime type depends on kind; see the constructors.
     */
    public final Object target;

    @Override
    public final void onConfirm() {
        EntryActivity entryActivity = (EntryActivity) target;
        int i = EntryActivity.ZERO;
        entryActivity.finishAllActivities();
    }

    @Override
    public final void onReady(deferred.ComponentProvider provider) {
        crashreport.NativeComponentSlot slot = (crashreport.NativeComponentSlot) target;
        // Level 3 is Log.DEBUG, so this logs only when debug logging is enabled for the tag.
        if (Log.isLoggable("FirebaseCrashlytics", 3)) {
            Log.d("FirebaseCrashlytics", "Crashlytics native component now available.", null);
        }
        slot.component.set((crashreport.NativeComponent) provider.get());
    }

    @Override
    public final Object then(async.PendingTask task) {
        // Kind 11 handles a report send result. Any other kind treats target as a latch and counts
        // it down.
        switch (kind) {
            case 11:
                if (task.isSuccessful()) {
                    SessionReport report = (SessionReport) task.getResult();
                    crashreport.CrashLogger logger = crashreport.CrashLogger.instance;
                    logger.debug(androidx.appcompat.app.i_2.a("Crashlytics report successfully enqueued to DataTransport: ").append(
                            report.getSessionId()).toString());
                    File b = report.getReportFile();
                    // The report file is deleted only after a successful enqueue. A failed delete
                    // only logs a warning and still returns TRUE.
                    if (b.delete()) {
                        logger.debug(androidx.appcompat.app.i_2.a("Deleted report file: ").append(b.getPath()).toString());
                    } else {
                        logger.warn(androidx.appcompat.app.i_2.a("Crashlytics could not delete report file: ").append(
                                b.getPath()).toString());
                    }
                    return Boolean.TRUE;
                }
                // On failure the file is kept and FALSE is returned.
                Log.w("FirebaseCrashlytics", "Crashlytics report could not be enqueued to DataTransport",
                        task.getException());
                return Boolean.FALSE;
            default:
                ExecutorService executorService = ReportExecutors.executor;
                ((CountDownLatch) target).countDown();
                return null;
        }
    }

    @Override
    public final Object execute() {
        // Kinds 3, 4 and 5 clean up, reset metrics and load metrics. Every other kind reschedules
        // each active context.
        switch (kind) {
            case 3:
                return ((persistence.EventStore) target).cleanUp();
            case 4:
                ((scheduling.Uploader) target).metricsStore.resetMetrics();
                return null;
            case 5:
                return ((persistence.MetricsStore) target).loadMetrics();
            default:
                scheduling.WorkInitializer initializer = (scheduling.WorkInitializer) target;
                for (runtime.DestinationContext context : initializer.store.loadActiveContexts()) {
                    initializer.scheduler.schedule(context, 1);
                }
                return null;
        }
    }

    @Override
    public final void onComplete(async.PendingTask task) {
        // onToken is called exactly once: with the result on success, or with null for a failed or
        // throwing task.
        push.BackgroundExecutor.PushCallback pushCallback = (push.BackgroundExecutor.PushCallback) target;
        String token = null;
        try {
            // getResult is read only after isSuccessful. Its exceptions are swallowed, which
            // leaves the token null.
            if (task.isSuccessful()) {
                token = (String) task.getResult();
            }
        } catch (Exception e) {
            // a failed task leaves the token null
        } catch (Throwable th) {
            // An Error still delivers null before propagating, so the callback is always called.
            pushCallback.onToken(null);
            throw th;
        }
        pushCallback.onToken(token);
    }

    @Override
    public final async.PendingTask thenOnSuccess(Object obj) {
        com.google.firebase.remoteconfig.internal.a_2.a_3 fetchResponse = (com.google.firebase.remoteconfig.internal.a_2.a_3) target;
        int[] iArr = com.google.firebase.remoteconfig.internal.a_2.j;
        return com.google.android.gms.tasks.a_2.e(fetchResponse);
    }

    @Override
    public final Object apply(Object obj) {
        // Checked exceptions from either branch are rethrown unchecked, since apply declares none.
        try {
            switch (kind) {
                case 2: {
                    cct.TransportBackend backend = (cct.TransportBackend) target;
                    cct.TransportBackend.Request request = (cct.TransportBackend.Request) obj;
                    logging.TransportLog.debug("CctTransportBackend", "Making request to: %s", request.url);
                    HttpURLConnection httpURLConnection = (HttpURLConnection) request.url.openConnection();
                    // Connect timeout is fixed at 30000 ms (30 s); the read timeout comes from the
                    // backend.
                    httpURLConnection.setConnectTimeout(30000);
                    httpURLConnection.setReadTimeout(backend.readTimeout);
                    httpURLConnection.setDoOutput(true);
                    // Redirects are not followed. A 301, 302 or 307 is returned with its Location
                    // for the caller.
                    httpURLConnection.setInstanceFollowRedirects(false);
                    httpURLConnection.setRequestMethod("POST");
                    httpURLConnection.setRequestProperty("User-Agent",
                            String.format("datatransport/%s android/", new Object[]{"3.1.1"}));
                    // The body is gzip-compressed to match this header.
                    httpURLConnection.setRequestProperty("Content-Encoding", "gzip");
                    httpURLConnection.setRequestProperty("Content-Type", "application/json");
                    httpURLConnection.setRequestProperty("Accept-Encoding", "gzip");
                    String str = request.apiKey;
                    // The API key header is sent only when a key is present.
                    if (str != null) {
                        httpURLConnection.setRequestProperty("X-Goog-Api-Key", str);
                    }
                    // Both streams close at the end of this block, before the response code is
                    // read.
                    try (OutputStream outputStream = httpURLConnection.getOutputStream();
                         OutputStream gZIPOutputStream = new GZIPOutputStream(outputStream)) {
                        encoder.RequestEncoder dataEncoder = backend.dataEncoder;
                        cctmodel.LogBatch batch = request.body;
                        BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(gZIPOutputStream));
                        ((jsonencoder.JsonRequestEncoder) dataEncoder).encode(batch, bufferedWriter);
                    } catch (ConnectException | UnknownHostException e) {
                        logging.TransportLog.error("CctTransportBackend", "Couldn't open connection, returning with 500", e);
                        return new cct.TransportBackend.Result(500, null, 0);
                    } catch (EncodingException | IOException e2) {
                        logging.TransportLog.error("CctTransportBackend", "Couldn't encode request, returning with 400", e2);
                        return new cct.TransportBackend.Result(400, null, 0);
                    }
                    int responseCode = httpURLConnection.getResponseCode();
                    logging.TransportLog.info("CctTransportBackend", "Status Code: " + responseCode);
                    logging.TransportLog.info("CctTransportBackend",
                            "Content-Type: " + httpURLConnection.getHeaderField("Content-Type"));
                    logging.TransportLog.info("CctTransportBackend",
                            "Content-Encoding: " + httpURLConnection.getHeaderField("Content-Encoding"));
                    if (!(responseCode == 302 || responseCode == 301 || responseCode == 307)) {
                        // Any status other than 200 or a redirect returns with no wait time.
                        if (responseCode != 200) {
                            return new cct.TransportBackend.Result(responseCode, null, 0);
                        }
                        cct.TransportBackend.Result result;
                        try (InputStream inputStream = httpURLConnection.getInputStream();
                             InputStream gZIPInputStream = "gzip".equals(httpURLConnection.getHeaderField("Content-Encoding")) ? new GZIPInputStream(inputStream) : inputStream) {
                            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(gZIPInputStream));
                            cctmodel.LogResult logResult = (cctmodel.LogResult) cctmodel.LogResultParser.parse(bufferedReader);
                            // Only a 200 carries the server's next-request wait.
                            result = new cct.TransportBackend.Result(responseCode, null, logResult.nextRequestWaitMillis);
                        }
                        return result;
                    }
                    String headerField = httpURLConnection.getHeaderField("Location");
                    // A redirect without a Location header makes new URL throw, and the exception
                    // leaves apply unchecked.
                    return new cct.TransportBackend.Result(responseCode, new URL(headerField), 0);
                }
                default: {
                    Map map = (Map) target;
                    Cursor cursor = (Cursor) obj;
                    transport.PayloadEncoding encoding = persistence.SqliteEventStore.defaultEncoding;
                    // Groups rows by the long in column 0. Columns 1 and 2 become one metadata
                    // entry per row.
                    while (cursor.moveToNext()) {
                        long j = cursor.getLong(0);
                        // j is autoboxed to Long, so the map's keys must be Long for lookups to
                        // match.
                        Set set = (Set) map.get(j);
                        if (set == null) {
                            set = new HashSet();
                            map.put(j, set);
                        }
                        set.add(new persistence.SqliteEventStore.Metadata(cursor.getString(1), cursor.getString(2), null));
                    }
                    return null;
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Each constructor sets a distinct kind from 0 to 13 for its target type.
     */
    public RootWarningListener(EntryActivity entryActivity) {
        this.kind = 0;
        this.target = entryActivity;
    }

    public RootWarningListener(push.BackgroundExecutor.PushCallback pushCallback) {
        this.kind = 1;
        this.target = pushCallback;
    }

    public RootWarningListener(cct.TransportBackend backend) {
        this.kind = 2;
        this.target = backend;
    }

    public RootWarningListener(persistence.EventStore eventStore) {
        this.kind = 3;
        this.target = eventStore;
    }

    public RootWarningListener(scheduling.Uploader uploader) {
        this.kind = 4;
        this.target = uploader;
    }

    public RootWarningListener(persistence.MetricsStore metricsStore) {
        this.kind = 5;
        this.target = metricsStore;
    }

    public RootWarningListener(scheduling.WorkInitializer initializer) {
        this.kind = 6;
        this.target = initializer;
    }

    public RootWarningListener(persistence.StoreSchema schema) {
        this.kind = 7;
        this.target = schema;
    }

    public RootWarningListener(SQLiteDatabase sQLiteDatabase) {
        this.kind = 8;
        this.target = sQLiteDatabase;
    }

    public RootWarningListener(Map map) {
        this.kind = 9;
        this.target = map;
    }

    public RootWarningListener(crashreport.NativeComponentSlot slot) {
        this.kind = 10;
        this.target = slot;
    }

    public RootWarningListener(ReportUploader uploader) {
        this.kind = 11;
        this.target = uploader;
    }

    public RootWarningListener(CountDownLatch countDownLatch) {
        this.kind = 12;
        this.target = countDownLatch;
    }

    public RootWarningListener(com.google.firebase.remoteconfig.internal.a_2.a_3 fetchResponse) {
        this.kind = 13;
        this.target = fetchResponse;
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable propagates unchanged. The declared
        // RuntimeException return is never produced.
        throw (T) thrown;
    }
}

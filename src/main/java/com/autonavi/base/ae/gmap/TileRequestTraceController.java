/*
 * Traces tile network requests and tile results at a level of 0 (off), 1 (summary) or 2 (detail),
 * writing Android log lines under two tags and passing counts to a MapNetworkMetrics instance.
 * Every public hook returns early when its level is not reached. A shared volatile TraceSession
 * groups tile results between engine creation and destruction, and its id tags most log lines. For
 * onTerminal to report the tile callback fields, beginNativeTerminal must run first, then
 * onTileTerminal on that same thread, then onTerminal with the returned trace, and then
 * endNativeTerminal.
 */
package com.autonavi.base.ae.gmap;

import android.util.Log;

import com.amap.api.col._3sl.kd;

import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

final class TileRequestTraceController {
    static final String REQUEST_TAG = "MapNetworkRequestTrace";
    static final String TILE_TAG = "MapTileTrace";

    /**
     * Values for TraceSession.phase. A session in PHASE_DESTROYED is replaced by a fresh one on
     * the next onEngineCreated; any other phase is reset to active there instead.
     */
    private static final String PHASE_ACTIVE = "active";
    private static final String PHASE_DESTROYING = "destroying";
    private static final String PHASE_DESTROYED = "destroyed";

    /**
     * Per-session counters, updated lock-free from whatever thread reports a tile result; id is
     * the creation time in milliseconds.
     */
    public static final class TraceSession {
        final long id;
        final AtomicLong terminalCount = new AtomicLong();
        final AtomicLong successCount = new AtomicLong();
        final AtomicLong failureCount = new AtomicLong();
        final AtomicLong maxDurationMs = new AtomicLong();
        volatile String phase = PHASE_ACTIVE;
        /**
         * Read and written only while holding this session's monitor in logSessionDestroyed, so
         * each session logs its destroy line at most once.
         */
        boolean destroyedLogged;

        public TraceSession(long id) {
            this.id = id;
        }
    }

    /**
     * Per-dispatch record that onTileTerminal fills in when it runs on the same thread between
     * beginNativeTerminal and endNativeTerminal; onTerminal then reads it for its detail line.
     */
    public static final class TerminalDispatchTrace {
        final long handler;
        boolean tileCallbackObserved;
        boolean tileSuccess;
        boolean userCallbackSet;
        boolean userCallbackDispatched;

        public TerminalDispatchTrace(long handler) {
            this.handler = handler;
        }
    }

    private final MapNetworkMetrics metrics = new MapNetworkMetrics();
    /**
     * Holds the current thread's dispatch record, so only a tile callback on that thread can
     * attach its result to the request being finished.
     */
    private final ThreadLocal<TerminalDispatchTrace> terminalDispatchTrace =
            new ThreadLocal<TerminalDispatchTrace>();
    /**
     * Already normalized to 0, 1 or 2; isEnabled and isDetailEnabled compare against it without
     * locking, so a level change is seen by other threads at their next check.
     */
    private volatile int level = 0;
    /**
     * Null when tracing is off or before any session exists; writers are configure, ensureSession
     * and startSession.
     */
    private volatile TraceSession session;

    public TileRequestTraceController() {
    }

    /**
     * Synchronized so that level changes run one at a time. A repeated level is a no-op, so it
     * neither logs nor starts a session.
     */
    public synchronized void configure(int requestedLevel,
                                kd snapshotConfig,
                                int levelChangeSnapshots,
                                int activeEngines,
                                int outstandingRequests) {
        int normalized = normalizeLevel(requestedLevel);
        int previous = level;
        if (previous == normalized) {
            return;
        }
        // Turning off forces a final snapshot while metrics are still enabled, closes the session
        // with reason log_disabled, and only then disables metrics and drops the session.
        if (normalized == 0) {
            metrics.forceSnapshot(snapshotConfig, outstandingRequests);
            TraceSession finished = session;
            if (finished != null) {
                finished.phase = PHASE_DESTROYED;
                logSessionDestroyed(finished, "log_disabled", outstandingRequests);
            }
            Log.i(REQUEST_TAG, "TILE_TRACE_CONFIG level=" + levelName(normalized) + " source=api");
            // Written after the config log line, so hooks running concurrently still see the old
            // level until this point.
            level = normalized;
            metrics.setEnabled(false, snapshotConfig, levelChangeSnapshots);
            session = null;
            return;
        }
        level = normalized;
        metrics.setEnabled(true, snapshotConfig, levelChangeSnapshots);
        Log.i(REQUEST_TAG, "TILE_TRACE_CONFIG level=" + levelName(normalized) + " source=api");
        // A session starts only on the step up from off, and only if engines already exist. Moving
        // between 1 and 2 keeps the current session; with no engines, onEngineCreated starts one
        // later.
        if (previous == 0 && activeEngines > 0) {
            startSession(0L, "log_enabled");
        }
    }

    /**
     * The forced snapshot is skipped while off, so turning tracing off leaves nothing more to
     * record.
     */
    public void forceMetricsSnapshot(kd snapshotConfig, int outstandingRequests) {
        if (isEnabled()) {
            metrics.forceSnapshot(snapshotConfig, outstandingRequests);
        }
    }

    public boolean isEnabled() {
        return level >= 1;
    }

    public boolean isDetailEnabled() {
        return level >= 2;
    }

    /**
     * The internal tile callback is needed at summary level as well, because onTileTerminal counts
     * successes and failures even when it writes no line.
     */
    public boolean requiresInternalTileCallback() {
        return isEnabled();
    }

    /**
     * ensureSession creates a session if none exists, so even an unseen session gets a destroy
     * summary; logSessionDestroyed writes it at most once.
     */
    public void onManagerDestroyed(int remainingRequests) {
        if (!isEnabled()) {
            return;
        }
        TraceSession current = ensureSession();
        current.phase = PHASE_DESTROYED;
        logSessionDestroyed(current, "manager_destroyed", remainingRequests);
    }

    public void onEngineDestroying(long engineHandler, int activeEngines, int outstandingRequests) {
        if (!isEnabled()) {
            return;
        }
        // The phase changes only; counters carry on until the engine is destroyed and the last
        // engine count is known.
        TraceSession current = ensureSession();
        current.phase = PHASE_DESTROYING;
        Log.i(REQUEST_TAG,
                "TILE_ENGINE_DESTROY_BEGIN session=" + current.id
                        + " engineId=" + engineHandler
                        + " engineCount=" + activeEngines
                        + " outstanding=" + outstandingRequests);
    }

    public void onEngineDestroyed(long engineHandler,
                           int activeEngines,
                           int engineDestroyingCount,
                           int outstandingRequests) {
        if (!isEnabled()) {
            return;
        }
        TraceSession current = ensureSession();
        // When the last engine goes, the session is closed and summarized. Otherwise the phase
        // stays destroying while other engines are still being torn down (engineDestroyingCount >
        // 0), and becomes active again when none are.
        if (activeEngines == 0) {
            current.phase = PHASE_DESTROYED;
            logSessionDestroyed(current, "last_engine_destroyed", outstandingRequests);
            return;
        }
        current.phase = engineDestroyingCount > 0 ? PHASE_DESTROYING : PHASE_ACTIVE;
        if (isDetailEnabled()) {
            Log.i(REQUEST_TAG,
                    "TILE_ENGINE_DESTROY_END session=" + current.id
                            + " engineId=" + engineHandler
                            + " engineCount=" + activeEngines
                            + " destroyingCount=" + engineDestroyingCount
                            + " outstanding=" + outstandingRequests);
        }
    }

    public void onEngineCreated(long engineHandler, int activeEngines, int outstandingRequests) {
        if (!isEnabled()) {
            return;
        }
        TraceSession current = session;
        // A session closed by the last engine or by the manager is replaced rather than reopened,
        // so its counters are never mixed with those of the next engine's tiles.
        if (current == null || PHASE_DESTROYED.equals(current.phase)) {
            current = startSession(engineHandler, "engine_created");
        } else {
            current.phase = PHASE_ACTIVE;
        }
        if (isDetailEnabled()) {
            Log.i(REQUEST_TAG,
                    "TILE_ENGINE_CREATED session=" + current.id
                            + " engineId=" + engineHandler
                            + " engineCount=" + activeEngines
                            + " outstanding=" + outstandingRequests);
        }
    }

    /**
     * Logged only at detail level; sessionId reports 0 when no session exists yet.
     */
    public void onAccepted(NetworkRequestLifecycle.RequestContext context, int outstandingRequests) {
        if (!isDetailEnabled()) {
            return;
        }
        Log.i(REQUEST_TAG,
                "REQUEST_ACCEPTED session=" + sessionId()
                        + " handler=" + context.handler
                        + " queueStartTime=" + context.queueStartTime
                        + " outstanding=" + outstandingRequests);
    }

    public void onSubmitted() {
        if (!isEnabled()) {
            return;
        }
        metrics.onSubmitted();
    }

    /**
     * The endpoint and tile id are worked out only at detail level and stored on the context, so
     * onTerminal can print them later for the same handler.
     */
    public void onParsed(NetworkRequestLifecycle.RequestContext context,
                  String url,
                  Map<String, String> parameters,
                  int parsedRequestType) {
        if (!isDetailEnabled()) {
            return;
        }
        String endpoint = sanitizeEndpoint(url);
        String tile = TileRequestIdentifier.create(url, parameters);
        context.setTraceInfo(endpoint, tile);
        Log.i(REQUEST_TAG,
                "REQUEST_PARSED session=" + sessionId()
                        + " handler=" + context.handler
                        + " endpoint=" + endpoint
                        + " tile=" + tile
                        + " queryKeys=" + (parameters == null ? "[]" : parameters.keySet())
                        + " requestType=" + parsedRequestType);
    }

    public void onCallbackRegistration(boolean userCallbackSet, boolean deferred) {
        if (!isEnabled()) {
            return;
        }
        Log.i(REQUEST_TAG,
                "TILE_CALLBACK_REGISTERED session=" + sessionId()
                        + " userCallbackSet=" + userCallbackSet
                        + " traceCallbackSet=" + requiresInternalTileCallback()
                        + " deferred=" + deferred);
    }

    /**
     * A warning at summary level as well, because a receive with no running request matches no
     * tracked request.
     */
    public void onReceiveIgnored(long handler, int outstandingRequests) {
        if (!isEnabled()) {
            return;
        }
        Log.w(REQUEST_TAG,
                "RECEIVE_IGNORED session=" + sessionId()
                        + " handler=" + handler
                        + " reason=no_running_request"
                        + " outstanding=" + outstandingRequests);
    }

    /**
     * Metrics count every rejection at summary level; the line with the reason and native
     * ownership appears only at detail level.
     */
    public void onRejected(long handler,
                    String reason,
                    boolean nativeTerminalContractExpected,
                    kd snapshotConfig,
                    int outstandingRequests) {
        if (!isEnabled()) {
            return;
        }
        metrics.onRejected(snapshotConfig, outstandingRequests);
        if (isDetailEnabled()) {
            Log.i(REQUEST_TAG,
                    "REQUEST_REJECTED session=" + sessionId()
                            + " handler=" + handler
                            + " reason=" + reason
                            + " nativeOwnsHandler=" + nativeTerminalContractExpected
                            + " outstanding=" + outstandingRequests);
        }
    }

    public void onPoolRejected(long handler, kd snapshotConfig, int outstandingRequests) {
        if (!isEnabled()) {
            return;
        }
        metrics.onPoolRejected(snapshotConfig, outstandingRequests);
        if (isDetailEnabled()) {
            Log.i(REQUEST_TAG,
                    "REQUEST_POOL_REJECTED session=" + sessionId()
                            + " handler=" + handler
                            + " outstanding=" + outstandingRequests);
        }
    }

    /**
     * The queue age is clamped at 0, so a clock step backwards after the request was queued cannot
     * print a negative age.
     */
    public void onEvicted(long handler, long queueStartTime) {
        if (!isEnabled()) {
            return;
        }
        metrics.onEvicted(queueStartTime);
        if (isDetailEnabled()) {
            Log.i(REQUEST_TAG,
                    "REQUEST_EVICTED session=" + sessionId()
                            + " handler=" + handler
                            + " queueAgeMs="
                            + nonNegative(System.currentTimeMillis() - queueStartTime));
        }
    }

    /**
     * Returns null below detail level. The caller passes the result to onTerminal and
     * endNativeTerminal, and both accept null.
     */
    public TerminalDispatchTrace beginNativeTerminal(long handler) {
        if (!isDetailEnabled()) {
            return null;
        }
        TerminalDispatchTrace trace = new TerminalDispatchTrace(handler);
        terminalDispatchTrace.set(trace);
        return trace;
    }

    /**
     * The thread-local is cleared only for a non-null trace, so a null from beginNativeTerminal
     * leaves the thread's current value untouched.
     */
    public void endNativeTerminal(TerminalDispatchTrace trace) {
        if (trace == null) {
            return;
        }
        terminalDispatchTrace.remove();
    }

    public void onTerminalIgnored(long handler, String source, int outstandingRequests) {
        if (!isEnabled()) {
            return;
        }
        Log.w(REQUEST_TAG,
                "TERMINAL_IGNORED session=" + sessionId()
                        + " handler=" + handler
                        + " source=" + source
                        + " outstanding=" + outstandingRequests);
    }

    public void onTerminalException(long handler, String source, Throwable throwable) {
        if (!isEnabled()) {
            return;
        }
        Log.e(REQUEST_TAG,
                "TERMINAL_EXCEPTION session=" + sessionId()
                        + " handler=" + handler
                        + " source=" + source
                        + " exception=" + throwable.getClass().getSimpleName());
    }

    public void onTerminal(NetworkRequestLifecycle.RequestContext context,
                    boolean nativeSuccess,
                    String nativeChannel,
                    int nativeErrorCode,
                    String terminalSource,
                    boolean nativeTerminalDispatched,
                    long requestTime,
                    long netStartTime,
                    long endTime,
                    kd snapshotConfig,
                    int outstandingRequests,
                    TerminalDispatchTrace trace) {
        if (!isEnabled()) {
            return;
        }
        // Metrics always see the terminal at summary level; the timing breakdown and line below
        // are computed only at detail level.
        metrics.onTerminal(nativeSuccess,
                terminalSource,
                nativeTerminalDispatched,
                requestTime,
                netStartTime,
                endTime,
                snapshotConfig,
                outstandingRequests);
        if (!isDetailEnabled()) {
            return;
        }
        // An endTime of 0 or less means none was recorded, so the current time stands in for
        // completion.
        long completedAt = endTime > 0L ? endTime : System.currentTimeMillis();
        // With requestTime 1000, netStartTime 1200 and endTime 1500, queueMs is 200, networkMs is
        // 300 and totalMs is 500. If netStartTime is 0 the request never reached the network, so
        // queueMs and networkMs are both -1.
        long queueMs = netStartTime > 0L ? nonNegative(netStartTime - requestTime) : -1L;
        long networkMs = netStartTime > 0L ? nonNegative(completedAt - netStartTime) : -1L;
        long totalMs = nonNegative(completedAt - requestTime);
        Log.i(REQUEST_TAG,
                "REQUEST_TERMINAL session=" + sessionId()
                        + " handler=" + context.handler
                        + " endpoint=" + context.getTraceEndpoint()
                        + " tile=" + context.getTraceTileIdentifier()
                        + " networkSuccess=" + nativeSuccess
                        + " dispatch=" + nativeChannel
                        + " source=" + terminalSource
                        + " errorCode=" + nativeErrorCode
                        + " queueMs=" + queueMs
                        + " networkMs=" + networkMs
                        + " totalMs=" + totalMs
                        + " nativeTerminalDispatched=" + nativeTerminalDispatched
                        + " tileCallbackObserved=" + (trace != null && trace.tileCallbackObserved)
                        + " tileSuccess=" + (trace == null || !trace.tileCallbackObserved
                        ? "not_observed" : Boolean.toString(trace.tileSuccess))
                        + " userCallbackSet=" + (trace != null && trace.userCallbackSet)
                        + " userCallbackDispatched=" + (trace != null && trace.userCallbackDispatched)
                        + " outstanding=" + outstandingRequests);
    }

    public void onDrainIncomplete(String destination,
                           String state,
                           long elapsedMs,
                           int outstandingRequests,
                           String diagnostics) {
        if (!isEnabled()) {
            return;
        }
        Log.w(REQUEST_TAG,
                "TERMINAL_DRAIN_INCOMPLETE session=" + sessionId()
                        + " source=" + destination
                        + " reason=" + state
                        + " timeoutMs=" + elapsedMs
                        + " outstanding=" + outstandingRequests
                        + " requests=" + diagnostics);
    }

    public void onTileTerminal(boolean success,
                        long durationMs,
                        String tileIdentifier,
                        boolean userCallbackSet,
                        boolean userCallbackDispatched) {
        if (!isEnabled()) {
            return;
        }
        // Counting happens at summary level so that the destroy summary has totals even when no
        // tile lines are written.
        TraceSession current = ensureSession();
        long terminalIndex = current.terminalCount.incrementAndGet();
        // Only one of the two counters is incremented and the other is just read, so the pair
        // logged together is a best-effort snapshot under concurrent updates.
        long successCount = success ? current.successCount.incrementAndGet()
                : current.successCount.get();
        long failureCount = success ? current.failureCount.get()
                : current.failureCount.incrementAndGet();
        updateMax(current.maxDurationMs, durationMs);
        // The handler stays 0 when this callback does not run inside a native terminal dispatch on
        // this thread.
        TerminalDispatchTrace dispatch = terminalDispatchTrace.get();
        long handler = 0L;
        if (dispatch != null) {
            handler = dispatch.handler;
            dispatch.tileCallbackObserved = true;
            dispatch.tileSuccess = success;
            dispatch.userCallbackSet = userCallbackSet;
            dispatch.userCallbackDispatched = userCallbackDispatched;
        }
        if (isDetailEnabled()) {
            Log.i(TILE_TAG,
                    "TILE_TERMINAL session=" + current.id
                            + " sequence=" + terminalIndex
                            + " handler=" + handler
                            + " phase=" + current.phase
                            + " tileSuccess=" + success
                            + " durationMs=" + durationMs
                            + " tile=" + tileIdentifier
                            + " userCallbackSet=" + userCallbackSet
                            + " userCallbackDispatched=" + userCallbackDispatched
                            + " tileSuccessCount=" + successCount
                            + " tileFailureCount=" + failureCount);
        }
    }

    /**
     * Double-checked creation against the volatile field: the fast path needs no lock, and the
     * synchronized recheck stops two threads from each installing a session. No start line is
     * logged for a session created here.
     */
    private TraceSession ensureSession() {
        TraceSession current = session;
        if (current != null) {
            return current;
        }
        synchronized (this) {
            current = session;
            if (current == null) {
                current = new TraceSession(System.currentTimeMillis());
                session = current;
            }
            return current;
        }
    }

    /**
     * Replaces any current session without a lock or check; only configure and onEngineCreated
     * call this, and both decide beforehand that a new session is due.
     */
    private TraceSession startSession(long engineHandler, String source) {
        TraceSession current = new TraceSession(System.currentTimeMillis());
        session = current;
        Log.i(TILE_TAG,
                "TILE_SESSION_START session=" + current.id
                        + " level=" + levelName(level)
                        + " source=" + source
                        + " engineId=" + engineHandler);
        return current;
    }

    /**
     * The flag is set under the session's monitor, but the log line is written outside it, so a
     * second caller returns at once instead of waiting.
     */
    private void logSessionDestroyed(TraceSession current, String source, int outstandingRequests) {
        synchronized (current) {
            if (current.destroyedLogged) {
                return;
            }
            current.destroyedLogged = true;
        }
        Log.i(TILE_TAG,
                "TILE_SESSION_DESTROYED session=" + current.id
                        + " source=" + source
                        + " terminalCount=" + current.terminalCount.get()
                        + " tileSuccessCount=" + current.successCount.get()
                        + " tileFailureCount=" + current.failureCount.get()
                        + " maxDurationMs=" + current.maxDurationMs.get()
                        + " outstanding=" + outstandingRequests);
    }

    /**
     * Returns 0 when there is no session, so lines written before any session exists carry
     * session=0.
     */
    private long sessionId() {
        TraceSession current = session;
        return current == null ? 0L : current.id;
    }

    /**
     * Any value outside 0 to 2 means off; for example, 3 and -1 both become 0.
     */
    private static int normalizeLevel(int requestedLevel) {
        if (requestedLevel < 0 || requestedLevel > 2) {
            return 0;
        }
        return requestedLevel;
    }

    private static String levelName(int value) {
        if (value >= 2) {
            return "detail";
        }
        if (value >= 1) {
            return "summary";
        }
        return "off";
    }

    private static long nonNegative(long value) {
        return Math.max(0L, value);
    }

    // Drops the query string and the scheme/host part, leaving only the path.
    private static String sanitizeEndpoint(String url) {
        // A null or empty URL prints as the word empty, so the log field is never blank.
        if (url == null || url.length() == 0) {
            return "empty";
        }
        String endpoint = url;
        int queryIndex = endpoint.indexOf('?');
        if (queryIndex >= 0) {
            endpoint = endpoint.substring(0, queryIndex);
        }
        // A URL without a scheme is returned as it is after the query is cut off. With a scheme
        // but no slash after the host, the result is a single slash.
        int schemeIndex = endpoint.indexOf("://");
        if (schemeIndex >= 0) {
            int pathIndex = endpoint.indexOf('/', schemeIndex + 3);
            return pathIndex < 0 ? "/" : endpoint.substring(pathIndex);
        }
        return endpoint;
    }

    /**
     * Compare-and-set loop: if value does not exceed the stored maximum it returns at once.
     * Otherwise it retries whenever another thread changed the maximum in between. For example,
     * with a maximum of 100, a value of 80 leaves it unchanged and 150 replaces it.
     */
    private static void updateMax(AtomicLong target, long value) {
        long current;
        do {
            current = target.get();
            if (value <= current) {
                return;
            }
        } while (!target.compareAndSet(current, value));
    }
}

/*
 * A single holder class whose fixed integer type tag decides what object sits in data and which of
 * its many interface methods apply. Each method casts data to the kind it expects, so calling a
 * method on a holder built for another kind fails with ClassCastException. The QR geometry methods
 * chain over one BitGrid: findAlignmentPattern scans rows through a PatternFinder, and
 * calculateDistance calls computeSymmetricDistance, which calls computeLineDistance twice. The
 * session methods share one SessionHandler's host state: onSessionTick and checkForeground set
 * startPending and may call startSession, which clears it. The cache methods lock the holder, and
 * putIfUnchanged calls logCacheCount.
 */
package app.util

import accessibility.NodeInfo
import accessibility.ProviderBridge
import accessibility.ProviderBridgeApi26
import accessibility.ViewAction
import barcode.ChecksumError
import barcode.NotFoundError
import bits.BitGrid
import checks.Checks
import codec.FieldCodec
import collections.TypedStore
import config.ConfigSource
import emoji.MetadataLoader
import emoji.NamedThreadFactory
import fields.FieldSpec
import images.ImageRef
import inject.ValueSource
import keys.Key
import keys.NamedKey
import logging.LogPrinter
import logging.Logs
import measurement.EventCallback
import measurement.EventRecorder
import measurement.MeasurementHost
import measurement.NetworkCallback
import measurement.ResponseHandler
import measurement.SessionHandler
import measurement.StatusCodes
import measurement.StatusValue
import memory.Releaser
import pool.ObjectPool
import qrdetect.AlignmentMark
import qrdetect.PatternFinder
import qrdetect.ScanPoint
import reedsolomon.CodecException
import reedsolomon.FieldTables
import refs.SharedRef
import sources.InstanceSource
import tasks.LoaderRunnable
import textviews.TextViewHelper
import viewsupport.ViewState

import android.app.ActivityManager
import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.text.TextUtils
import android.view.View
import android.widget.TextView

import com.google.android.gms.internal.measurement.J1
import com.google.android.material.behavior.SwipeDismissBehavior

import java.util.Collections
import java.util.IdentityHashMap
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Holds one of several payload kinds; [type] selects how [data] is used.
 */
class MultiTypeHolder : Releaser, NetworkCallback, EventCallback, ViewAction, ValueSource, ObjectPool, MetadataLoader {
    /**
     * Set once by a constructor; every type-dependent method (get, toString) branches on it.
     */
    val type: Int
    /**
     * Stays null when built through the (type, bool) constructor until something assigns it.
     */
    var data: Any? = null

    constructor(data: Any?, type: Int) {
        this.type = type
        this.data = data
    }

    constructor(type: Int, bool: Boolean) {
        this.type = type
    }

    constructor(type: Int) {
        this.type = type

        // Picks a default payload per tag, e.g. 22 gives a counter starting at 0; any tag not
        // listed gets TypedStore(1).
        when (type) {
            17 -> {
                // API 26 and later get the ProviderBridgeApi26 variant; older releases fall back
                // to ProviderBridge.
                data =  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    ProviderBridgeApi26(this)
                } else {
                    ProviderBridge(this)
                }
            }
            // correctErrors expects a FieldCodec in data, so only holders built with tag 14 or
            // from a FieldSpec can run it.
            14 -> data = FieldCodec(FieldTables.DEFAULT, 6)
            // An identity set, so two bitmaps that compare equal are still tracked as separate
            // entries by get(index) and release.
            6 -> data = Collections.newSetFromMap(IdentityHashMap<Any, Boolean>())
            22 -> data = AtomicInteger(0)
            else -> data =  TypedStore(1)
        }
    }


    constructor(ctx: Context) {
        this.type = 26
        // Keeps the application context rather than the caller's context.
        this.data = ctx.applicationContext
    }

    constructor(flag: Boolean) {
        this.type = 24
        this.data = AtomicBoolean(flag)
    }

    constructor(ffrWrapper: ConfigSource) {
        this.type = 5
        Checks.notNull(ffrWrapper)
        this.data = ffrWrapper
    }

    constructor(view: TextView) {
        this.type = 29
        this.data = TextViewHelper(view)
    }

    constructor(func: FieldSpec) {
        this.type = 1
        this.data = FieldCodec(func, 0)
    }

    companion object {
        @JvmStatic
        fun ofString(str: String?): MultiTypeHolder {
            // The isEmpty check short-circuits, so null never reaches the !! operator; "" or "ab"
            // map to UNINITIALIZED, and only a one-character string is looked up by its character.
            val status: StatusValue = if (TextUtils.isEmpty(str) || str!!.length > 1) {
                StatusValue.UNINITIALIZED
            } else {
                StatusCodes.fromCode(str[0])
            }
            return MultiTypeHolder(status, 8)
        }
    }


    /**
     * Passes every argument unchanged to the ResponseHandler held in data.
     */
    override fun logEvent(name: String?, code: Int, error: Throwable?, body: ByteArray?, map: Map<String?, List<String?>?>?) {
        val handler: ResponseHandler = data as ResponseHandler
        handler.handleResponse(name, code, error, body, map)
    }



    /**
     * Layout direction 1 is right-to-left. Swipe direction 0 in RTL, or 1 in LTR, moves the view
     * left by its width, and every other case moves it right. For example, an LTR view 200 pixels
     * wide with direction 1 shifts by -200 and is then made fully transparent.
     */
    override fun slideOutView(view: View): Boolean {
        val behavior: SwipeDismissBehavior<*> = data as SwipeDismissBehavior<*>
        if (behavior.canSwipeDismissView(view)) {
            val registry = ViewState.registry
            val isRtl = view.layoutDirection == 1
            val swipeDirection = behavior.swipeDirection
            val isEndToStart = swipeDirection == 0 && isRtl
            val isStartToEnd = swipeDirection == 1 && !isRtl

            view.offsetLeftAndRight(if (isEndToStart || isStartToEnd) -view.width else view.width)
            view.setAlpha(0.0f)

            return true
        } else {
            return false
        }
    }

    override fun initEmojiCompat(metadataRepo: J1) {
        val threadFactory = NamedThreadFactory("EmojiCompatInitializer")
        // With no core threads, at most one worker and a 15-second keep-alive, the loader runs on
        // one thread that exits after 15 idle seconds.
        val threadPoolExecutor = ThreadPoolExecutor(0, 1, 15L, TimeUnit.SECONDS, LinkedBlockingDeque(), threadFactory)

        threadPoolExecutor.allowCoreThreadTimeOut(true)
        threadPoolExecutor.execute(LoaderRunnable(this, metadataRepo, threadPoolExecutor, 3))
    }


    /**
     * Measures outward from each point toward the other and averages the two results. For example,
     * 70 and 84 give 154 / 14 = 11. If one direction is NaN, the other alone is divided by 7; if
     * both are NaN, the result is NaN.
     */
    fun calculateDistance(pointA: ScanPoint, pointB: ScanPoint): Float {
        // Coordinates are truncated to whole pixels before line walking.
        val aX = pointA.x.toInt()
        val aY = pointA.y.toInt()
        val bX = pointB.x.toInt()
        val bY = pointB.y.toInt()

        val distAB = computeSymmetricDistance(aX, aY, bX, bY)
        val distBA = computeSymmetricDistance(bX, bY, aX, aY)

        if (java.lang.Float.isNaN(distAB)) {
            return distBA / 7.0f
        }

        if (java.lang.Float.isNaN(distBA)) {
            return distAB / 7.0f
        }

        return (distAB + distBA) / 14.0f
    }

    @Throws(ChecksumError::class)
    fun correctErrors(receivedBytes: ByteArray, start: Int, dataBytes: Int, ecBytes: Int, interleaved: Int) {
        // With interleaved 0 every codeword is used. With 1 or 2, only even or odd positions are
        // used, and both the array and the EC count are halved. For example, 8 data + 4 EC with
        // interleaved 2 takes indices 1, 3, …, 11 into 6 ints and decodes with 2 EC symbols.
        val totalCodewords = dataBytes + ecBytes
        val interleaving = if (interleaved == 0) 1 else 2
        val receivedInts = IntArray(totalCodewords / interleaving)

        for (i in 0 until totalCodewords) {
            if ((interleaved == 0) || (i % 2 == interleaved - 1)) {
                // Masking with 0xFF turns signed bytes into the range 0..255 that the codec works
                // on.
                receivedInts[i / interleaving] = receivedBytes[start + i].toInt() and 0xFF
            }
        }
        try {
            val codecdecoder = data as FieldCodec
            codecdecoder.decode(receivedInts, ecBytes / interleaving)
        } catch (e: CodecException) {
            // Any codec failure is reported as ChecksumError, so callers need to handle only that
            // type.
            throw ChecksumError.instance()
        }
        // Only the data codewords are written back in place; corrected EC symbols are discarded.
        for (i in 0 until dataBytes) {
            if ((interleaved == 0) || (i % 2 == interleaved - 1)) {
                receivedBytes[start + i] = receivedInts[i / interleaving].toByte()
            }
        }
    }

    override fun get(index: Int): Any? {
        // RGB_565 uses 2 bytes per pixel, so a 1 × ceil(index / 2) bitmap holds index bytes
        // rounded up to even; 5 gives height 3, or 6 bytes. Android rejects a zero height, so
        // index 0 throws.
        val result = Bitmap.createBitmap(1, Math.ceil(index / 2.0).toInt(), Bitmap.Config.RGB_565)
        val temps = data as MutableSet<Any?>
        temps.add(result)
        return result
    }

    /**
     * Untracks the bitmap before recycling it, so the set never holds a recycled bitmap that came
     * from get(index).
     */
    override fun release(obj: Any?) {
        val bitmap = obj as Bitmap
        val temps = data as MutableSet<Any?>
        temps.remove(bitmap)
        bitmap.recycle()
    }

    fun getSpec(index: Int): NodeInfo? {
        return null
    }

    fun findSpec(boundsHotspotY: Int): NodeInfo? {
        return null
    }


    @Throws(NotFoundError::class)
    fun findAlignmentPattern(overallEstModuleSize: Float, estAlignmentX: Int, estAlignmentY: Int, allowanceFactor: Float): AlignmentMark {

        // The search window is the estimate ± allowanceFactor module sizes, clamped to the grid.
        // For example, module 4, factor 4 and x 10 give allowance 16 and columns 0..26. A window
        // narrower than three modules fails at once.
        val allowance = (allowanceFactor * overallEstModuleSize).toInt()
        val alignmentAreaLeftX = max(0, estAlignmentX - allowance)
        val alignmentAreaRightX = min((data as BitGrid).width - 1, estAlignmentX + allowance)

        if ((alignmentAreaRightX - alignmentAreaLeftX).toFloat() < overallEstModuleSize * 3) {
            throw NotFoundError.SHARED
        }

        val alignmentAreaTopY = max(0, estAlignmentY - allowance)
        val alignmentAreaBottomY = min((data as BitGrid).height - 1, estAlignmentY + allowance)

        if ((alignmentAreaBottomY - alignmentAreaTopY).toFloat() < overallEstModuleSize * 3) {
            throw NotFoundError.SHARED
        }

        val alignmentFinder = PatternFinder(data as BitGrid, alignmentAreaLeftX, alignmentAreaTopY, alignmentAreaRightX - alignmentAreaLeftX, alignmentAreaBottomY - alignmentAreaTopY, overallEstModuleSize)
        val width = alignmentFinder.width
        val count = alignmentFinder.height

        val startX = alignmentFinder.startX
        val endX = width + startX
        // Scanning starts at the window's middle row.
        val displayCenterY = count / 2 + alignmentFinder.startY

        val ints = intArrayOf(0, 0, 0)
        for (iGen in 0 until count) {
            // Search from middle outwards
            val iOffset = if ((iGen and 0x01) == 0) {
                (iGen + 1) / 2
            } else {
                -((iGen + 1) / 2)
            }
            // Rows are visited as center, -1, +1, -2, +2, …, so rows near the estimate are tried
            // first.
            val i = displayCenterY + iOffset
            ints[0] = 0
            ints[1] = 0
            ints[2] = 0
            var j = startX
            // Skip leading white pixels before counting runs
            while (j < endX && !(data as BitGrid).isSet(j, i)) {
                j++
            }
            // ints holds white, black and white run lengths, and currentState is the index of the
            // run being counted.
            var currentState = 0
            while (j < endX) {
                if ((data as BitGrid).isSet(j, i)) {
                    // Black pixel
                    if (currentState == 1) { // Counting black pixels
                        ints[1]++
                    } else { // Black/white transition
                        if (currentState == 2) { // Was counting white pixels
                            if (alignmentFinder.crossCheck(ints)) {
                                val confirmed = alignmentFinder.confirmCenter(ints, i, j)
                                if (confirmed != null) {
                                    return confirmed
                                }
                            }
                            // After a failed check, the trailing white run becomes the new leading
                            // run and the current pixel starts a fresh black run of length 1.
                            ints[0] = ints[2]
                            ints[1] = 1
                            ints[2] = 0
                            currentState = 1
                        } else {
                            // Reached only from state 0, because leading whites were skipped; it
                            // moves to state 1 and counts this first black pixel.
                            ints[++currentState]++
                        }
                    }
                } else { // White pixel
                    if (currentState == 1) { // Counting black pixels
                        currentState++
                    }
                    ints[currentState]++
                }
                j++
            }
            // The row end closes the last white run, so a pattern touching the right edge is
            // checked with its end at endX.
            if (alignmentFinder.crossCheck(ints)) {
                val confirmed = alignmentFinder.confirmCenter(ints, i, endX)
                if (confirmed != null) {
                    return confirmed
                }
            }
        }

        // Nothing confirmed: fall back to the first candidate seen, if any.
        val others = alignmentFinder.candidates

        // No candidate was confirmed on any row; the finder's first recorded candidate is
        // returned, or NotFoundError if none was recorded.
        if (others.isEmpty()) {
            throw NotFoundError.SHARED
        }
        return others[0] as AlignmentMark
    }

    @Synchronized
    fun getCachedReference(key: NamedKey): SharedRef? {
        val temps = data as HashMap<Any?, SharedRef?>
        val element = temps[key] ?: return null

        synchronized(element) {
            return if (SharedRef.isValid(element)) {
                SharedRef.copyOf(element)
            } else {
                val temp = data as HashMap<Any?, SharedRef?>
                temp.remove(key)
                val valueId = System.identityHashCode(element)
                val keyId = key.name
                val imageId = System.identityHashCode(key)
                if (Logs.backend.isLoggable(5)) {
                    LogPrinter.print(5, MultiTypeHolder::class.java.simpleName, "Found closed reference $valueId for key $keyId ($imageId)")
                }
                null
            }
        }
    }


    @Synchronized
    fun logCacheCount() {
        val temps = data as HashMap<*, *>
        // Logs the current map size at verbose level.
        Logs.verbose(MultiTypeHolder::class.java, temps.size, "Count = %d")
    }

    fun handleCommand(what: Int, arg1: Int, data: Bundle?): Boolean {
        return false
    }

    @Synchronized
    fun putIfUnchanged(key: Key, newValue: SharedRef) {
        if (!SharedRef.isValid(newValue)) {
            throw IllegalArgumentException()
        }

        val temp = data as HashMap<Any?, SharedRef?>
        val oldValue: SharedRef = temp.get(key) ?: return

        val oldBitmap: ImageRef? = ImageRef.of(oldValue.value)
        val newBitmap: ImageRef? = ImageRef.of(newValue.value)
        if (oldBitmap != null && newBitmap != null) {
            val removed = try {
                if (oldBitmap.target() === newBitmap.target()) {
                    val tempMap = data as HashMap<Any?, SharedRef?>
                    tempMap.remove(key)
                    true
                } else {
                    false
                }
            } catch (e: Throwable) {
                newBitmap.close()
                oldBitmap.close()
                oldValue.close()
                throw e
            }
            if (removed) {
                newBitmap.close()
                oldBitmap.close()
                oldValue.close()
                logCacheCount()
                return
            }
        }
        // closeSafely is used here because either wrapper may be null on this path.
        ImageRef.closeSafely(newBitmap)
        ImageRef.closeSafely(oldBitmap)
        oldValue.close()
    }


    // Walks the line with Bresenham's algorithm and measures up to the end of the
    // second black/white transition; NaN when that transition is not reached.
    fun computeLineDistance(x1: Int, y1: Int, x2: Int, y2: Int): Float {
        // Steep lines swap axes so the loop steps once per pixel along the longer axis, without
        // gaps.
        val steep = abs(y2 - y1) > abs(x2 - x1)
        val (initX, initY, finalX, targetY) = if (steep) {
            intArrayOf(y1, x1, y2, x2)
        } else {
            intArrayOf(x1, y1, x2, y2)
        }

        val dx = abs(finalX - initX)
        val dy = targetY - initY
        val absDy = abs(dy)
        var error = -dx / 2
        val ystep = if (initY < targetY) 1 else -1
        val xstep = if (initX < finalX) 1 else -1
        val xLimit = finalX + xstep
        var currentBlackLength = 0
        var x = initX
        var y = initY
        while (x != xLimit) {
            val realX = if (steep) y else x
            val realY = if (steep) x else y

            // The pixel advances the state when its color differs from the run being crossed.
            // State 0 waits for white, state 1 for black, and state 2 for the next white, where
            // the distance walked so far is returned.
            if ((currentBlackLength == 1) == (data as BitGrid).isSet(realX, realY)) {
                if (currentBlackLength == 2) {
                    val diffX = x - initX
                    val diffY = y - initY
                    return sqrt((diffY * diffY + diffX * diffX).toDouble()).toFloat()
                }
                currentBlackLength++
            }
            // Standard Bresenham stepping: error accumulates the minor-axis slope, and the minor
            // coordinate moves once it turns positive.
            error += absDy
            if (error > 0) {
                // Stops early if the minor axis would step past its target.
                if (y == targetY) {
                    break
                }
                y += ystep
                error -= dx
            }
            x += xstep
        }
        // If the walk ended while still in the second black run, the full length to one step past
        // the endpoint is returned; otherwise the run was never closed, so NaN.
        if (currentBlackLength != 2) {
            return Float.NaN
        }
        val diffX = xLimit - initX
        return sqrt((dy * dy + diffX * diffX).toDouble()).toFloat()
    }

    fun computeSymmetricDistance(x1: Int, y1: Int, x2: Int, y2: Int): Float {
        val first = computeLineDistance(x1, y1, x2, y2)
        // Reflects the far point through (x1, y1) to measure the same length in the opposite
        // direction.
        var x3 = x1 - (x2 - x1)
        var scaled: Float = 1.0f

        if (x3 < 0) {
            // The reflection is clipped at the left or right border, and the same fraction later
            // shortens its y offset. For example, x1 10 and x2 30 give x3 -10, scale 10 / 20 =
            // 0.5, and x3 0.
            scaled = x1.toFloat() / (x1 - x3)
            x3 = 0
        } else if (x3 >= (data as BitGrid).width) {
            scaled = ((data as BitGrid).width - 1 - x1).toFloat() / (x3 - x1)
            x3 = (data as BitGrid).width - 1
        }

        var y3 = (y1 - (y2 - y1) * scaled).toInt()
        scaled = 1.0f
        if (y3 < 0) {
            scaled = y1.toFloat() / (y1 - y3)
            y3 = 0
        } else if (y3 >= (data as BitGrid).height) {
            scaled = ((data as BitGrid).height - 1 - y1).toFloat() / (y3 - y1)
            y3 = (data as BitGrid).height - 1
        }
        // If y was clipped, x is pulled back by the y fraction so the clipped point stays on the
        // reflected line; with no y clipping, scaled is 1 and x is unchanged.
        x3 = (x1 + scaled * (x3 - x1)).toInt()
        // The starting pixel lies in both halves, so 1 is subtracted; a NaN half makes the sum
        // NaN.
        return computeLineDistance(x1, y1, x3, y3) + first - 1.0f
    }

    /**
     * Does nothing while the host is disabled. Otherwise it records the time, derives the session
     * id in whole seconds (125000 ms gives 125), and stores it as the "_sid" property and in
     * state. It then clears startPending and logs "_s". If a last source is stored, it also logs
     * "_ssr" carrying that source as "_ffr".
     */
    fun startSession(timeMillis: Long) {
        val handler = data as SessionHandler
        handler.checkThread()
        val host = handler.host as MeasurementHost
        if (!host.isEnabled()) {
            return
        }
        val state = host.state
        MeasurementHost.ensureState(state)
        state.lastActiveTime.set(timeMillis)
        val elapsedRealtime = SystemClock.elapsedRealtime()
        val logger = host.logger
        MeasurementHost.ensureLogger(logger)
        logger.verbose.logValue(elapsedRealtime, "Session started, time")
        val sessionId = timeMillis / 1000
        val recorder = host.events
        MeasurementHost.ensureRecorder(recorder)
        recorder.setProperty(timeMillis, sessionId, "auto", "_sid")
        MeasurementHost.ensureState(state)
        state.sessionId.set(sessionId)
        state.startPending.set(false)
        val bundle = Bundle()
        bundle.putLong("_sid", sessionId)
        MeasurementHost.ensureRecorder(recorder)
        recorder.logEvent("auto", "_s", bundle, timeMillis)
        val source = state.lastSource.get()
        if (TextUtils.isEmpty(source)) {
            return
        }
        val sourceBundle = Bundle()
        sourceBundle.putString("_ffr", source)
        MeasurementHost.ensureRecorder(recorder)
        recorder.logEvent("auto", "_ssr", sourceBundle, timeMillis)
    }

    fun onSessionTick(timeMillis: Long) {
        val handler = data as SessionHandler
        handler.checkThread()
        handler.checkReady()
        val host = handler.host as MeasurementHost
        val state = host.state
        MeasurementHost.ensureState(state)
        // An expired session sets startPending and notifies the tracker. A pending flag left from
        // earlier, such as by checkForeground, also triggers startSession below.
        if (state.isExpired(timeMillis)) {
            MeasurementHost.ensureState(state)
            state.startPending.set(true)
            host.tracker().onExpired()
        }
        MeasurementHost.ensureState(state)
        state.lastActiveTime.set(timeMillis)
        if (state.startPending.get()) {
            startSession(timeMillis)
        }
    }


    fun checkForeground() {
        val handler = data as SessionHandler
        handler.checkThread()
        val host = handler.host as MeasurementHost
        val state = host.state
        MeasurementHost.ensureState(state)
        if (state.isExpired(System.currentTimeMillis())) {
            val currentState = host.state
            MeasurementHost.ensureState(currentState)
            currentState.startPending.set(true)
            val info = ActivityManager.RunningAppProcessInfo()
            ActivityManager.getMyMemoryState(info)
            // 100 is ActivityManager's foreground importance. In the background the flag stays
            // set, so the next onSessionTick starts the session.
            if (info.importance == 100) {
                val logger = host.logger
                MeasurementHost.ensureLogger(logger)
                logger.verbose.log("Detected application was in foreground")
                startSession(System.currentTimeMillis())
            }
        }
    }

    override fun get(): Any? {
        // Tag 21 returns the payload as is. Any other tag treats data as an InstanceSource of a
        // Context and returns its package name, throwing if that name is null.
        when (type) {
            21 -> {
                return data
            }
            else -> {
                val packageName = ((data as InstanceSource).get() as Context).packageName
                if (packageName == null) {
                    throw NullPointerException("Cannot return null from a non-@Nullable @Provides method")
                }
                return packageName
            }
        }
    }

    override fun toString(): String {
        when(type) {
            16 -> {
                // For example, data "abc" gives "<abc>", and null data gives "<null>".
                return "<" + (data as String?) + ">"
            }
            else -> return super.toString()
        }
    }

    override fun logClientError(arg1: String?, arg2: String?, params: Bundle?) {
        val recorder = data as EventRecorder
        // A non-empty arg1 is rejected. Otherwise an "_err" event with the given params is logged
        // under origin "auto" at the current wall-clock time.
        when (!TextUtils.isEmpty(arg1)) {
            true -> {
                throw IllegalStateException("Unexpected call on client side")
            }
            false -> {
                recorder.logEventFull("auto", "_err", params, true, true, System.currentTimeMillis())
            }
        }

    }


}

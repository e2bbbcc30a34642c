/*
 * Runs one of many small deferred tasks, picking the task from the integer kind and casting the
 * stored target to the type that branch needs. A single Runnable type can therefore be posted to
 * handlers or executors for unrelated jobs: push setup, activity recreation, lifecycle dispatch,
 * emoji font loading, keyboard display, Bluetooth availability reports, side sheet settling, and
 * platform view queues. The pairing of kind and target is fixed when the object is built, and a
 * mismatched pair fails with a ClassCastException when run. Any kind outside 0 through 21 is
 * treated as a DelayedMessageHandler.
 */
package app.tasks

import actions.QueuedAction
import ble.BleAdapterState
import ble.BleAvailabilityListener
import ble.BleChannelHolder
import callbacks.BleCallbackRequest
import codec.MessageCodecUtil
import connectivity.ConnectivityController
import dispatch.PairTaskRunner
import emoji.EmojiFontHolder
import files.FontFileReader
import focus.FocusDelayedAction
import focus.FocusHelper
import hosts.ConnectivityHost
import loading.EmojiCompatInitializer
import messaging.DelayedMessageHandler
import messaging.MessageHandler
import network.ConnectivityRunnable
import popup.PopupHost
import popup.PopupMenuDelegate
import push.PushCallState
import push.PushManager
import registry.FirebasePluginRegistry
import sheets.SideSheetAnimator
import tracing.EmojiTraceTags
import typeface.TypefaceCompatHelper
import views.PlatformViewQueue

import android.app.Activity
import android.os.Build
import android.os.Trace
import android.view.View
import android.view.inputmethod.InputMethodManager

import androidx.lifecycle.J_2
import androidx.lifecycle.n_2

import com.google.android.gms.internal.measurement.S1_2
import com.google.android.gms.internal.measurement.q2
import com.google.android.material.carousel.CarouselLayoutManager
import com.google.android.material.sidesheet.SideSheetBehavior
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.installations.FirebaseInstallations
import com.huawei.hms.flutter.push.utils.Utils

import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.MessageCodec
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformViewsController
import io.flutter.plugins.firebase.core.FlutterFirebasePluginRegistry

import android.graphics.Typeface

/**
 * Both target and kind are read only inside run, so one instance always repeats the same task each
 * time it runs.
 */
class TaskRunner(val target: Any, val kind: Int) : Runnable {

    override fun run() {
        when (kind) {
            0 -> (target as CarouselLayoutManager).j0()
            1 -> {
                val call = target as PushCallState
                try {
                    // A failed push initialization is logged and not rethrown, so the thread
                    // running this task keeps going.
                    PushManager.initialize(call.initTarget)
                } catch (e: Exception) {
                    q2.n("Push init error: " + e.message)
                }
            }
            2 -> {
                val message = target as String
                val pm = PushManager.instance
                // Walks the pending push calls from last to first and fails each stored result
                // with the given message. Each result is then set to null so a later pass cannot
                // answer the same call twice. The list itself is not shrunk.
                var i = pm.callbacks.size - 1
                while (i >= 0) {
                    val pending = pm.callbacks[i]
                    (pending as PushCallState).result?.error("10086", message, null)
                    pending.result = null
                    i--
                }
            }
            3 -> {
                val holder = target as EmojiFontHolder
                ((holder.host as ConnectivityHost) as ConnectivityController).post(ConnectivityRunnable(holder, 11))
            }
            4 -> {
                val activity = target as Activity
                // A finishing activity is left alone, since recreating it would bring back a
                // screen that is closing.
                if (activity.isFinishing) return
                val compat = androidx.core.app.e_2.g
                val cls = androidx.core.app.e_2.f
                val api = Build.VERSION.SDK_INT
                // From API 28 up, a plain recreate is used directly. Below that, a longer path is
                // tried first, and every failure drops through to the plain recreate at the end.
                if (api >= 28) {
                    activity.recreate()
                } else {
                    if ((api != 26 && api != 27 || cls != null) &&
                        (androidx.core.app.e_2.e != null || androidx.core.app.e_2.d != null)
                    ) {
                        try {
                            val activities = androidx.core.app.e_2.c.get(activity)
                            // Both values read from the activity must be present, otherwise the
                            // branch skips straight to the fallback recreate.
                            val token = if (activities != null) androidx.core.app.e_2.b.get(activity) else null
                            if (activities != null && token != null) {
                                val application = activity.application
                                val cb = androidx.core.app.d_2(activity)
                                application.registerActivityLifecycleCallbacks(cb)
                                // The lifecycle callback is registered and a runner is posted with
                                // it before the recreate. A second runnable is posted afterwards
                                // with the application and callback whether or not the recreate
                                // threw.
                                compat.post(PairTaskRunner(29, cb, activities))
                                val oppo = api == 26 || api == 27
                                var err: Throwable? = null
                                try {
                                    if (oppo) {
                                        cls!!.invoke(token, activities, null, null, 0, false, null, null, false, false)
                                    } else {
                                        activity.recreate()
                                    }
                                } catch (t: Throwable) {
                                    err = t
                                }
                                compat.post(androidx.core.app.c_2(0, application, cb))
                                // Only a recreate that raised nothing returns here. A stored error
                                // falls through to the final activity.recreate() call.
                                if (err == null) return
                            }
                        } catch (t: Throwable) {
                            // any failure falls back to a plain recreate below
                        }
                    }
                    activity.recreate()
                }
            }
            5 -> {
                val dispatcher = target as J_2
                val fragmentManager = dispatcher.f
                // The pause check runs first so that flag c can be set and the stop check in the
                // same pass can see it. When counter a is already zero, one run dispatches
                // ON_PAUSE and then ON_STOP.
                if (dispatcher.b == 0) {
                    dispatcher.c = true
                    fragmentManager.e(n_2.ON_PAUSE)
                }
                if (dispatcher.a == 0 && dispatcher.c) {
                    fragmentManager.e(n_2.ON_STOP)
                    dispatcher.d = true
                }
            }
            6 -> {
                val compat = target as EmojiCompatInitializer
                synchronized(compat.lock) {
                    // With no callback registered there is nobody to tell about the result, so
                    // loading is skipped.
                    if (compat.callback == null) return
                }
                var throwable: Throwable = try {
                    val fetch = compat.fetchFonts()
                    val status = fetch.status
                    if (status == 2) {
                        synchronized(compat.lock) {}
                    }
                    // Any status other than 0 becomes an exception, which the catch below hands to
                    // the failure callback.
                    if (status != 0) {
                        throw RuntimeException("fetchFonts result is not OK. ($status)")
                    }
                    val trace = EmojiTraceTags.marker
                    Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface")
                    // Trace sections are nested, and each begin is paired with an end in a finally
                    // block, so the sections stay balanced even when the typeface or metadata step
                    // throws.
                    val holder = try {
                        Trace.beginSection(android.support.v4.media.session.a_2.w("TypefaceCompat.createFromFontInfo"))
                        val face: Typeface? = try {
                            TypefaceCompatHelper.impl.createFromFontInfo(compat.context, arrayOf(fetch), 0)
                        } finally {
                            Trace.endSection()
                        }
                        val data = FontFileReader.mapFile(compat.context, fetch.uri)
                        // A missing typeface or an unmapped file counts as a load failure, not a
                        // partial success.
                        if (data == null || face == null) {
                            throw RuntimeException("Unable to open file.")
                        }
                        try {
                            Trace.beginSection("EmojiCompat.MetadataRepo.create")
                            EmojiFontHolder(face, S1_2.l(data))
                        } finally {
                            val trace2 = EmojiTraceTags.marker
                            Trace.endSection()
                        }
                    } finally {
                        Trace.endSection()
                    }
                    // The callback is read again under the lock, because it may have been cleared
                    // while the font was loading. A cleared callback means the holder is silently
                    // dropped.
                    synchronized(compat.lock) {
                        compat.callback?.h(holder)
                    }
                    // release() runs on both the success path and the failure path, so the loader
                    // is always let go after one attempt.
                    compat.release()
                    return
                } catch (t: Throwable) {
                    t
                }
                synchronized(compat.lock) {
                    compat.callback?.g(throwable)
                }
                compat.release()
            }
            7 -> {
                val textView = target as View
                val imm = textView.context.getSystemService(InputMethodManager::class.java)
                // Flag 1 is InputMethodManager.SHOW_IMPLICIT, which asks for the keyboard without
                // forcing it.
                imm.showSoftInput(textView, 1)
            }
            8 -> (target as com.google.android.material.timepicker.e_2).e()
            9 -> FirebaseInstallations.d(target as FirebaseInstallations)
            10 -> {
                val action = target as FocusDelayedAction
                action.runnable?.run()
                // Clearing the runnable after running it makes this task fire at most once, even
                // if it is posted again.
                action.runnable = null
            }
            11 -> FocusHelper.process(target as FocusHelper)
            12 -> Utils.a(target as MethodChannel.Result)
            13 -> {
                val state = target as BleAdapterState
                val channel = state.callbackChannel
                // With no callback channel attached, no availability update is sent at all.
                if (channel != null) {
                    val adapter = state.bluetoothManager
                        ?: throw UninitializedPropertyAccessException("lateinit property bluetoothManager has not been initialized")
                    val bluetoothAdapter = adapter.adapter
                    // maps BluetoothAdapter states to availability codes
                    val bleState = if (bluetoothAdapter != null) {
                        // BluetoothAdapter states 10 to 13 are off, turning on, on and turning
                        // off. For example, off (10) is sent as 4, and both transitional states
                        // are sent as 1. Any other state, or no adapter at all, is sent as 0.
                        when (bluetoothAdapter.state) {
                            10 -> 4L
                            11 -> 1L
                            12 -> 5L
                            13 -> 1L
                            else -> 0L
                        }
                    } else {
                        0L
                    }
                    val callback = BleCallbackRequest(3)
                    val base = "dev.flutter.pigeon.universal_ble.UniversalBleCallbackChannel.onAvailabilityChanged"
                    val suffix = channel.channelSuffix
                    // The suffix is joined with a dot only when it is non-empty. A suffix "x"
                    // gives base plus ".x", and an empty suffix leaves the base name unchanged.
                    val name = if (suffix.length > 0) base + "." + suffix else base
                    val basic = BasicMessageChannel<Any?>(
                        channel.messenger, name, BleChannelHolder.codec.value as MessageCodec<Any?>
                    )
                    basic.send(
                        MessageCodecUtil.wrap(bleState),
                        BleAvailabilityListener(callback, name, 0)
                    )
                }
            }
            14 -> {
                val animator = target as SideSheetAnimator
                // The flag is cleared first so that a later settle step can post this runner
                // again.
                animator.settlingPosted = false
                val behavior = animator.behavior as SideSheetBehavior<*>
                val dragHelper = behavior.i
                // While the drag helper still reports settling, another step toward the same
                // target state is scheduled. Otherwise, when h equals 2, the target state is
                // passed to r.
                if (dragHelper != null && dragHelper.continueSettling()) {
                    animator.continueSettlingTo(animator.targetState)
                } else if (behavior.h == 2) {
                    behavior.r(animator.targetState)
                }
            }
            15 -> {
                val queue = target as PlatformViewQueue
                val actions = queue.pendingActions
                // Queued actions run in order only while no operation is in progress. An action
                // that starts one stops the loop, and the rest wait for a later run.
                while (actions.isNotEmpty() && queue.currentOperation == null) {
                    val action = actions[0] as QueuedAction
                    action.runnable.run()
                    // The head is removed only after it has run, so an action that throws stays at
                    // the front of the queue.
                    actions.removeAt(0)
                }
            }
            16 -> PlatformViewsController.b(target as PlatformViewsController)
            17 -> FlutterFirebasePluginRegistry.a(target as FirebasePluginRegistry)
            18 -> (target as PopupHost).updateState(true)
            19 -> {
                val menu = target as PopupMenuDelegate
                val showing = menu.autoCompleteView.isPopupShowing()
                // popupShown is updated after updatePopupState, so during that call the field
                // still holds the previous value.
                menu.updatePopupState(showing)
                menu.popupShown = showing
            }
            20 -> (target as TextInputLayout).d.requestLayout()
            21 -> (target as MessageHandler).sendEmptyMessage(1)
            else -> (target as DelayedMessageHandler).sendEmptyMessage(1)
        }
    }
}

/*
 * Schedules and runs chunked uploads on a worker Looper. Each state change (init, retry, success,
 * failure, timeout, destroy) is a message handled one at a time by mCallback on that Looper, while
 * the network call itself runs on an executor. A pending MSG_TRY_UPLOAD makes tryUploadInner ask
 * the IUploadBusiness for network, quota, pending size and a data batch, then hand an UploadTask
 * to the executor and arm a timeout message. The task reports back through notifyUploadResult:
 * success deletes the data and tries again at once, while failure or timeout counts toward the
 * fail limit and reschedules through resetTimer. The read/write lock guards mWorkHandler, which
 * init and destroy set and clear under the write lock and every poster reads under the read lock,
 * so nothing is posted before init or after destroy.
 */
package com.amap.location.collection.uploadsave.upload;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.amap.location.support.AmapContext;
import com.amap.location.support.log.ALLog;

import java.lang.ref.WeakReference;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class UploadController {
    /**
     * The lifecycle only moves forward, NONE to INITED in init and INITED to DESTROYED in destroy,
     * so a destroyed controller cannot be initialized again.
     */
    private static final int STATE_NONE = 0;
    private static final int STATE_INITED = 1;
    private static final int STATE_DESTROYED = 2;

    private static final int EXECUTOR_PROVIDER_OUTER = 1;
    private static final int EXECUTOR_PROVIDER_INNER = 2;

    private static final int MSG_TRY_UPLOAD = 101;
    private static final int MSG_UPLOAD_TIMEOUT = 102;
    private static final int MSG_UPLOAD_SUCCESS = 103;
    private static final int MSG_UPLOAD_FAIL = 104;
    private static final int MSG_INIT = 105;
    private static final int MSG_DESTROY = 106;

    /**
     * Carried in arg1 of MSG_TRY_UPLOAD: a request from tryUpload (outer) resets the consecutive
     * failure count, a timer retry from resetTimer (inner) does not.
     */
    private static final int TRY_FROM_INNER = 0;
    private static final int TRY_FROM_OUTER = 1;

    private IUploadBusiness mUploadImpl;
    /**
     * The single in-flight task. While it is non-null tryUploadInner starts nothing new, and
     * result messages are matched against it by identity so reports from cancelled or superseded
     * tasks are ignored.
     */
    private UploadTask mLastUploadTask;
    private Executor mExecutor;
    /**
     * elapsedRealtime of the last successful batch creation, used to hold back undersized batches
     * until the auto-upload interval has passed since then.
     */
    private long mLastCreateDataSuccessTime;
    /**
     * Consecutive failures and timeouts; resetTimer stops scheduling timer retries once this
     * reaches a positive getMaxFailCount.
     */
    private int mUploadFailCount;
    private Handler mWorkHandler;
    private ReentrantReadWriteLock mLock;
    private int mState = STATE_NONE;
    private static final String TAG = "UploadController";
    /**
     * Starts at 0, which matches neither provider value, so doDestroy shuts nothing down until
     * getExecutor has picked an executor.
     */
    private int mExecutorProvider;

    public UploadController() {
        mLock = new ReentrantReadWriteLock();
    }

    /**
     * An exception thrown while handling any message still schedules the next attempt through
     * resetTimer, so one failing callback does not end the upload loop.
     */
    private Handler.Callback mCallback = new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            try {
                return handleMessageInner(msg);
            } catch (Exception e) {
                resetTimer();
                return true;
            }
        }
    };

    /**
     * Runs on the work Looper, either directly from destroy or through MSG_DESTROY, so it never
     * overlaps the message handler; cancelling the last task makes its run drop any later result.
     */
    private void doDestroy() {
        mUploadImpl.onDestroy();
        if (mLastUploadTask != null) {
            mLastUploadTask.cancel();
        }

        if (mExecutorProvider == EXECUTOR_PROVIDER_INNER) {
            ((ExecutorService) mExecutor).shutdown();
        }

        mExecutor = null;
        mUploadImpl = null;
        mLastUploadTask = null;
    }

    /**
     * Chosen lazily on the first upload: the business executor if it returns one, otherwise an
     * owned pool. A rejected execute throws inside tryUploadInner's try block and is logged there.
     */
    private Executor getExecutor() {
        if (mExecutor != null) {
            return mExecutor;
        }

        Executor outerExecutor =  mUploadImpl.getExecutor();
        if (outerExecutor != null) {
            mExecutorProvider = EXECUTOR_PROVIDER_OUTER;
            mExecutor = outerExecutor;
        } else {
            ThreadFactory factory = new ThreadFactory() {

                @Override
                public Thread newThread(Runnable runnable) {
                    return new Thread(runnable, TAG);
                }
            };
            // One core and one maximum thread, zero keep-alive, and a queue bounded at 1024 tasks;
            // threads are named with TAG.
            mExecutor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
                    new LinkedBlockingQueue<Runnable>(1024), factory);

            mExecutorProvider = EXECUTOR_PROVIDER_INNER;
        }

        return mExecutor;
    }

    private boolean handleMessageInner(Message msg) {
        switch (msg.what) {
            case MSG_TRY_UPLOAD:
                // Only outer requests clear the failure count, so a caller can restart uploads
                // after resetTimer has stopped retrying.
                if (msg.arg1 == TRY_FROM_OUTER) {
                    mUploadFailCount = 0;
                }
                tryUploadInner();
                break;
            case MSG_UPLOAD_SUCCESS:
                UploadTask task = (UploadTask) msg.obj;
                // Results from a task that is no longer current, for example one that already
                // timed out, are dropped here.
                if (task != mLastUploadTask) {
                    break;
                }
                mLastUploadTask = null;
                mUploadFailCount = 0;

                try {
                    mLock.readLock().lock();
                    if (mWorkHandler != null) {
                        mWorkHandler.removeMessages(MSG_UPLOAD_TIMEOUT);
                    }
                } finally {
                    mLock.readLock().unlock();
                }

                // On success quota is charged, the batch is deleted, and the next upload is tried
                // immediately instead of after the interval.
                mUploadImpl.decreaseUploadQuota(task.mNetType, task.mUploadData);
                mUploadImpl.deleteUploadedData(task.mUploadData);
                mUploadImpl.onUploadFinish(1);
                tryUploadInner();

                break;
            case MSG_UPLOAD_FAIL:
                if (msg.obj != mLastUploadTask) {
                    break;
                }

                // A failed attempt still charges its batch against the daily quota.
                mUploadImpl.decreaseUploadQuota(
                        mLastUploadTask.mNetType, mLastUploadTask.mUploadData);
                mLastUploadTask = null;

                // 无论超时后是否upload会回调，都将超时的消息删除掉
                try {
                    mLock.readLock().lock();
                    if (mWorkHandler != null) {
                        mWorkHandler.removeMessages(MSG_UPLOAD_TIMEOUT);
                    }
                } finally {
                    mLock.readLock().unlock();
                }

                mUploadFailCount++;
                mUploadImpl.onUploadFinish(0);
                resetTimer();

                break;
            case MSG_UPLOAD_TIMEOUT:
                // A timeout charges quota and cancels the task so its eventual result is ignored
                // by run and by the identity checks; it counts as a failure with result -1.
                mUploadImpl.decreaseUploadQuota(mLastUploadTask.mNetType, mLastUploadTask.mUploadData);
                mLastUploadTask.cancel();
                mLastUploadTask = null;
                mUploadFailCount++;
                mUploadImpl.onUploadFinish(-1);
                resetTimer();
                break;
            case MSG_DESTROY:
                doDestroy();
                break;
            case MSG_INIT:
                mUploadImpl.onInit();
                break;
            default:
                break;
        }

        return true;
    }

    /**
     * Called from the executor thread; the read lock keeps destroy from clearing mWorkHandler
     * mid-send, and after destroy the result is simply dropped.
     */
    private void notifyUploadResult(UploadTask task, boolean bSuccess) {
        try {
            mLock.readLock().lock();
            if (mWorkHandler != null) {
                mWorkHandler
                        .obtainMessage(
                                bSuccess ? MSG_UPLOAD_SUCCESS : MSG_UPLOAD_FAIL,
                                task).sendToTarget();
            }
        } finally {
            mLock.readLock().unlock();
        }
    }

    /**
     * Schedules an inner retry after getIntervalOfAutoUpload unless the handler is gone, the fail
     * limit is reached, or a try is already pending. Example: with a max of 3, after three
     * failures in a row the count is 3, 3 < 3 is false, so no retry until an outer tryUpload
     * resets it; a max of 0 or less means no limit.
     */
    private void resetTimer() {
        try {
            mLock.readLock().lock();
            if (mWorkHandler != null &&
                    (mUploadImpl.getMaxFailCount() <= 0 || mUploadFailCount < mUploadImpl.getMaxFailCount()) &&
                    !mWorkHandler.hasMessages(MSG_TRY_UPLOAD)) {
                Message msg = mWorkHandler.obtainMessage(MSG_TRY_UPLOAD,
                        TRY_FROM_INNER, 0);
                mWorkHandler.sendMessageDelayed(msg, mUploadImpl.getIntervalOfAutoUpload());
            }
        } finally {
            mLock.readLock().unlock();
        }
    }

    private void tryUploadInner() {
        // Every early return below calls resetTimer so polling continues while nothing is sent.
        if (mLastUploadTask != null) {
            return;
        }

        int netType = AmapContext.getTelephonyManager()
                .getNetworkCoarseType();

        // 0 表示当前无可用网络
        if (netType == 0) {
            // Coarse type 0 means no network is available.
            resetTimer();
            return;
        }

        if (!mUploadImpl.enableUpload(netType)) {
            resetTimer();
            return;
        }

        long uploadQuota = mUploadImpl.getUploadQuota(netType);
        if (uploadQuota <= 0) {
            resetTimer();
            return;
        }

        long totalSizeToUpload = mUploadImpl.getTotalSizeToUpload();
        if (totalSizeToUpload <= 0) {
            resetTimer();
            return;
        }

        long sizePerRequest = mUploadImpl.getUploadSizePerRequest(netType);
        // A batch never exceeds the remaining quota. Example: 500K per request on WIFI with 100K
        // quota left gives a 100K limit.
        sizePerRequest = Math.min(sizePerRequest, uploadQuota);

        // 如果当前可上传数据量小于每一次上传的数据量，则满足自动上传时间后再上传
        if (totalSizeToUpload < sizePerRequest
                && SystemClock.elapsedRealtime() - mLastCreateDataSuccessTime < mUploadImpl
                        .getIntervalOfAutoUpload()) {
            // Example: with a 5-minute interval, 3000 pending bytes against a 50K limit and a
            // batch created 2 minutes ago, the upload waits for the timer.
            resetTimer();
            return;
        }

        Object uploadData = mUploadImpl.getUploadData(sizePerRequest);
        if (uploadData == null) {
            resetTimer();
            return;
        }
        // Taken before the network check below, so a batch dropped because the network changed
        // still delays the next small batch.
        mLastCreateDataSuccessTime = SystemClock.elapsedRealtime();

        // The network is read again after the batch is built; if the type changed, the batch is
        // dropped, the business is notified and the timer rearmed.
        if (netType != AmapContext.getTelephonyManager()
                .getNetworkCoarseType()) {
            mUploadImpl.onUploadCancelByNetworkChanged();
            resetTimer();
            return;
        }

        try {
            mLock.readLock().lock();
            if (mWorkHandler != null) {
                // The task is only created while the handler exists, so a destroyed controller
                // never starts an upload.
                mLastUploadTask = new UploadTask(this, mUploadImpl,
                                uploadData, netType);
                getExecutor().execute(mLastUploadTask);

                // The timeout is armed after submission and removed by the success and failure
                // branches.
                mWorkHandler.sendEmptyMessageDelayed(MSG_UPLOAD_TIMEOUT, mUploadImpl.getUploadTimeout());
            }
        } catch (Throwable e) {
            ALLog.d(e);
        } finally {
            mLock.readLock().unlock();
        }
    }

    /**
     * 销毁
     */
    void destroy() {
        // Acts only from INITED. Pending messages are cleared first, then doDestroy runs
        // synchronously if called on the work Looper, otherwise MSG_DESTROY is queued as the only
        // remaining message; nulling mWorkHandler under the write lock turns later posts from
        // tasks and tryUpload into no-ops.
        try {
            mLock.writeLock().lock();
            if (mState == STATE_INITED) {
                mState = STATE_DESTROYED;

                mWorkHandler.removeCallbacksAndMessages(null);
                if (mWorkHandler.getLooper() == Looper.myLooper()) {
                    doDestroy();
                } else {
                    // 异步destroy
                    mWorkHandler.sendEmptyMessage(MSG_DESTROY);
                }

                mWorkHandler = null;
            }
        } finally {
            mLock.writeLock().unlock();
        }
    }

    /**
     * 初始化
     */
    public void init(IUploadBusiness uploadImpl, Looper workLooper) {
        // Null arguments throw. Only the first call from NONE takes effect; later calls are
        // ignored. onInit runs directly if the caller is already on the work Looper, otherwise
        // through MSG_INIT.
        if (uploadImpl == null || workLooper == null) {
            throw new RuntimeException("params not be null!");
        }

        try {
            mLock.writeLock().lock();
            if (mState == STATE_NONE) {
                mUploadImpl = uploadImpl;

                mWorkHandler = new Handler(workLooper, mCallback);
                if (Looper.myLooper() == workLooper) {
                    mUploadImpl.onInit();
                } else {
                    mWorkHandler.sendEmptyMessage(MSG_INIT);
                }

                mState = STATE_INITED;
            }
        } finally {
            mLock.writeLock().unlock();
        }

    }

    /**
     * Replaces any pending try so the delay restarts from now; a negative delay is clamped to 0,
     * and nothing is queued before init or after destroy.
     */
    void tryUpload(long delayMs) {
        try {
            mLock.readLock().lock();
            if (mWorkHandler != null) {
                mWorkHandler.removeMessages(MSG_TRY_UPLOAD);

                Message msg = mWorkHandler.obtainMessage(
                        MSG_TRY_UPLOAD,
                        TRY_FROM_OUTER, 0);
                mWorkHandler.sendMessageDelayed(msg, Math.max(0, delayMs));
            }
        } finally {
            mLock.readLock().unlock();
        }
    }

    /**
     * Every method is called on the work Looper except doUpload, which runs on the executor thread
     * inside UploadTask.
     */
    public interface IUploadBusiness {

        /**
         * 初始化（workLooper）
         */
        void onInit();

        /**
         * 摧毁（workLooper）
         */
        void onDestroy();

        /**
         * 是否可上传
         * @param netType 网络类型
         * @return 是否可上传
         */
        boolean enableUpload(int netType);

        /**
         * 获取剩余可上传大小
         *
         * @return 剩余可上传大小
         */
        long getUploadQuota(int netType);

        /**
         * 获取总可上传数据大小
         * @return 总可上传大小
         */
        long getTotalSizeToUpload();

        /**
         * 获取需要上传的数据
         * @param sizePerRequest 每一次上传的最大数据大小
         * @return 需要上传的数据
         */
        Object getUploadData(long sizePerRequest);

        /**
         * 执行上传过程
         * @param uploadData 上传数据
         * @return 是否上传成功
         */
        boolean doUpload(Object uploadData);

        /**
         * 执行成功
         * @param uploadData 上传数据
         */
        void deleteUploadedData(Object uploadData);

        /**
         * 上传结束
         * @param result 上传结果
         */
        void onUploadFinish(int result);

        /**
         * 执行上传之前，网络发生改变
         */
        void onUploadCancelByNetworkChanged();

        /**
         * 减少上传流量（用于计算日上传流量上限）
         * @param uploadData 上传数据
         */
        void decreaseUploadQuota(int netType, Object uploadData);

        /**
         * 最大连续失败次数
         */
        int getMaxFailCount();

        /**
         * 自动上传间隔
         */
        long getIntervalOfAutoUpload();

        /**
         * 上传超时时长
         */
        int getUploadTimeout();

        /**
         * 上传执行器，为空时使用内部线程池
         */
        Executor getExecutor();

        /**
         * Maximum batch size for the network type; tryUploadInner lowers it to the remaining
         * quota.
         */
        long getUploadSizePerRequest(int netType);

    }

    /**
     * Holds weak references so a queued task does not keep the controller or business alive.
     * isCanceled is volatile because cancel runs on the work Looper while run reads it on the
     * executor thread.
     */
    static class UploadTask implements Runnable {
        WeakReference<UploadController> mUploadController;
        WeakReference<IUploadBusiness> mUploadImpl;
        Object mUploadData;
        volatile boolean isCanceled;
        final int mNetType;

        UploadTask(UploadController uc, IUploadBusiness uploadImpl,
                Object data, int netType) {
            mUploadController = new WeakReference<>(uc);
            mUploadImpl = new WeakReference<>(uploadImpl);
            mUploadData = data;
            mNetType = netType;
        }

        void cancel() {
            isCanceled = true;
        }

        @Override
        public void run() {
            if (isCanceled) {
                return;
            }

            UploadController uc = mUploadController.get();
            IUploadBusiness uploadImpl = mUploadImpl.get();

            if (uc == null || uploadImpl == null) {
                return;
            }

            int currNetType = AmapContext.getTelephonyManager()
                    .getNetworkCoarseType();

            // 网络类型发生负面变化的情况
            if (currNetType < mNetType) {
                // Relies on numeric ordering of coarse network types: a lower value now than at
                // creation, such as 2 dropping to 1, is reported as a failure without uploading.
                uc.notifyUploadResult(this, false);
                return;
            }

            boolean result = false;
            try {
                result = uploadImpl.doUpload(mUploadData);
            } catch (Throwable e) {
                ALLog.d(e);
                result = false;
            }


            // If the task was cancelled by a timeout or destroy during doUpload, no result is
            // posted; the timeout branch has already counted it.
            if (isCanceled) {
                return;
            }

            uc.notifyUploadResult(this, result);
        }
    }
}

package com.welnemex.therma.controllers;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.util.concurrent.Semaphore;

/**
 * One queue of GATT operations across all devices. request() only enqueues; the operations run one
 * at a time on the queue's own thread, each holding the single permit of the query semaphore until
 * its callback calls operationComplete(). Queued operations are messages whose what is the
 * device's hashCode, so a device's pending operations can be dropped together.
 */
final class OperationManager {
    static BluetoothLeService mService;
    static Handler mHandler;
    /**
     * Written on the queue thread and in operationComplete, and read from callback threads without
     * the lock; null while nothing runs.
     */
    static volatile Operation mCurrentOp;
    /**
     * One permit, so at most one GATT request is in flight across all devices.
     */
    private static final Semaphore querySemaphore = new Semaphore(1);
    private static HandlerThread mThread;

    private OperationManager() {
    }

    /**
     * Starts the queue for the service, with a fresh thread and the permit free.
     */
    static synchronized void start(BluetoothLeService service) {
        mService = service;
        mThread = new HandlerThread("OperationManager");
        mThread.start();
        mHandler = new Handler(mThread.getLooper(), msg -> {
            run((Operation) msg.obj);
            return true;
        });
        mCurrentOp = null;
        // Draining then releasing leaves exactly one permit, whether a stopped run left none or
        // one.
        querySemaphore.drainPermits();
        querySemaphore.release();
    }

    static synchronized void stop() {
        mThread.quit();
        // Ends a wait for the permit as well.
        mThread.interrupt();
    }

    static void request(Operation op) {
        // Returns at once; operations run later, in the order they were sent.
        mHandler.sendMessage(mHandler.obtainMessage(op.getBluetoothDevice().hashCode(), op));
    }

    static Operation getCurrentOperation() {
        return mCurrentOp;
    }

    static Semaphore getQuerySemaphore() {
        return querySemaphore;
    }

    /**
     * Frees the permit for the next operation; a late or second call leaves it at one.
     */
    static synchronized void operationComplete() {
        mCurrentOp = null;
        if (querySemaphore.availablePermits() == 0) querySemaphore.release();
    }

    /**
     * The current operation is set before the controller starts it, since some callbacks arrive
     * inside that call. When nothing was started, no callback will complete it, so it is completed
     * here.
     */
    private static void run(Operation op) {
        try {
            // Blocks the queue thread until the previous operation completes, and later messages
            // wait behind it.
            querySemaphore.acquire();
        } catch (InterruptedException e) {
            // Interrupted by stop(). The operation is dropped without taking the permit.
            return;
        }
        mCurrentOp = op;
        boolean started = false;
        try {
            final BlueGeckoController controller = mService.getBleDevice(op.getBluetoothDevice());
            // A null controller counts as not started, so the permit is freed here.
            started = controller != null && controller.perform(op);
        } catch (final RuntimeException e) {
            Log.e("Variable-SDK", "operation failed: " + op.getClass().getSimpleName(), e);
        }
        if (!started) operationComplete();
    }
}

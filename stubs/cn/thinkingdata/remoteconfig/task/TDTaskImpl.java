/*
 * Stand-in for the remote-config SDK's task (outside code that cannot be had here). The results
 * call the listeners at once; a listener added after the result gets it when added.
 */
package cn.thinkingdata.remoteconfig.task;

import cn.thinkingdata.remoteconfig.listener.OnFailureListener;
import cn.thinkingdata.remoteconfig.listener.OnSuccessListener;

import java.util.ArrayList;
import java.util.List;

public class TDTaskImpl implements TDTask {
    public volatile boolean io;
    private final List<OnSuccessListener> successListeners = new ArrayList<>();
    private final List<OnFailureListener> failureListeners = new ArrayList<>();
    private boolean done;
    private boolean success;
    private int errorCode;
    private String errorMsg;

    @Override
    public synchronized TDTask addOnSuccessListener(OnSuccessListener listener) {
        if (!done) {
            successListeners.add(listener);
        } else if (success) {
            listener.onSuccess();
        }
        return this;
    }

    @Override
    public synchronized TDTask addOnFailureListener(OnFailureListener listener) {
        if (!done) {
            failureListeners.add(listener);
        } else if (!success) {
            listener.onFailure(errorCode, errorMsg);
        }
        return this;
    }

    @Override
    public TDTask io() {
        io = true;
        return this;
    }

    @Override
    public synchronized void onResultSuccess() {
        done = true;
        success = true;
        for (OnSuccessListener listener : successListeners) {
            listener.onSuccess();
        }
    }

    @Override
    public synchronized void onResultError(int errorCode, String errorMsg) {
        done = true;
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
        for (OnFailureListener listener : failureListeners) {
            listener.onFailure(errorCode, errorMsg);
        }
    }
}

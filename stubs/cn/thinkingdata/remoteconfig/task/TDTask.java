/*
 * Stand-in for the remote-config SDK's task (outside code that cannot be had here): the result of
 * a fetch, with chainable listeners. io() asks for the result on the thread that ran the fetch
 * instead of the main thread.
 */
package cn.thinkingdata.remoteconfig.task;

import cn.thinkingdata.remoteconfig.listener.OnFailureListener;
import cn.thinkingdata.remoteconfig.listener.OnSuccessListener;

public interface TDTask {
    TDTask addOnSuccessListener(OnSuccessListener listener);

    TDTask addOnFailureListener(OnFailureListener listener);

    TDTask io();

    void onResultSuccess();

    void onResultError(int errorCode, String errorMsg);
}

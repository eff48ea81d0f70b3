/*
 * Stand-in for the remote-config SDK's failure listener (outside code that cannot be had here).
 */
package cn.thinkingdata.remoteconfig.listener;

public interface OnFailureListener {
    void onFailure(int errorCode, String errorMsg);
}

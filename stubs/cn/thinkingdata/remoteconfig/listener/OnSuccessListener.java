/*
 * Stand-in for the remote-config SDK's success listener (outside code that cannot be had here).
 */
package cn.thinkingdata.remoteconfig.listener;

public interface OnSuccessListener {
    void onSuccess();
}

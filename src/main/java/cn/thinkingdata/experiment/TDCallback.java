/*
 * Callback pair that reports whether remote feature values were fetched successfully or why the
 * fetch failed.
 */
package cn.thinkingdata.experiment;

public interface TDCallback {
    
    void onFetchSuccess();
    
    void onError(int errorCode, String errorMessage);
}

/*
 * Stand-in for the remote-config SDK's settings (outside code that cannot be had here): which app
 * and template to fetch from which server, the fetch conditions, and the task that the first
 * fetch completes.
 */
package cn.thinkingdata.remoteconfig;

import cn.thinkingdata.remoteconfig.task.TDTask;

import java.util.Map;

import org.json.JSONObject;

public class TDRemoteConfigSettings {
    public String appId;
    public String serverUrl;
    public String templateCode;
    volatile JSONObject customFetchParams;
    volatile Map<String, String> customBucketId;
    TDTask fetchTask;

    public void setCustomFetchParams(JSONObject customFetchParams) {
        this.customFetchParams = customFetchParams;
    }

    public void setCustomBucketId(Map<String, String> customBucketId) {
        this.customBucketId = customBucketId;
    }

    public void setFetchTask(TDTask fetchTask) {
        this.fetchTask = fetchTask;
    }
}

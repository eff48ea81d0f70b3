/*
 * Experiment and group ids, control-group flag and bucket data for one feature.
 */
package cn.thinkingdata.experiment.model;

import org.json.JSONObject;

public final class ExperimentInfo {
    public String experimentId;
    public String groupId;
    public boolean controlGroup;
    public JSONObject bucketId;
}

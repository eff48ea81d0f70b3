/*
 * Raw value of one feature plus its experiment, null when none lists it.
 */
package cn.thinkingdata.experiment.model;

public final class FeatureValue {
    public Object value;
    public ExperimentInfo experiment; // nullable
}

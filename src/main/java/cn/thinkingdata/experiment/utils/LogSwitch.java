/*
 * Global flag, off by default, gating this module's debug logging.
 */
package cn.thinkingdata.experiment.utils;

public abstract class LogSwitch {
    public static boolean enabled = false;
}

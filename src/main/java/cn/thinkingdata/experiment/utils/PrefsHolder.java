/*
 * Preferences holding exposure flags; when null, exposures are not deduplicated.
 */
package cn.thinkingdata.experiment.utils;

import android.content.SharedPreferences;

public abstract class PrefsHolder {
    public static SharedPreferences preferences;
}

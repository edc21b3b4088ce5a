// Stand-in for the host platform: regional settings diff (common.i18n).
package com.garvozo.ignition.common.i18n;

public class RegionalSettingsDiff {
}

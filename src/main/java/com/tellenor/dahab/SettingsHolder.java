package com.tellenor.dahab;

/** يجمع تعريف الفرع مع إحصاءاته. */
public final class SettingsHolder {
    /**
     * Both fields start as null until a caller assigns them.
     */
    public BranchRule settings;
    public Stats stats;
}

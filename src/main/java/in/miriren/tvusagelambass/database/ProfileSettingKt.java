package in.miriren.tvusagelambass.database;

public final class ProfileSettingKt {
    /**
     * Value used in the name column of ProfileSetting. Lookups compare it exactly.
     */
    public static final String PROFILE_SETTING_NAME_PIN = "PIN";
}

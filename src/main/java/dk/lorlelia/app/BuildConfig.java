package dk.lorlelia.app;

/**
 * Build settings. ESTATE_TYPE_IDS fixes the estate types this build searches for;
 * empty, so the estate types the user picks apply.
 */
public final class BuildConfig {
    public static final int[] ESTATE_TYPE_IDS = {};
}

package app.cysavia;

/**
 * Keys of the extras that open a level: the episode index and the 0-based level.
 */
final class IntentExtras {
    static final String EXTRA_EPISODE = "app.cysavia.EXTRA_EPISODE";
    static final String EXTRA_LEVEL = "app.cysavia.EXTRA_LEVEL";
}

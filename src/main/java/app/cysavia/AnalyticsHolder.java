package app.cysavia;

/**
 * Gives the level screen the analytics service.
 */
final class AnalyticsHolder {
    final Analytics analytics = new Analytics();
}

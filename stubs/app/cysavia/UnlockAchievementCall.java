/*
 * Stand-in for the online games service's call that unlocks an achievement.
 */
package app.cysavia;

final class UnlockAchievementCall {
    final String achievementId;

    UnlockAchievementCall(String name, GameApiClient client, String achievementId) {
        this.achievementId = achievementId;
    }
}

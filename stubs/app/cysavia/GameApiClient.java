/*
 * Stand-in for the online games service's client (sign-in and connection), which no registry
 * here serves. State stays in memory for this run of the app.
 */
package app.cysavia;

final class GameApiClient {
    /** Whether the player has signed in during this run of the app. */
    static boolean signedIn;
    private boolean connected;

    void connect() {
        connected = signedIn;
    }

    void signIn() {
        signedIn = true;
        connected = true;
    }

    boolean isConnected() {
        return connected;
    }

    void execute(UnlockAchievementCall call) {
        GamesFacade.unlockedAchievements.add(call.achievementId);
    }
}

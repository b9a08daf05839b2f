/*
 * Stand-in for Google Play Games (not served): the clients of a signed-in account. The
 * achievements each account has unlocked are kept here for the life of the process.
 */
package com.google.android.gms.games;

import android.app.Activity;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class Games {
    public static final Map<String, Set<String>> unlockedAchievements = new HashMap<String, Set<String>>();

    public static AchievementsClient getAchievementsClient(Activity activity, GoogleSignInAccount account) {
        return new AchievementsClient(unlockedBy(account));
    }

    public static PlayersClient getPlayersClient(Activity activity, GoogleSignInAccount account) {
        return new PlayersClient(account);
    }

    private static synchronized Set<String> unlockedBy(GoogleSignInAccount account) {
        Set<String> unlocked = unlockedAchievements.get(account.name);
        if (unlocked == null) {
            unlocked = new LinkedHashSet<String>();
            unlockedAchievements.put(account.name, unlocked);
        }
        return unlocked;
    }
}

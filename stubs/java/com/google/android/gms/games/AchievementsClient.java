/* Stand-in for Google Play Games (not served): one account's achievements (see Games). */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class AchievementsClient {
    public static final String ACTION_SHOW_ACHIEVEMENTS = "com.google.android.gms.games.SHOW_ACHIEVEMENTS";

    private final Set<String> unlocked;

    AchievementsClient(Set<String> unlocked) {
        this.unlocked = unlocked;
    }

    public Task<Intent> getAchievementsIntent() {
        return Task.forResult(new Intent(ACTION_SHOW_ACHIEVEMENTS));
    }

    public void unlock(String id) {
        synchronized (unlocked) {
            unlocked.add(id);
        }
    }

    public Task<Void> unlockImmediate(String id) {
        unlock(id);
        return Task.forResult(null);
    }

    /**
     * Lists only unlocked achievements and ignores forceReload; the library's buffer holds every
     * achievement of the game, locked ones included.
     */
    public Task<AnnotatedData<AchievementBuffer>> load(boolean forceReload) {
        List<Achievement> achievements = new ArrayList<Achievement>();
        synchronized (unlocked) {
            for (String id : unlocked) {
                achievements.add(new Achievement(id, Achievement.STATE_UNLOCKED));
            }
        }
        return Task.forResult(new AnnotatedData<AchievementBuffer>(new AchievementBuffer(achievements)));
    }
}

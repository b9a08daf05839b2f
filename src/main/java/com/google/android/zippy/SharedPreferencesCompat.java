package com.google.android.zippy;

import android.content.SharedPreferences;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
* Provide utility functions to work on SharedPreference
*/
public class SharedPreferencesCompat {

    // return null if the method apply() do not exist.
    private static Method findApplyMethod(){
        Method method = null;
        try{
            Class<SharedPreferences.Editor> c = SharedPreferences.Editor.class;
            method = c.getMethod("apply");
        }
        catch (NoSuchMethodException e) {
            // apply() is not available; commit() is used instead
        }
        return method;
    }

    /**
     * Looked up once at class load; a null here means every apply() call goes straight to
     * commit().
     */
    private static final Method sApplyMethod = findApplyMethod();
    public static void apply(SharedPreferences.Editor editor) {
        if(sApplyMethod!=null)
        {
            try {
                sApplyMethod.invoke(editor);
                return;
            } catch (InvocationTargetException e) {
                // falls back to commit()
            } catch (IllegalAccessException e) {
                // falls back to commit()
            }
        }
        // Reached when apply() is absent or its reflective call threw, so the edits are still
        // written, synchronously.
        editor.commit();
    }
}

/*
 * Answers feature questions from boolean resources built into the app, and keeps small user values
 * in one private SharedPreferences file named "configuration". Every method is static and takes a
 * Context, which each call uses to reach resources, the window service or the preferences, so the
 * class itself holds no state. The quiz hint flag is a fixed key routed through the generic
 * getLastValue and setLastValue overloads.
 */
package com.bravolor.mainmodel.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.WindowManager;

import com.bravolor.model.R;

/**
 * The dictionary's switches (bool resources) and the user's last choices (SharedPreferences).
 */
public class Configuration {

    /**
     * Each call opens the same named file, so keys from different features share one namespace and
     * must not collide.
     */
    private static SharedPreferences preferences(Context context){
        return context.getSharedPreferences("configuration", Context.MODE_PRIVATE);
    }

    public static boolean isTwoLanguageSupport(Context context){
        return context.getResources().getBoolean(R.bool.two_language_support);
    }

    public static boolean isCategoryModeEnabled(Context context){
        return context.getResources().getBoolean(R.bool.category_mode_enabled);
    }

    public static boolean isTtsSupport(Context context){
        return context.getResources().getBoolean(R.bool.tts_support);
    }

    public static boolean isTtsSupportFirstLang(Context context){
        return context.getResources().getBoolean(R.bool.tts_support_first_lang);
    }

    public static boolean isTtsSupportSecondLang(Context context){
        return context.getResources().getBoolean(R.bool.tts_support_second_lang);
    }

    /**
     * The display's rotation, Surface.ROTATION_0 to ROTATION_270.
     */
    public static int getRotation(Context context){
        // Each call reads the display's current rotation.
        return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getRotation();
    }

    public static boolean isShowedQuizNextQuestionHint(Context context){
        return getLastValue(context, "showed_quiz_next_question_hint", false);
    }

    /**
     * Only ever writes true, so once set the hint stays marked as shown.
     */
    public static void setShowedQuizNextQuestionHint(Context context){
        setLastValue(context, "showed_quiz_next_question_hint", true);
    }

    /**
     * SharedPreferences throws ClassCastException if the key was stored with another type, so a
     * key must keep one type across these overloads.
     */
    public static boolean getLastValue(Context context, String key, boolean defaultValue){
        return preferences(context).getBoolean(key, defaultValue);
    }

    public static String getLastValue(Context context, String key, String defaultValue){
        return preferences(context).getString(key, defaultValue);
    }

    public static int getLastValue(Context context, String key, int defaultValue){
        return preferences(context).getInt(key, defaultValue);
    }

    /**
     * apply() updates the in-memory value at once and writes to disk in the background, so an
     * immediate getLastValue already sees the new value.
     */
    public static void setLastValue(Context context, String key, boolean value){
        preferences(context).edit().putBoolean(key, value).apply();
    }

    public static void setLastValue(Context context, String key, int value){
        preferences(context).edit().putInt(key, value).apply();
    }

    public static void setLastValue(Context context, String key, String value){
        preferences(context).edit().putString(key, value).apply();
    }
}

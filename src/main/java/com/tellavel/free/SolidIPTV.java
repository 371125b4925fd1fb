/*
 * Holds process-wide state in static fields: the user and server info, the live and movie category
 * and channel lists, the unlocked category ids, and one shared Volley request queue.
 */
package com.tellavel.free;

import android.app.Application;
import android.content.Context;
import android.support.v7.app.AppCompatDelegate;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import java.util.List;

public class SolidIPTV extends Application {

    public static final String STARTAPP_ID = "YOUR_STARTAPP_ID";

    public static final String TEST_DEVICE_HASH = "YOUR_TEST_DEVICE_HASH";

    public static UserInfo globalUserInfo;
    public static ServerInfo globalServerInfo;

    public static List<Category> globalCategoryList;

    public static List<Channel> globalChannelList;

    public static List<Category> globalMovieCategoryList;

    public static List<Channel> globalMovieList;

    public static List<Integer> globalUnlockedCategoryIdsList;

    private static RequestQueue globalRequestQueue;

    /**
     * Runs once when the class loads, enabling AppCompat vector drawables from resources.
     */
    static
    {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Creates the queue lazily on the first call, using the context only then, and clears its
     * cache on every call, so each caller starts with an emptied response cache.
     */
    public static RequestQueue getVolleyQueue(Context context)
    {
        if(globalRequestQueue == null)
            globalRequestQueue = Volley.newRequestQueue(context);

        globalRequestQueue.getCache().clear();

        return globalRequestQueue;
    }
}

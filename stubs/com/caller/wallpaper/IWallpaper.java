package com.caller.wallpaper;

import android.content.Context;

import java.util.HashMap;

/**
 * Stand-in for the plug-in interface of the host app that loads wallpapers; the host itself can't
 * be had. It holds only the two calls that the host makes on a plug-in.
 */
public interface IWallpaper {

    Object getObject(Context context, int interactiveObject, HashMap<String, Object> paramsMap);

    Object handleMessage(int what, HashMap<String, Object> params);
}

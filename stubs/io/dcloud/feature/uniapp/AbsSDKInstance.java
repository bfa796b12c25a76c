// Stand-in for the uni-app host: not shipped, the host app brings the real one.
package io.dcloud.feature.uniapp;

import android.content.Context;

import com.alibaba.fastjson.JSON;

import java.util.Map;

/**
 * The running uni-app instance that a module talks to. Here the "pages" are standard output:
 * a global event is written there as its name and its data in JSON, as the host hands it on.
 */
public class AbsSDKInstance {
    private final Context mContext;

    public AbsSDKInstance(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
        System.out.println("event " + eventName + ": " + JSON.toJSONString(params));
    }
}

// Stand-in for the uni-app host: not shipped, the host app brings the real one.
package io.dcloud.feature.uniapp.common;

import io.dcloud.feature.uniapp.AbsSDKInstance;

/**
 * Base of every native module; the host sets mUniSDKInstance on each module it loads.
 */
public class UniModule {
    public AbsSDKInstance mUniSDKInstance;
}

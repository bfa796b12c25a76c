// Stand-in for the uni-app host: not shipped, the host app brings the real one.
package io.dcloud.feature.uniapp.bridge;

/**
 * The page's callback, handed in by the host with each call.
 */
public interface UniJSCallback {
    /**
     * Has only invoke; the uni-app interface also offers invokeAndKeepAlive.
     */
    void invoke(Object data);
}

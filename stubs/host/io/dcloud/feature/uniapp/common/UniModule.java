// Stand-in for the uni-app runtime (the host that loads these plug-ins): the base of a native module.
package io.dcloud.feature.uniapp.common;

import io.dcloud.feature.uniapp.UniSDKInstance;

public class UniModule {
    /** Set by the host before it calls the module. */
    public UniSDKInstance mUniSDKInstance;
}

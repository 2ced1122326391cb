// Stand-in for the uni-app runtime (the host that loads these plug-ins): a module that the host destroys with its page.
package io.dcloud.feature.uniapp.common;

public abstract class UniDestroyableModule extends UniModule {
    public abstract void destroy();
}

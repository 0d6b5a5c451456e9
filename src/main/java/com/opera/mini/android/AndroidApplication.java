/*
 * Adapts the shared application class to Android, passing painting and language setup to native
 * methods. `setup` sizes the memory budget from the VM heap limit. `freeMemory` trims every
 * instance's image cache, sparing the visible document, before asking the VM and the Java runtime
 * to reclaim memory. `init` runs the native step before the base class's own initialisation.
 */
package com.opera.mini.android;

import com.opera.bream.vm.BreamVM;
import com.opera.mini.generic.GraphicsAdapter;

import unnamed.BreamApp;
import unnamed.DeviceEnvironment;

public class AndroidApplication extends BreamApp {

    private native void nativeInit(String language);

    private native void nativePaint(BreamVM vm, GraphicsAdapter graphics, int mode, int clipX, int clipY, int clipWidth, int clipHeight);

    public AndroidApplication(BreamApp parent) {
        super(parent, 0);
        platformMode = 2;
    }

    /**
     * Returns the inverse of the document's paint result; `app` arrives untyped and is cast, so
     * any non-`BreamApp` argument throws `ClassCastException`.
     */
    private static boolean paintOBMLDocument(GraphicsAdapter graphics, Object app, int x, int y, int mode) throws Throwable {
        return !((BreamApp) app).document.paint(graphics, x, y, mode);
    }

    @Override
    public final void paint(int mode) {
        // The clip rectangle is read from `graphics` at call time and passed as separate ints.
        this.nativePaint(vm, graphics, mode, graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight());
    }

    @Override
    public final void setup(int width, int height) {
        super.setup(width, height);
        // Memory budget derived from the VM heap limit
        memoryLimit = (int) ((Runtime.getRuntime().maxMemory() << 1) / 10240) - memoryReserve;
        // chunkSize is one fifth of the limit, rounded down.
        chunkSize = memoryLimit / 5;
    }

    @Override
    public final void init() {
        this.nativeInit(DeviceEnvironment.language);
        super.init();
    }

    @Override
    public void freeMemory(boolean releaseAll) {
        if (releaseAll) {
            this.clearCaches();
        }

        int count = instances.size();

        for (int index = 0; index < count; ++index) {
            BreamApp app = (BreamApp) instances.elementAt(index);
            if (app != currentApp) {
                app.document.updateImageCache(releaseAll);
            } else {
                // The visible document keeps its content
                app.document.updateImageCache(false);
            }
        }

        // The second `gc` can reclaim objects whose finalizers ran during `runFinalization`, such
        // as fonts freeing native data.
        vm.freeMemory(releaseAll);
        System.gc();
        System.runFinalization();
        System.gc();
        this.afterCollect();
    }
}

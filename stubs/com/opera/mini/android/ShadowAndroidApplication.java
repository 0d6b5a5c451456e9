package com.opera.mini.android;

import com.opera.bream.vm.BreamVM;
import com.opera.mini.generic.GraphicsAdapter;

import java.lang.reflect.Method;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import unnamed.BreamApp;

/**
 * Stand-in for AndroidApplication's natives: nativeInit does nothing; nativePaint fills the clip
 * white and, where the current window has a document, calls back paintOBMLDocument for it at the
 * screen's width, as the native painter does.
 */
@Implements(AndroidApplication.class)
public class ShadowAndroidApplication {

    @Implementation
    protected void nativeInit(String language) {
    }

    @Implementation
    protected void nativePaint(BreamVM vm, GraphicsAdapter graphics, int mode, int clipX, int clipY, int clipWidth, int clipHeight) throws Throwable {
        graphics.fillRect(clipX, clipY, clipWidth, clipHeight, 0xffffff);
        BreamApp window = BreamApp.currentApp;
        if (window != null && window.document != null) {
            Method paint = AndroidApplication.class.getDeclaredMethod("paintOBMLDocument", GraphicsAdapter.class, Object.class, int.class, int.class, int.class);
            paint.setAccessible(true);
            paint.invoke(null, graphics, window, 0, 0, MiniView.getScreenWidth());
        }
    }
}

/*
 * Surface view that turns Android key, touch and trackball input into VM events: each handler
 * calls `beginEvent`, pushes arguments onto the VM stack and dispatches a numeric id. It also
 * keeps a dirty rectangle that grows by union until a background `Runnable`, created and started
 * on the first `markDirty`, is notified under its monitor. Most state is static, so all instances
 * share it, and `current` holds the last view constructed. The first size change records the
 * screen size and then starts the application, and a shrink from a soft keyboard in landscape mode
 * becomes a content offset instead of a resize.
 */
package com.opera.mini.android;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.opera.bream.vm.BreamVM;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;

import unnamed.BreamApp;
import unnamed.BrowserActivity;

public class MiniView extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * Assigned in `initReflection`, which every constructor calls.
     */
    public static MiniView current;
    public static boolean landscapeMode;
    /**
     * Height taken by a soft keyboard; each change of it dispatches event 16.
     */
    public static int keyboardOffset;
    private static AndroidImage image;
    private static AndroidGraphics graphics;
    private static ByteBuffer buffer;
    private static Bitmap bitmap;
    private static Runnable renderThread;
    /**
     * Pending area to redraw; a positive `dirtyWidth` means an area is pending and later calls
     * grow it by union.
     */
    private static int dirtyX;
    private static int dirtyY;
    private static int dirtyWidth;
    private static int dirtyHeight;
    /**
     * Set only when `markDirty` notifies; read through `isRedrawPending`.
     */
    private static boolean dirty;
    private static int screenWidth;
    private static int screenHeight;
    private static boolean hasMultiTouch;
    /**
     * Reflection argument selecting pointer index 1, the second finger; the array is reused for
     * every call.
     */
    private static final Integer[] pointerIdArgs = {1};
    /**
     * Reused scratch array for a two-finger move: first x and y, second x and y, then their
     * distance.
     */
    private static final int[] touchBuffer = new int[5];

    /**
     * Stay null when `getPointerCount` was not found, in which case `hasMultiTouch` is false and
     * they are never invoked.
     */
    public Method getPointerCountMethod;
    public Method getXMethod;
    public Method getYMethod;
    /**
     * Ensures the application is started only on this view's first size change.
     */
    private boolean surfaceReady;
    private SurfaceHolder surfaceHolder;

    public MiniView(Context context) {
        super(context);
        this.initReflection();
        this.setFocusableInTouchMode(true);
    }

    public MiniView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initReflection();
    }

    public MiniView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.initReflection();
    }

    /**
     * Clears the pending flag and always returns false.
     */
    public static boolean clearRedrawFlag() {
        dirty = false;

        return false;
    }

    public static int getDirtyX() {
        return dirtyX;
    }

    public static int setDirtyWidth(int width) {
        dirtyWidth = width;
        return width;
    }

    /**
     * Maps navigation keys to the fixed codes the VM expects and printing keys to their Unicode
     * character, so the 'a' key yields 97; other keys keep their Android code.
     */
    private int mapKeyCode(int keyCode, KeyEvent event) {
        switch(keyCode) {
            case KeyEvent.KEYCODE_BACK:
                keyCode = -5;
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                keyCode = 1;
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                keyCode = 6;
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                keyCode = 2;
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                keyCode = 5;
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                keyCode = 8;
                break;
            case KeyEvent.KEYCODE_DEL:
                keyCode = -6;
                break;
            case KeyEvent.KEYCODE_MENU:
                keyCode = -11;
                break;
            case KeyEvent.KEYCODE_SEARCH:
                keyCode = -13;
                break;
            default:
                if (event.isPrintingKey()) {
                    keyCode = event.getUnicodeChar();
                }
        }

        return keyCode;
    }

    public static Bitmap setBitmap(Bitmap newBitmap) {
        bitmap = newBitmap;
        return newBitmap;
    }

    public static SurfaceHolder getSurfaceHolder(MiniView view) {
        return view.surfaceHolder;
    }

    public static AndroidGraphics setGraphics(AndroidGraphics newGraphics) {
        graphics = newGraphics;
        return newGraphics;
    }

    public static AndroidImage setImage(AndroidImage newImage) {
        image = newImage;
        return newImage;
    }

    public static ByteBuffer setBuffer(ByteBuffer newBuffer) {
        buffer = newBuffer;
        return newBuffer;
    }

    /**
     * Creates and starts the background runnable on first use, then merges the area under that
     * object's monitor.
     */
    private void markDirty(int x, int y, int width, int height, boolean notify) {
        if (renderThread == null) {
            renderThread = new BreamApp(this, null);
            new Thread(renderThread).start();
        }

        synchronized(renderThread) {
            int edge;
            // Example: pending (10,10,20,20) plus (0,25,15,10) gives x 0, width max(15,30)-0 = 30,
            // y 10, height max(35,30)-10 = 25.
            if (dirtyWidth > 0) {
                // Grow the pending dirty rectangle to cover the new area
                edge = dirtyX + dirtyWidth;
                dirtyX = Math.min(dirtyX, x);
                dirtyWidth = Math.max(x + width, edge) - dirtyX;
                edge = dirtyY + dirtyHeight;
                dirtyY = Math.min(dirtyY, y);
                dirtyHeight = Math.max(y + height, edge) - dirtyY;
            } else {
                dirtyX = x;
                dirtyY = y;
                dirtyWidth = width;
                dirtyHeight = height;
            }

            // With `notify` false, as from `onSizeChanged`, the area is merged but nothing is
            // woken and the flag stays as it was.
            if (notify) {
                dirty = true;
                // `notify` must be called while holding the monitor, otherwise it throws
                // `IllegalMonitorStateException`.
                renderThread.notify();
            }

        }
    }

    /**
     * Non-printing keys give an empty array, which becomes an empty string for the VM.
     */
    private char[] keyChars(KeyEvent event) {
        char[] chars;
        if (event.isPrintingKey()) {
            chars = new char[]{(char)event.getUnicodeChar()};
        } else {
            chars = new char[0];
        }

        return chars;
    }

    public static int getScreenWidth() {
        return screenWidth;
    }

    public static int setDirtyHeight(int height) {
        dirtyHeight = height;
        return height;
    }

    public static boolean isRedrawPending() {
        return dirty;
    }

    public static int getScreenHeight() {
        return screenHeight;
    }

    // Volume, media and similar keys are left to the system
    private static boolean isReservedKey(int keyCode) {
        boolean reserved;
        switch(keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_ALT_LEFT:
            case KeyEvent.KEYCODE_ALT_RIGHT:
            case KeyEvent.KEYCODE_SHIFT_LEFT:
            case KeyEvent.KEYCODE_SHIFT_RIGHT:
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_STOP:
            case KeyEvent.KEYCODE_MEDIA_NEXT:
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
            case KeyEvent.KEYCODE_MEDIA_REWIND:
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                reserved = true;
                break;
            default:
                reserved = false;
        }

        return reserved;
    }

    public static int getDirtyY() {
        return dirtyY;
    }

    public static int getDirtyWidth() {
        return dirtyWidth;
    }

    public static int getDirtyHeight() {
        return dirtyHeight;
    }

    public static AndroidImage getImage() {
        return image;
    }

    public static int resetDirtyX() {
        dirtyX = 0;
        return 0;
    }

    public static int resetDirtyY() {
        dirtyY = 0;
        return 0;
    }

    public static AndroidGraphics getGraphics() {
        return graphics;
    }

    public static ByteBuffer getBuffer() {
        return buffer;
    }

    public static Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * A missing `getPointerCount` shows up as `NoSuchMethodException` from `getDeclaredMethod`,
     * which is caught and leaves `hasMultiTouch` false.
     */
    private void initReflection() {
        current = this;

        try {
            boolean supported = MotionEvent.class.getDeclaredMethod("getPointerCount", (Class[])null) != null;
            hasMultiTouch = supported;
            if (supported) {
                this.getPointerCountMethod = MotionEvent.class.getDeclaredMethod("getPointerCount", (Class[])null);
                this.getXMethod = MotionEvent.class.getDeclaredMethod("getX", new Class[]{Integer.TYPE});
                this.getYMethod = MotionEvent.class.getDeclaredMethod("getY", new Class[]{Integer.TYPE});
            }
        } catch (Exception e) {
        }

        // The surface callback is registered even when reflection failed.
        this.surfaceHolder = this.getHolder();
        // With the callback registered, `surfaceChanged` invalidates the whole view.
        this.surfaceHolder.addCallback(this);
    }

    public final void invalidateAll() {
        // Covers the whole view and wakes the renderer.
        this.markDirty(0, 0, this.getWidth(), this.getHeight());
    }

    public final void markDirty(int x, int y, int width, int height) {
        this.markDirty(x, y, width, height, true);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled;
        if (BreamApp.running && !isReservedKey(keyCode)) {
            // Repeats from a held centre key are swallowed but reported as handled, so only the
            // first press is dispatched.
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER && event.getRepeatCount() > 0) {
                handled = true;
            } else {
                // Back also flags the request in progress for cancellation before the key event is
                // sent.
                if (keyCode == KeyEvent.KEYCODE_BACK && BreamApp.activeRequest != null) {
                    BreamApp.activeRequest.cancelRequested = true;
                }

                int mappedKey = this.mapKeyCode(keyCode, event);
                BreamApp.eventHandler.beginEvent();
                // Event 28 takes seven values in this order: mapped key, 0, raw key code,
                // direction, key text, event time and upper-cased key text.
                BreamApp.vm.ipush(mappedKey);
                BreamApp.vm.ipush(0);
                BreamApp.vm.ipush(keyCode);
                BreamVM vm = BreamApp.vm;
                // Digit keys 2, 4, 6 and 8 double as directions
                int direction;
                // Example: the '6' key maps to its character '6', which gives direction 10.
                switch (mappedKey) {
                    case '2':
                        direction = 7;
                        break;
                    case '4':
                        direction = 9;
                        break;
                    case '6':
                        direction = 10;
                        break;
                    case '8':
                        direction = 8;
                        break;
                    default:
                        direction = 0;
                        break;
                }
                vm.ipush(direction);
                BreamApp.vm.apush(BreamApp.vm.wrapString(String.valueOf(this.keyChars(event))));
                // The long event time is truncated to int here, unlike the trackball path, which
                // wraps the full long.
                BreamApp.vm.ipush((int)event.getEventTime());
                BreamApp.vm.apush(BreamApp.vm.wrapString(String.valueOf(this.keyChars(event)).toUpperCase()));
                BreamApp.eventHandler.dispatchEvent(28);
                handled = true;
            }
        } else {
            // Returning false leaves reserved keys, and all keys while the app is not running, to
            // the system.
            handled = false;
        }

        return handled;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Input is recorded before the running check, so releases are recorded even when they are
        // not dispatched.
        BreamApp.resetInput();
        BreamApp.recordCoordinate(keyCode);
        BreamApp.recordEvent(8);
        boolean handled;
        if (BreamApp.running && !isReservedKey(keyCode)) {
            BreamApp.eventHandler.beginEvent();
            // Event 29 takes the mapped key, the raw key code and the truncated event time.
            BreamApp.vm.ipush(this.mapKeyCode(keyCode, event));
            BreamApp.vm.ipush(keyCode);
            BreamApp.vm.ipush((int)event.getEventTime());
            BreamApp.eventHandler.dispatchEvent(29);
            handled = true;
        } else {
            handled = false;
        }

        return handled;
    }

    @Override
    public void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        // Merges the whole new area without waking the renderer.
        this.markDirty(0, 0, width, height, false);
        Configuration configuration = BrowserActivity.instance.getResources().getConfiguration();

        try {
            int offset;
            // A soft keyboard shrinking the view only shifts the content
            if (landscapeMode && configuration.hardKeyboardHidden != Configuration.HARDKEYBOARDHIDDEN_NO && oldWidth == width && oldHeight > height && height > 0 && width > 0) {
                offset = keyboardOffset + (oldHeight - height);
            } else {
                if (screenWidth != width || screenHeight != height) {
                    screenWidth = width;
                    screenHeight = height;
                    if (BreamApp.running) {
                        // Screen size listeners are told only while the VM is running.
                        BrowserActivity.application.onScreenSizeChanged();
                    }
                }

                offset = 0;
            }

            // Any other size change resets the offset to 0, which also dispatches event 16 when an
            // offset was in effect.
            if (offset != keyboardOffset) {
                keyboardOffset = offset;
                BreamApp.eventHandler.beginEvent();
                BreamApp.eventHandler.dispatchEvent(16);
            }

            if (!this.surfaceReady) {
                this.surfaceReady = true;
                BrowserActivity.application.init();
            }
        } catch (Throwable e) {
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int x = (int)event.getX();
        int y = (int)event.getY();
        int secondX = -1;
        int secondY = -1;
        if (hasMultiTouch) {
            try {
                // The second finger counts only when more than one pointer is down; otherwise
                // `secondX` and `secondY` keep the -1 marker.
                if (((Number)this.getPointerCountMethod.invoke(event, (Object[])null)).intValue() > 1) {
                    secondX = ((Number)this.getXMethod.invoke(event, pointerIdArgs)).intValue();
                    secondY = ((Number)this.getYMethod.invoke(event, pointerIdArgs)).intValue();
                }
            } catch (Exception e) {
            }
        }

        // Every touch is recorded, even when the VM is not running and the event is only consumed.
        BreamApp.resetInput();
        BreamApp.recordCoordinate(x);
        BreamApp.recordCoordinate(y);
        BreamApp.recordEvent(2);
        boolean handled;
        if (!BreamApp.running) {
            handled = true;
        } else {
            switch (event.getAction()) {
                // Down, up and single-finger move send x, y and the truncated event time as events
                // 30, 31 and 32.
                case MotionEvent.ACTION_DOWN:
                    BreamApp.eventHandler.beginEvent();
                    BreamApp.vm.ipush(x);
                    BreamApp.vm.ipush(y);
                    BreamApp.vm.ipush((int)event.getEventTime());
                    BreamApp.eventHandler.dispatchEvent(30);
                    handled = true;
                    break;
                case MotionEvent.ACTION_UP:
                    BreamApp.eventHandler.beginEvent();
                    BreamApp.vm.ipush(x);
                    BreamApp.vm.ipush(y);
                    BreamApp.vm.ipush((int)event.getEventTime());
                    BreamApp.eventHandler.dispatchEvent(31);
                    handled = true;
                    break;
                case MotionEvent.ACTION_MOVE:
                    BreamApp.eventHandler.beginEvent();
                    // A second finger at a negative coordinate fails this test and is treated as a
                    // single-finger move.
                    if (secondX >= 0 && secondY >= 0) {
                        // Two-finger move: both points and their distance
                        float deltaX = x - secondX;
                        float deltaY = y - secondY;
                        // Example: (100,100) and (130,140) give deltas -30 and -40 and a distance
                        // of 50.
                        int distance = (int)Math.sqrt(deltaY * deltaY + deltaX * deltaX);
                        touchBuffer[0] = x;
                        touchBuffer[1] = y;
                        touchBuffer[2] = secondX;
                        touchBuffer[3] = secondY;
                        touchBuffer[4] = distance;
                        // Ensures the VM's shared int buffer can hold five values before the copy
                        // below fills it, then wraps it for event 66.
                        BreamApp.vm.ensureIntBuffer(touchBuffer.length);

                        int source = 0;

                        for(int target = 0; source < touchBuffer.length; ++target) {
                            BreamVM.intBuffer[target] = touchBuffer[source];
                            ++source;
                        }

                        BreamApp.vm.apush(BreamApp.vm.wrapIntBuffer());
                        BreamApp.eventHandler.dispatchEvent(66);
                        handled = true;
                    } else {
                        BreamApp.vm.ipush(x);
                        BreamApp.vm.ipush(y);
                        BreamApp.vm.ipush((int)event.getEventTime());
                        BreamApp.eventHandler.dispatchEvent(32);
                        handled = true;
                    }
                    break;
                // Cancel and outside are consumed without dispatching anything.
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_OUTSIDE:
                    handled = true;
                    break;
                default:
                    // Actions such as a second pointer going down or up reach here and are not
                    // handled.
                    handled = false;
                    break;
            }
        }

        return handled;
    }

    @Override
    public boolean onTrackballEvent(MotionEvent event) {
        // Relative motion is scaled by the reported precision and truncated toward zero, so 0.5 at
        // precision 2 gives 1 while 0.3 gives 0.
        int x = (int)(event.getX() * event.getXPrecision());
        int y = (int)(event.getY() * event.getYPrecision());
        BreamApp.resetInput();
        BreamApp.recordCoordinate(x);
        BreamApp.recordCoordinate(y);
        BreamApp.recordEvent(2);
        boolean handled;
        if (!BreamApp.running) {
            handled = true;
        } else if (event.getAction() != MotionEvent.ACTION_DOWN && event.getAction() != MotionEvent.ACTION_UP) {
            BreamApp.eventHandler.beginEvent();
            BreamApp.vm.ipush(x);
            BreamApp.vm.ipush(y);
            BreamApp.vm.apush(BreamApp.vm.wrapLong(event.getEventTime()));
            BreamApp.vm.ipush(4);
            BreamApp.eventHandler.dispatchEvent(33);
            handled = true;
        } else {
            handled = false;
        }

        return handled;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Invalidates the whole view and wakes the renderer whenever the surface changes.
        this.invalidateAll();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}

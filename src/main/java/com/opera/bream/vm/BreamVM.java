package com.opera.bream.vm;

import java.nio.charset.StandardCharsets;
import java.util.Vector;

/**
 * The VM's data side: the value stack, handles, int and handle arrays, object fields and the
 * event queue. Handle h stands for the h-th wrapped value; 0 is null. An event takes the values
 * pushed since beginEvent (or since the last event) and waits in the queue until it is taken.
 */
public class BreamVM {

    public static int[] buffer = new int[64];
    public static int[] intBuffer = new int[8];

    public int tmp1;

    /** Request ids the host gave up on (discardRequest). */
    public final Vector discarded = new Vector();

    private final Vector handles = new Vector();
    private final Vector stack = new Vector();
    private final Vector queue = new Vector();
    private int mark;
    private int intCount;
    private int arrayLength;
    private int[] appendTo;
    private int[] lastArray;
    private Vector nativeArray;

    // Stack

    public synchronized void ipush(int value) {
        stack.addElement(new Integer(value));
    }

    public synchronized void apush(int handle) {
        stack.addElement(load(handle));
    }

    // Handles

    public synchronized int wrap(Object value) {
        if (value == null) {
            return 0;
        }
        handles.addElement(value);
        return handles.size();
    }

    public synchronized Object load(int handle) {
        return handle == 0 ? null : handles.elementAt(handle - 1);
    }

    public int wrapString(String s) {
        return wrap(s);
    }

    public int wrapLong(long value) {
        return wrap(new Long(value));
    }

    public int wrapUTF8String(byte[] data, int offset, int length) {
        return wrap(new String(data, offset, length, StandardCharsets.UTF_8));
    }

    /** Two UTF-8 pieces joined into one string. */
    public int wrapUTF8String2(byte[] data, int offset, int length, byte[] data2, int offset2, int length2) {
        return wrap(new String(data, offset, length, StandardCharsets.UTF_8) + new String(data2, offset2, length2, StandardCharsets.UTF_8));
    }

    public int wrapByteArray(byte[] data) {
        return wrap(data);
    }

    public int wrapNativeByteArrayData(byte[] data, int offset, int length) {
        byte[] copy = new byte[length];
        System.arraycopy(data, offset, copy, 0, length);
        return wrap(copy);
    }

    public int nullValue() {
        return 0;
    }

    public String loadString(int handle) {
        return (String) load(handle);
    }

    // Int arrays: the caller fills buffer between begin and end

    public void beginIntArray(int length) {
        appendTo = null;
        makeRoom(length);
    }

    /** The values filled next are appended to the last int array made. */
    public void beginIntArrayAppend(int length) {
        appendTo = lastArray != null ? lastArray : new int[0];
        makeRoom(length);
    }

    private void makeRoom(int length) {
        if (buffer.length < length) {
            buffer = new int[length];
        }
        arrayLength = length;
    }

    public int endIntArray() {
        int base = appendTo == null ? 0 : appendTo.length;
        int[] array = new int[base + arrayLength];
        if (appendTo != null) {
            System.arraycopy(appendTo, 0, array, 0, base);
        }
        System.arraycopy(buffer, 0, array, base, arrayLength);
        appendTo = null;
        lastArray = array;
        return wrap(array);
    }

    public void ensureIntBuffer(int length) {
        if (intBuffer.length < length) {
            intBuffer = new int[length];
        }
        intCount = length;
    }

    public int wrapIntBuffer() {
        int[] array = new int[intCount];
        System.arraycopy(intBuffer, 0, array, 0, intCount);
        return wrap(array);
    }

    // Handle arrays

    public void allocateNativeArrayData(int capacity) {
        nativeArray = new Vector(capacity);
    }

    public void addString(String s) {
        nativeArray.addElement(s);
    }

    public void nativeArrayDataAdd(int handle) {
        nativeArray.addElement(load(handle));
    }

    public int wrapNativeArrayData() {
        Object[] array = new Object[nativeArray.size()];
        nativeArray.copyInto(array);
        nativeArray = null;
        return wrap(array);
    }

    public int getNativeArraySize(int handle) {
        return ((Object[]) load(handle)).length;
    }

    /** The first count elements as handles, into buffer. */
    public void loadNativeArray(int handle, int count) {
        Object[] array = (Object[]) load(handle);
        makeRoom(count);
        for (int i = 0; i < count; i++) {
            buffer[i] = wrap(array[i]);
        }
    }

    // Object fields: a VM object is an Object[] behind its handle

    public void putField(int object, int index, int value) {
        ((Object[]) load(object))[index] = new Integer(value);
    }

    public void iputField(int object, int index, int value) {
        putField(object, index, value);
    }

    public void aputField(int object, int index, int value) {
        ((Object[]) load(object))[index] = load(value);
    }

    // Memory

    public synchronized void freeMemory(boolean releaseAll) {
        releaseCaches();
        if (releaseAll) {
            nativeArray = null;
        }
    }

    public void releaseCaches() {
        lastArray = null;
        if (buffer.length > 64) {
            buffer = new int[64];
        }
    }

    public void resumeAfterRelease() {
        System.gc();
    }

    // Event queue

    public synchronized void beginEvent() {
        mark = stack.size();
    }

    public synchronized void postEvent(int context, int code) {
        int count = stack.size() - mark;
        Object[] values = new Object[count];
        for (int i = 0; i < count; i++) {
            values[i] = stack.elementAt(mark + i);
        }
        stack.setSize(mark);
        mark = 0;
        queue.addElement(new Object[]{new Integer(code), new Integer(context), values});
        notifyAll();
    }

    public void dispatchEvent(int code) {
        postEvent(0, code);
    }

    public void post(int context, int code) {
        postEvent(context, code);
    }

    public void signal(int code) {
        postEvent(0, code);
    }

    public synchronized void wake() {
        notifyAll();
    }

    /** Input events still queued are dropped. */
    public synchronized void resetInput() {
        for (int i = queue.size() - 1; i >= 0; i--) {
            int code = ((Integer) ((Object[]) queue.elementAt(i))[0]).intValue();
            if (code >= 28 && code <= 33 || code == 66) {
                queue.removeElementAt(i);
            }
        }
    }

    public synchronized void discardRequest(int id) {
        discarded.addElement(new Integer(id));
    }

    /**
     * Takes the oldest event, waiting at most millis for one: {code, context, values}, or null.
     */
    public synchronized Object[] takeEvent(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (queue.isEmpty() && System.currentTimeMillis() < end) {
            wait(Math.max(1, end - System.currentTimeMillis()));
        }
        if (queue.isEmpty()) {
            return null;
        }
        Object[] event = (Object[]) queue.elementAt(0);
        queue.removeElementAt(0);
        return event;
    }
}

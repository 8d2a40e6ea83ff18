/*
 * A base pool that lets subclasses reuse objects instead of allocating new ones. Subclasses supply
 * creation, clearing and the array type. The base keeps released objects as a stack in an array it
 * makes on the first release, so acquire() returns the most recently released object. It holds no
 * locks.
 */
package com.mivorio.dev628657.app615407;

/**
 * Recycles objects: acquire() hands out a released object, or a new one when none is free;
 * release(Object) clears the object and keeps it, up to MAX_POOL_SIZE objects.
 */
public abstract class ObjectPool {

    private static final int MAX_POOL_SIZE = 10;

    private Object[] free;
    private int freeCount;

    public Object acquire() {
        if (freeCount == 0) {
            return createInstance();
        }
        final Object instance = free[--freeCount];
        // Clears the taken slot so the array no longer keeps a handed-out object reachable.
        free[freeCount] = null;
        return instance;
    }

    /**
     * Clears the object; when the pool is already full it is dropped.
     */
    public void release(Object instance) {
        clearInstance(instance);
        if (free == null) {
            free = newArray(MAX_POOL_SIZE);
        }
        if (freeCount < free.length) {
            free[freeCount++] = instance;
        }
    }

    protected abstract Object createInstance();

    protected abstract void clearInstance(Object instance);

    protected abstract Object[] newArray(int size);
}

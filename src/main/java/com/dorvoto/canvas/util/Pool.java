package com.dorvoto.canvas.util;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.ArrayDeque;
import java.util.Arrays;

/**
 * Reusable scratch objects for drawing and geometry code. Each thread has its own pool, so the UI
 * thread and a background render never hand out the same object. Objects are reset when taken,
 * not when recycled, so a recycled object keeps its values until it is taken again.
 */
public final class Pool {
    private static final int MAX_SIZE = 32;

    private static final ThreadLocal<Pool> POOLS = new ThreadLocal<Pool>() {
        @Override
        protected Pool initialValue() {
            return new Pool();
        }
    };

    private final ArrayDeque<Matrix> matrices = new ArrayDeque<>();
    private final ArrayDeque<RectF> rectFs = new ArrayDeque<>();
    private final ArrayDeque<Rect> rects = new ArrayDeque<>();
    private final ArrayDeque<float[]> floats8 = new ArrayDeque<>();
    private final ArrayDeque<float[]> floats9 = new ArrayDeque<>();

    private Pool() {
    }

    private static <E> void put(ArrayDeque<E> pool, E e) {
        if (pool.size() < MAX_SIZE) {
            pool.push(e);
        }
    }

    private static float[] floatArray(ArrayDeque<float[]> pool, int length) {
        float[] array = pool.poll();
        if (array == null) {
            return new float[length];
        }
        Arrays.fill(array, 0);
        return array;
    }

    /**
     * @return an identity matrix
     */
    public static Matrix matrix() {
        Matrix m = POOLS.get().matrices.poll();
        if (m == null) {
            return new Matrix();
        }
        m.reset();
        return m;
    }

    public static Matrix matrix(Matrix src) {
        Matrix m = matrix();
        m.set(src);
        return m;
    }

    /**
     * @return the inverse of src, or identity when src cannot be inverted
     */
    public static Matrix invert(Matrix src) {
        Matrix m = matrix();
        src.invert(m);
        return m;
    }

    public static float[] floatArray8() {
        return floatArray(POOLS.get().floats8, 8);
    }

    public static float[] floatArray8(float f0, float f1, float f2, float f3,
                                      float f4, float f5, float f6, float f7) {
        float[] array = floatArray8();
        array[0] = f0;
        array[1] = f1;
        array[2] = f2;
        array[3] = f3;
        array[4] = f4;
        array[5] = f5;
        array[6] = f6;
        array[7] = f7;
        return array;
    }

    public static float[] floatArray9() {
        return floatArray(POOLS.get().floats9, 9);
    }

    public static RectF rectF() {
        RectF r = POOLS.get().rectFs.poll();
        if (r == null) {
            return new RectF();
        }
        r.setEmpty();
        return r;
    }

    public static RectF rectF(float left, float top, float right, float bottom) {
        RectF r = rectF();
        r.set(left, top, right, bottom);
        return r;
    }

    public static Rect rect() {
        Rect r = POOLS.get().rects.poll();
        if (r == null) {
            return new Rect();
        }
        r.setEmpty();
        return r;
    }

    public static void recycle(Matrix m) {
        put(POOLS.get().matrices, m);
    }

    public static void recycle(RectF r) {
        put(POOLS.get().rectFs, r);
    }

    public static void recycle(Rect r) {
        put(POOLS.get().rects, r);
    }

    /**
     * Takes arrays of 8 or 9 floats; others are left to the garbage collector.
     */
    public static void recycle(float[]... arrays) {
        Pool pool = POOLS.get();
        for (float[] array : arrays) {
            if (array.length == 8) {
                put(pool.floats8, array);
            } else if (array.length == 9) {
                put(pool.floats9, array);
            }
        }
    }
}

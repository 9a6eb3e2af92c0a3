package com.valrino.PathPixLib;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Pools of the system graphics objects used in this program.
 */
public class GraphicsPool {
// <editor-fold defaultstate="collapsed" desc="constants">
    private static final int MAX_CANVAS_POOL_SIZE = 4;
//</editor-fold>
    private static final ObjectPool<PointF> pointPool = new ObjectPool<PointF>(8) {
// <editor-fold defaultstate="collapsed" desc="pointPool">
        @Override
        PointF newItem() {
            return create();
        }

        @Override
        void resetItem(PointF o) {
            reset(o);
        }

        PointF create() {
            return new PointF();
        }

        void reset(PointF obj) {
            // A released point goes back to (0,0), the same state create() gives, so reused and
            // new points look the same.
            obj.set(0,0);
        }
//</editor-fold>
    };
    private static final ObjectPool<RectF> rectFPool = new ObjectPool<RectF>(8) {
// <editor-fold defaultstate="collapsed" desc="rectFPool">
        @Override
        RectF newItem() {
            return create();
        }

        @Override
        void resetItem(RectF o) {
            reset(o);
        }

        RectF create() {
            return new RectF();
        }

        void reset(final RectF obj) {
            obj.setEmpty();
        }
//</editor-fold>
    };
    private static final ObjectPool<Rect> rectPool = new ObjectPool<Rect>(8) {
// <editor-fold defaultstate="collapsed" desc="rectPool">
        @Override
        Rect newItem() {
            return create();
        }

        @Override
        void resetItem(Rect o) {
            reset(o);
        }

        Rect create() {
            return new Rect();
        }

        void reset(Rect obj) {
            obj.setEmpty();
        }
//</editor-fold>
    };
    private static final ObjectPool<Paint> paintPool = new ObjectPool<Paint>(8) {
// <editor-fold defaultstate="collapsed" desc="paintPool">
        @Override
        Paint newItem() {
            return create();
        }

        @Override
        void resetItem(Paint o) {
            reset(o);
        }

        Paint create() {
            return new Paint();
        }

        void reset(Paint obj) {
            obj.reset();
        }
//</editor-fold>
    };
    private static final ObjectPool<Path> pathPool = new ObjectPool<Path>(8) {
// <editor-fold defaultstate="collapsed" desc="pathPool">
        @Override
        Path newItem() {
            return create();
        }

        @Override
        void resetItem(Path o) {
            reset(o);
        }

        Path create() {
            return new Path();
        }

        void reset(Path obj) {
            // rewind() clears the lines and curves but keeps the path's internal storage for
            // reuse, which suits a pool better than reset().
            obj.rewind();

        }
//</editor-fold>
    };
    /**
     * Canvases get a smaller idle limit than the other pools, which each keep up to 8.
     */
    private static final ObjectPool<Canvas> canvasPool = new ObjectPool<Canvas>(MAX_CANVAS_POOL_SIZE) {
// <editor-fold defaultstate="collapsed" desc="canvasPool">
        @Override
        Canvas newItem() {
            return create();
        }

        @Override
        void resetItem(Canvas o) {
            reset(o);
        }

        Canvas create() {
            return new Canvas();
        }

        void reset(Canvas obj) {
            // Detaching the bitmap stops an idle pooled canvas from holding a reference to the
            // last bitmap drawn into.
            obj.setBitmap(null);
        }
//</editor-fold>
    };
    private static final ObjectPool<GridPoint> vectorPool = new ObjectPool<GridPoint>(8) {
// <editor-fold defaultstate="collapsed" desc="vectorPool">
        @Override
        GridPoint newItem() {
            return create();
        }

        @Override
        void resetItem(GridPoint o) {
            reset(o);
        }

        GridPoint create() {
            return new GridPoint(0,0);
        }

        void reset(GridPoint obj) {
            // Same (0,0) state as create(), so a caller can't tell a reused vector from a new one.
            obj.set(0,0);
        }
//</editor-fold>
    };

    /**
     * An object from any obtain method is either new or was reset when it was released. The caller
     * owns it until it hands it back and must not touch it after that, because the pool may give
     * it to someone else.
     */
    static PointF obtainPoint() {
// <editor-fold defaultstate="collapsed" desc="obtainPoint() => PointF">
        return pointPool.acquire2();
//</editor-fold>
    }

    public static void releaseCanvas(Canvas canvas) {
// <editor-fold defaultstate="collapsed" desc="releaseCanvas(Canvas)">
        canvas.setBitmap(null);
        // Restores the identity transform, which the pool's reset() does not do, so the next user
        // of this canvas gets no leftover scale or translation.
        canvas.setMatrix(new Matrix());
        canvasPool.release2(canvas);
//</editor-fold>
    }

    public static void releasePaint(Paint mPaint) {
// <editor-fold defaultstate="collapsed" desc="releasePaint(Paint)">
        paintPool.release2(mPaint);
//</editor-fold>
    }

    static void releasePath(Path path) {
// <editor-fold defaultstate="collapsed" desc="releasePath(Path)">
        pathPool.release2(path);
//</editor-fold>
    }

    static void releasePoint(PointF point) {
// <editor-fold defaultstate="collapsed" desc="releasePoint(PointF)">
        pointPool.release2(point);
//</editor-fold>
    }

    public static void releaseRect(Rect rect) {
// <editor-fold defaultstate="collapsed" desc="releaseRect(Rect)">
        rectPool.release2(rect);
//</editor-fold>
    }

    public static void releaseRectF(RectF mRect) {
// <editor-fold defaultstate="collapsed" desc="releaseRectF(RectF)">
        rectFPool.release2(mRect);
//</editor-fold>
    }

    public static RectF obtainRectF() {
// <editor-fold defaultstate="collapsed" desc="obtainRectF() => RectF">
        return rectFPool.acquire2();
//</editor-fold>
    }

    public static Rect obtainRect() {
// <editor-fold defaultstate="collapsed" desc="obtainRect() => Rect">
        return rectPool.acquire2();
//</editor-fold>
    }

    public static Paint obtainPaint() {
// <editor-fold defaultstate="collapsed" desc="obtainPaint() => Paint">
        return paintPool.acquire2();
//</editor-fold>
    }

    static Path obtainPath() {
// <editor-fold defaultstate="collapsed" desc="obtainPath() => Path">
        return pathPool.acquire2();
//</editor-fold>
    }

    public static Canvas obtainCanvas() {
// <editor-fold defaultstate="collapsed" desc="obtainCanvas() => Canvas">
        return canvasPool.acquire2();
//</editor-fold>
    }

// <editor-fold defaultstate="collapsed" desc="ObjectPool">
    private abstract static class ObjectPool<T> extends android.support.pool.Pools.SynchronizedPool<T> {
        int size = 0;
        /**
         * maxPoolSize limits how many idle objects are kept, not how many may be in use. acquire2
         * creates new objects without limit when the pool is empty.
         */
        private ObjectPool(int maxPoolSize) {
            super(maxPoolSize);
        }

        // derived classes must implement newItem() and resetItem().

        abstract T newItem();

        abstract void resetItem(T obj);

        /**
         * Lets the derived class reset the object, then hands it back to the pool.
         *
         * @param obj the object to release.
         */
        void release2(T obj) {
            // The reset runs before the object goes back, so nothing acquired later carries old
            // state. It runs even when a full pool does not keep the object.
            resetItem(obj);
            release(obj);
        }

        /**
         * Takes an object from the pool, or creates one if the pool has none.
         *
         * @return a pooled or newly-instantiated object
         */
        T acquire2() {
            T obj = acquire();
            // acquire() returns null when the pool is empty, so acquire2 never returns null.
            return (obj == null) ? newItem() : obj;
        }

    }
//</editor-fold>

}

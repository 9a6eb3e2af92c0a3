package com.valrino.PixLib;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * A matrix that holds a uniform scale plus a translation: [s 0 tx; 0 s ty].
 */
public class ScaleMatrix extends Matrix {

    public ScaleMatrix() { }

    /**
     * @param s the scale; 0 is allowed and means "no zoom saved"
     */
    public ScaleMatrix(float s) {
        setScale(s);
    }

    public ScaleMatrix(Matrix src) {
        super(src);
    }

    /**
     * @return the uniform scale that fits src into dst, with src centred in dst
     */
    public static ScaleMatrix fit(RectF src, RectF dst) {
        ScaleMatrix result = new ScaleMatrix();
        result.setRectToRect(src, dst, ScaleToFit.CENTER);
        return result;
    }

    public float getScale() {
        return values()[MSCALE_X];
    }

    /**
     * Resets to a pure scale s, with no translation.
     */
    public void setScale(float s) {
        setScale(s, s);
    }

    /**
     * @param outT receives the translation
     * @return the scale
     */
    public float decompose(PointF outT) {
        float[] v = values();
        outT.set(v[MTRANS_X], v[MTRANS_Y]);
        return v[MSCALE_X];
    }

    public void getTranslation(PointF out) {
        decompose(out);
    }

    /**
     * dst = M * src
     */
    public void transformPoint(PointF dst, PointF src) {
        map(this, dst, src);
    }

    public PointF transformPointInPlace(PointF p) {
        map(this, p, p);
        return p;
    }

    /**
     * dst = M^-1 * src
     */
    public PointF inverseTransformPoint(PointF dst, PointF src) {
        map(inverse(), dst, src);
        return dst;
    }

    /**
     * Maps src through M^-1 and rounds the result outwards.
     */
    public Rect inverseTransformRect(Rect dst, Rect src) {
        RectF r = new RectF(src);
        inverse().mapRect(r);
        r.roundOut(dst);
        return dst;
    }

    /**
     * Maps src through M and rounds the result.
     */
    public Rect mapRect(Rect dst, Rect src) {
        RectF r = new RectF(src);
        mapRect(r);
        r.round(dst);
        return dst;
    }

    private float[] values() {
        float[] v = new float[9];
        getValues(v);
        return v;
    }

    private Matrix inverse() {
        Matrix inv = new Matrix();
        invert(inv);
        return inv;
    }

    private static void map(Matrix m, PointF dst, PointF src) {
        float[] pt = { src.x, src.y };
        m.mapPoints(pt);
        dst.set(pt[0], pt[1]);
    }
}

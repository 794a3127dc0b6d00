/*
 * Holds one arrow as a straight line from a start point to an end point plus a two-stroke head at
 * the end, kept as Android Paths for drawing. Setting either point rebuilds both paths from the
 * stored coordinates. onDraw strokes them with round caps using the arrow's own colour and width.
 * transform moves only the paths, so the stored points, isEmpty and any later rebuild still use
 * the untransformed coordinates.
 */
package me.selnotec.imaging.core;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;

/**
 * 箭头路径
 */
public class IMGArrowPath {
    private float startX;
    private float startY;
    private float endX;
    private float endY;
    private int color = 0xffff0000;
    /**
     * Sets both stroke width and head size, but changing it only affects the head after the next
     * point change.
     */
    private float width = 20f;

    private boolean isDrawing = false;

    private Path linePath = new Path();
    private Path arrowHeadPath = new Path();

    public IMGArrowPath() {
    }

    public IMGArrowPath(float startX, float startY, float endX, float endY, int color, float width) {
        this.startX = startX;
        this.startY = startY;
        this.endX = endX;
        this.endY = endY;
        this.color = color;
        this.width = width;
        updatePaths();
    }

    public void setStartPoint(float x, float y) {
        startX = x;
        startY = y;
        // Marks a drag in progress until finishDrawing is called; setEndPoint does not set it.
        isDrawing = true;
        updatePaths();
    }

    public void setEndPoint(float x, float y) {
        endX = x;
        endY = y;
        updatePaths();
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public int getColor() {
        return color;
    }

    public float getWidth() {
        return width;
    }

    public boolean isDrawing() {
        return isDrawing;
    }

    public void finishDrawing() {
        isDrawing = false;
    }

    private void updatePaths() {
        linePath.reset();
        linePath.moveTo(startX, startY);
        linePath.lineTo(endX, endY);

        updateArrowHead();
    }

    private void updateArrowHead() {
        arrowHeadPath.reset();
        // A zero-length arrow has no direction, so the head is left empty.
        if (startX == endX && startY == endY) return;

        float dx = endX - startX;
        float dy = endY - startY;
        float length = (float) Math.sqrt(dx * dx + dy * dy);
        if (length == 0) return;

        // Example: start (0,0), end (100,0), width 20 gives arrowLength 50, x = 50, y = 0, so the
        // barbs end at (50,-25) and (50,25).
        float arrowLength = width * 2.5f;
        float x = dx / length * arrowLength;
        float y = dy / length * arrowLength;

        // Steps back along the line by arrowLength, then sideways by half that along the
        // perpendicular (y, -x).
        float x1 = endX - x + y * 0.5f;
        float y1 = endY - y - x * 0.5f;
        arrowHeadPath.moveTo(endX, endY);
        arrowHeadPath.lineTo(x1, y1);

        float x2 = endX - x - y * 0.5f;
        float y2 = endY - y + x * 0.5f;
        arrowHeadPath.moveTo(endX, endY);
        arrowHeadPath.lineTo(x2, y2);
    }

    public void onDraw(Canvas canvas, Paint paint) {
        // Uses the stored points, so an arrow whose start equals its end is skipped even if paths
        // were transformed.
        if (isEmpty()) return;

        paint.setColor(color);
        paint.setStrokeWidth(width);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);

        canvas.drawPath(linePath, paint);
        canvas.drawPath(arrowHeadPath, paint);
    }

    public void transform(Matrix matrix) {
        linePath.transform(matrix);
        arrowHeadPath.transform(matrix);
    }

    /**
     * 路径为空，没有涂鸦
     *
     * @return {@code true} 路径为空，没有任何涂鸦
     */
    public boolean isEmpty() {
        return startX == endX && startY == endY;
    }
}

/*
 * Builds an android Path for a Bezier curve from (0,0) to (1,1) with the caller's control points
 * in between. buildPath adds both end points, sampleCurve evaluates the curve at t steps of 0.001,
 * and the samples are joined by straight segments.
 */
package app.util;

import android.graphics.Path;
import android.graphics.PointF;

import java.util.ArrayList;
import java.util.Arrays;

public class BezierCurve {
    /**
     * The degree-n curve over points i..i+n is the blend, by t, of the two degree n-1 curves
     * starting at i and i+1. n must be at least 1, and each call makes two recursive calls, so the
     * work grows as 2 to the n.
     */
    public static float bezierY(int n, int i, float t, ArrayList<PointF> curve) {
        return ( 1.0f - t) * (n == 1 ? ((PointF) curve.get(i)).y : bezierY(n - 1, i, t, curve)) + t * (n == 1 ? ((PointF) curve.get(i + 1)).y : bezierY(n - 1, i + 1, t, curve));
    }

    public static float bezierX(int n, int i, float t, ArrayList<PointF> curve) {
        return ( 1.0f - t) * (n == 1 ? ((PointF) curve.get(i)).x : bezierX(n - 1, i, t, curve)) + t * (n == 1 ? ((PointF) curve.get(i + 1)).x : bezierX(n - 1, i + 1, t, curve));
    }

    public static ArrayList<PointF> sampleCurve(ArrayList<PointF> points) {
        ArrayList<PointF> sampled = new ArrayList<PointF>();
        for (float t = 0.0f; t <= 1.0f; t += 0.001f) {
            sampled.add(new PointF(bezierX(points.size() - 1, 0, t, points), bezierY(points.size() - 1, 0, t, points)));
        }
        return sampled;
    }

    public static Path buildPath(PointF... controlPoints) {
        ArrayList<PointF> allPoints = new ArrayList<PointF>();
        Path path = new Path();
        allPoints.add(new PointF(0.0f, 0.0f));
        allPoints.addAll(Arrays.asList(controlPoints));
        allPoints.add(new PointF(1.0f, 1.0f));
        ArrayList<PointF> sampledCurve = sampleCurve(allPoints);
        path.reset();
        path.moveTo(0.0f, 0.0f);
        for (PointF pt : sampledCurve) {
            path.lineTo(pt.x, pt.y);
        }
        // Float stepping of t may stop just short of 1, so the end point is added explicitly.
        path.lineTo(1.0f, 1.0f);
        return path;
    }
}

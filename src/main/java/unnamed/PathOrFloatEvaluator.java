/*
 * Animator evaluator with two modes chosen by kind. Mode 0 interpolates arrays of path nodes
 * parameter by parameter, and any other value delegates to a FloatEvaluator held in cache and
 * clamps small results to zero. In mode 0, cache holds a reusable result array that is rebuilt
 * only when it no longer matches the start path.
 */
package unnamed;

import android.animation.FloatEvaluator;
import android.animation.TypeEvaluator;

public final class PathOrFloatEvaluator implements TypeEvaluator {
    public final int kind;
    public Object cache;

    public PathOrFloatEvaluator(int i) {
        this.kind = i;
    }

    @Override // android.animation.TypeEvaluator
    public final Object evaluate(float fractionF, Object startObj, Object endObj) {
        switch (kind) {
            case 0:
                PathNode[] startPathData = (PathNode[]) startObj;
                PathNode[] endPathData = (PathNode[]) endObj;
                if (!PathNodes.areCompatible(startPathData, endPathData)) {
                    Log2.rootTree.e("Can't interpolate between two incompatible pathData");
                    return null;
                }
                // The result array is copied from the start path only when it is incompatible with
                // it, so the same array is returned and overwritten on each frame.
                if (!PathNodes.areCompatible((PathNode[]) cache, startPathData)) {
                    cache = PathNodes.copy(startPathData);
                }
                for (int i = 0; i < startPathData.length; i++) {
                    PathNode result = ((PathNode[]) cache)[i];
                    PathNode start = startPathData[i];
                    PathNode end = endPathData[i];
                    result.type = start.type;
                    int j = 0;
                    while (true) {
                        float[] startParams = start.params;
                        if (j >= startParams.length) {
                            break;
                        }
                        float[] resultParams = result.params;
                        // Linear mix: start 10 and end 20 at fraction 0.3 give 20 × 0.3 + 0.7 × 10
                        // = 13.
                        resultParams[j] = end.params[j] * fractionF + (1.0f - fractionF) * startParams[j];
                        j++;
                    }
                }
                return (PathNode[]) cache;
            default:
                Float startValue = (Float) startObj;
                Float endValue = (Float) endObj;
                // In this mode cache must already hold a FloatEvaluator. Results below 0.1 become
                // 0, so going from 0 to 0.2 at fraction 0.25 yields 0 instead of 0.05.
                float result = ((FloatEvaluator) cache).evaluate(fractionF, startValue, endValue);
                return result < 0.1f ? 0.0f : result;
        }
    }
}

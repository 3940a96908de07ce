/*
 * Holds the per-axis layout resolution state of one constraint widget, along with the shared steps
 * that resolve it. Static helpers wire ResolutionAnchor objects into a dependency graph, recording
 * targets on the dependent and dependents on the target. applyConstraint reads the resolved
 * positions of the widgets a pair of anchors point at. It derives a still-open size from the
 * match-constraint mode, then places startAnchor and endAnchor from that size and the bias.
 * Subclasses supply reset, canResolve, resolve and applyToWidget.
 */
package unnamed;

public abstract class ConstraintWidgetState implements WidgetRun {

    /**
     * The widget this run refers to.
     */
    public ConstraintWidget widget;

    /**
     * Used to resolve offset between widgets.
     */
    public final ResolutionAnchor startAnchor = new ResolutionAnchor(this);
    /**
     * Used to resolve offset between widgets.
     */
    public final ResolutionAnchor endAnchor = new ResolutionAnchor(this);

    public int orientation = 1;

    /**
     * The dimension dependency of the run.
     */
    public final DependencyNode dimensionNode = new DependencyNode(this);
    public WidgetRunGroup group;
    public int groupIndex = 0;
    /**
     * Selects how applyConstraint derives an unresolved size: 0 fills the space between targets, 1
     * takes the wrap value capped by that space, 2 scales the parent's size, and 3 follows the
     * opposite axis through the dimension ratio.
     */
    public int matchConstraintMode;

    public boolean resolved = false;
    public int resolutionState;

    public ConstraintWidgetState(ConstraintWidget widget) {
        this.widget = widget;
    }

    /**
     * Makes constraintAnchor depend on target at a fixed offset of radius, linking both directions
     * so the target lists it as a dependent.
     */
    public static void connect(ResolutionAnchor constraintAnchor,
                               ResolutionAnchor target, int radius) {
        constraintAnchor.targets.add(target);
        constraintAnchor.offset = radius;
        target.dependents.add(constraintAnchor);
    }

    /**
     * Returns the resolved size of this run or 0 if not resolved
     *
     * @return resolved dimension of the run
     */
    public long getResolvedSize() {
        if (dimensionNode.resolved) {
            return dimensionNode.value;
        }
        return 0;
    }

    /**
     * Returns the resolution anchor of the widget the given anchor is connected to,
     * or null if it is not connected.
     *
     * @param anchor the anchor we are trying to resolve
     * @return the target anchor used to resolve it
     */
    public static ResolutionAnchor findTargetAnchor(Anchor anchor) {
        Anchor target = anchor.target;
        if (target == null) {
            return null;
        }
        ConstraintWidget targetWidget = target.owner;
        // Side indexes 1 and 3 select the horizontal run and 2 and 4 the vertical run, while 5
        // selects the vertical baseline; any other index yields null.
        int side = Flags.toSideIndex(target.type);
        ResolutionAnchor result;
        switch (side) {
            case 1: {
                result = targetWidget.horizontalRun.startAnchor;
                break;
            }
            case 2: {
                result = targetWidget.verticalRun.startAnchor;
                break;
            }
            case 3: {
                result = targetWidget.horizontalRun.endAnchor;
                break;
            }
            case 4: {
                result = targetWidget.verticalRun.endAnchor;
                break;
            }
            case 5: {
                result = targetWidget.verticalRun.baselineAnchor;
                break;
            }
            default: {
                result = null;
                break;
            }
        }
        return result;
    }

    /**
     * static method that returns a resolution anchor based on the current run orientation.
     * If orientation is horizontal, only return a HORIZONTAL anchor. If vertical, only
     * return a VERTICAL anchor.
     */
    public static ResolutionAnchor findTargetAnchorFor(Anchor anchor, int orientation) {
        Anchor target = anchor.target;
        if (target == null) {
            return null;
        }
        ConstraintWidget targetWidget = target.owner;
        // Orientation 0 picks the horizontal run and any other value the vertical run; the side
        // index then only chooses start or end, so side 2 with orientation 0 still returns the
        // horizontal start anchor, and a baseline side gives null.
        ConstraintWidgetState targetRun =
                orientation == 0 ? targetWidget.horizontalRun : targetWidget.verticalRun;
        int side = Flags.toSideIndex(target.type);
        ResolutionAnchor result;
        switch (side) {
            case 1:
            case 2: {
                result = targetRun.startAnchor;
                break;
            }
            case 3:
            case 4: {
                result = targetRun.endAnchor;
                break;
            }
            default: {
                result = null;
                break;
            }
        }
        return result;
    }

    public final void connectWithDimension(ResolutionAnchor constraintAnchor, ResolutionAnchor target,
                                           int dimension, DependencyNode dependency) {
        // The anchor now waits on both the target and this run's dimensionNode, while the separate
        // dependency node is told to notify it.
        constraintAnchor.targets.add(target);
        constraintAnchor.targets.add(this.dimensionNode);

        constraintAnchor.dimensionType = dimension;
        constraintAnchor.dimension = dependency;

        target.dependents.add(constraintAnchor);
        dependency.dependents.add(constraintAnchor);
    }

    /**
     * Raises value to the axis minimum, then lowers it to the maximum only when that maximum is
     * positive, so 0 or less means no cap; orientation 0 uses width limits. With minWidth 80 and
     * maxWidth 0, value 50 gives 80; with minWidth 0 and maxWidth 200, value 300 gives 200.
     */
    public final int clampToLimits(int value, int orientation) {
        int result = value;
        if (orientation == 0) {
            int maxWidth = widget.maxWidth;
            result = Math.max(widget.minWidth, result);
            if (maxWidth > 0) {
                result = Math.min(maxWidth, result);
            }
            if (result != value) {
                return result;
            }
        } else {
            int maxHeight = widget.maxHeight;
            result = Math.max(widget.minHeight, result);
            if (maxHeight > 0) {
                result = Math.min(maxHeight, result);
            }
            if (result != value) {
                return result;
            }
        }
        return value;
    }

    public abstract void reset();

    /**
     * Return true if the widget is resolved for this Run
     */
    public abstract boolean canResolve();

    public abstract void resolve();

    /**
     * Update the widget with its resolved attributes
     */
    public abstract void applyToWidget();

    public final void applyConstraint(Anchor start, Anchor end, int orientation) {
        ResolutionAnchor startResolution = findTargetAnchor(start);
        ResolutionAnchor endResolution = findTargetAnchor(end);
        // Both target anchors must already be resolved; otherwise the method returns without
        // touching this run.
        if (!startResolution.resolved || !endResolution.resolved) {
            return;
        }
        // Margins move both edges inward: targets at 0 and 300 with margins of 16 give 16 and 284,
        // a distance of 268.
        int startPosition = startResolution.value + start.getMargin();
        int endPosition = endResolution.value - end.getMargin();
        int distance = endPosition - startPosition;
        if (!dimensionNode.resolved && resolutionState == 3) {
            switch (matchConstraintMode) {
                case 3: {
                    ConstraintWidget widget = this.widget;
                    ConstraintWidgetState horizontalRun = widget.horizontalRun;
                    // If both axes follow the ratio, neither can supply the other, so the size
                    // stays open.
                    if (horizontalRun.resolutionState == 3
                            && horizontalRun.matchConstraintMode == 3) {
                        ConstraintWidgetState verticalRun = widget.verticalRun;
                        if (verticalRun.resolutionState == 3
                                && verticalRun.matchConstraintMode == 3) {
                            break;
                        }
                    }
                    ConstraintWidgetState oppositeRun =
                            orientation == 0 ? widget.verticalRun : widget.horizontalRun;
                    if (oppositeRun.dimensionNode.resolved) {
                        float ratio = widget.dimensionRatio;
                        // Vertical size is the opposite size divided by the ratio, and horizontal
                        // size is multiplied by it, each rounded by adding 0.5 before truncating:
                        // opposite 200 with ratio 2.0 gives 100 vertically and 400 horizontally.
                        dimensionNode.resolve((int)((orientation == 1)
                                ? (oppositeRun.dimensionNode.value / ratio + 0.5f)
                                : (oppositeRun.dimensionNode.value * ratio + 0.5f)));
                    }
                    break;
                }
                case 2: {
                    ConstraintWidget parent = widget.parentWidget;
                    if (parent != null) {
                        ConstraintWidgetState parentRun =
                                (orientation == 0) ? parent.horizontalRun : parent.verticalRun;
                        if (parentRun.dimensionNode.resolved) {
                            float ratio = (orientation == 0)
                                    ? this.widget.horizontalRatio : this.widget.verticalRatio;
                            dimensionNode.resolve(clampToLimits((int)
                                    (0.5f + parentRun.dimensionNode.value * ratio), orientation));
                        }
                    }
                    break;
                }
                case 1: {
                    int value = dimensionNode.wrapValue;
                    dimensionNode.resolve(Math.min(clampToLimits(value, orientation), distance));
                    break;
                }
                case 0: {
                    dimensionNode.resolve(clampToLimits(distance, orientation));
                    break;
                }
            }
        }
        if (dimensionNode.resolved) {
            // An exact fit puts the edges on the margin-adjusted positions; otherwise the bias
            // spreads the leftover space.
            if (dimensionNode.value == distance) {
                startAnchor.resolve(startPosition);
                endAnchor.resolve(endPosition);
            } else {
                float bias = orientation == 0 ? widget.horizontalBias : widget.verticalBias;
                int size = dimensionNode.value;
                // When both sides target the same anchor, margins are dropped and the run is
                // centered on that point: value 100 and size 40 place it from 80 to 120.
                if (startResolution == endResolution) {
                    startPosition = startResolution.value;
                    endPosition = endResolution.value;
                    bias = 0.5f;
                }
                // With positions 0 and 100, size 60 and bias 0.3, the start is 0.5 + 40 * 0.3 =
                // 12.5, truncated to 12, and the end is 72.
                startAnchor.resolve((int)(startPosition + 0.5f + (endPosition - startPosition - size) * bias));
                endAnchor.resolve(startAnchor.value + dimensionNode.value);
            }
        }
    }

}

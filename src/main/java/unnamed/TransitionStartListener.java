/*
 * Starts a pending scene transition on the next pre-draw of its scene root. It first records the
 * transition as running for that root. It then pairs captured start and end values by view, name,
 * id and item id, and stops conflicting running animators in the same window. Finally it creates
 * and runs the new animators. If the root detaches first, the transition is cancelled instead, and
 * each path unregisters both callbacks so only one of them ever acts.
 */
package unnamed;

import android.animation.Animator;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowId;

import java.util.ArrayList;

public final class TransitionStartListener implements ViewTreeObserver.OnPreDrawListener, View.OnAttachStateChangeListener {
    /**
     * Both fields must be set before the listener is registered on the root.
     */
    public ViewGroup sceneRoot;
    public Transition2 transition;

    @Override // android.view.ViewTreeObserver.OnPreDrawListener
    public final boolean onPreDraw() {
        Transition2 transition = this.transition;
        ViewGroup viewGroup = this.sceneRoot;
        // Both callbacks are removed first so this work runs once and a later detach cannot cancel
        // a transition that has already started.
        viewGroup.getViewTreeObserver().removeOnPreDrawListener(this);
        viewGroup.removeOnAttachStateChangeListener(this);
        // The root may no longer be pending, for example after a detach. In that case nothing
        // starts, and returning true still lets the frame draw.
        if (!SceneTransitions.pendingSceneRoots.remove(viewGroup)) {
            return true;
        }
        TransitionMap runningTransitions = SceneTransitions.getRunningTransitions();
        ArrayList transitions = (ArrayList) runningTransitions.get(viewGroup);
        ArrayList previousTransitions = null;
        if (transitions == null) {
            transitions = new ArrayList();
            runningTransitions.put(viewGroup, transitions);
        } else if (transitions.size() > 0) {
            // Earlier transitions are copied before this one is added, so only those are resumed
            // below.
            previousTransitions = new ArrayList(transitions);
        }
        transitions.add(transition);
        transition.addListener(new TransitionEndRemover(this, runningTransitions));
        transition.captureValues(viewGroup, false);
        if (previousTransitions != null) {
            int count = previousTransitions.size();
            for (int i = 0; i < count; i++) {
                ((Transition2) previousTransitions.get(i)).resume(viewGroup);
            }
        }
        // New parallel lists are created, where index i in each forms one start/end pair, so pairs
        // from a previous run are discarded.
        transition.startValuesList = new ArrayList();
        transition.endValuesList = new ArrayList();
        DuplicateDetector startMaps = transition.startValues;
        DuplicateDetector endMaps = transition.endValues;
        // Copies of the view maps are taken so matching can remove entries without touching the
        // transition's own maps. Whatever is left after all passes is unmatched.
        ArrayMap unmatchedStart = new TransitionMap((TransitionMap) startMaps.viewMap);
        ArrayMap unmatchedEnd = new TransitionMap((TransitionMap) endMaps.viewMap);
        // Passes run in matchOrder sequence: 1 pairs the same View instance, 2 by name, 3 by view
        // id and 4 by item id. A view paired in an earlier pass has been removed, so a later pass
        // cannot pair it again.
        for (int i = 0; i < transition.matchOrder.length; i++) {
            int matchType = transition.matchOrder[i];
            if (matchType == 1) {
                // This loop walks backwards because removeAt shifts the indices of later entries.
                for (int index = unmatchedStart.size - 1; index >= 0; index--) {
                    View view = (View) unmatchedStart.keyAt(index);
                    if (view != null && transition.isValidTarget(view)) {
                        TransitionValues endValues = (TransitionValues) unmatchedEnd.remove(view);
                        if (endValues != null && transition.isValidTarget(endValues.view)) {
                            TransitionValues startValues = (TransitionValues) unmatchedStart.removeAt(index);
                            transition.startValuesList.add(startValues);
                            transition.endValuesList.add(endValues);
                        }
                    }
                }
            } else if (matchType == 2) {
                ArrayMap startNames = (TransitionMap) startMaps.nameMap;
                ArrayMap endNames = (TransitionMap) endMaps.nameMap;
                int count = startNames.size;
                for (int j = 0; j < count; j++) {
                    View startView = (View) startNames.valueAt(j);
                    if (startView != null && transition.isValidTarget(startView)) {
                        View endView = (View) endNames.get(startNames.keyAt(j));
                        if (endView != null && transition.isValidTarget(endView)) {
                            TransitionValues startValues = (TransitionValues) unmatchedStart.get(startView);
                            TransitionValues endValues = (TransitionValues) unmatchedEnd.get(endView);
                            // A pair is made only when both views are still unmatched, meaning no
                            // earlier pass claimed either of them.
                            if (startValues != null && endValues != null) {
                                transition.startValuesList.add(startValues);
                                transition.endValuesList.add(endValues);
                                unmatchedStart.remove(startView);
                                unmatchedEnd.remove(endView);
                            }
                        }
                    }
                }
            } else if (matchType == 3) {
                SparseArray startIds = (SparseArray) startMaps.viewIdMap;
                SparseArray endIds = (SparseArray) endMaps.viewIdMap;
                int count = startIds.size();
                for (int j = 0; j < count; j++) {
                    View startView = (View) startIds.valueAt(j);
                    if (startView != null && transition.isValidTarget(startView)) {
                        View endView = (View) endIds.get(startIds.keyAt(j));
                        if (endView != null && transition.isValidTarget(endView)) {
                            TransitionValues startValues = (TransitionValues) unmatchedStart.get(startView);
                            TransitionValues endValues = (TransitionValues) unmatchedEnd.get(endView);
                            if (startValues != null && endValues != null) {
                                transition.startValuesList.add(startValues);
                                transition.endValuesList.add(endValues);
                                unmatchedStart.remove(startView);
                                unmatchedEnd.remove(endView);
                            }
                        }
                    }
                }
            } else if (matchType == 4) {
                IdMap startItemIds = (IdMap) startMaps.itemIdMap;
                IdMap endItemIds = (IdMap) endMaps.itemIdMap;
                int count = startItemIds.size();
                for (int j = 0; j < count; j++) {
                    View startView = (View) startItemIds.valueAt(j);
                    if (startView != null && transition.isValidTarget(startView)) {
                        View endView = (View) endItemIds.get(startItemIds.keyAt(j));
                        if (endView != null && transition.isValidTarget(endView)) {
                            TransitionValues startValues = (TransitionValues) unmatchedStart.get(startView);
                            TransitionValues endValues = (TransitionValues) unmatchedEnd.get(endView);
                            if (startValues != null && endValues != null) {
                                transition.startValuesList.add(startValues);
                                transition.endValuesList.add(endValues);
                                unmatchedStart.remove(startView);
                                unmatchedEnd.remove(endView);
                            }
                        }
                    }
                }
            }
        }
        // Leftover start values get a null end and leftover end values get a null start, so both
        // lists keep the same length.
        for (int i = 0; i < unmatchedStart.size; i++) {
            TransitionValues values = (TransitionValues) unmatchedStart.valueAt(i);
            if (transition.isValidTarget(values.view)) {
                transition.startValuesList.add(values);
                transition.endValuesList.add(null);
            }
        }
        for (int i = 0; i < unmatchedEnd.size; i++) {
            TransitionValues values = (TransitionValues) unmatchedEnd.valueAt(i);
            if (transition.isValidTarget(values.view)) {
                transition.endValuesList.add(values);
                transition.startValuesList.add(null);
            }
        }
        ArrayMap runningAnimators = Transition2.getRunningAnimators();
        int animatorCount = runningAnimators.size;
        WindowId windowId = viewGroup.getWindowId();
        // This loop walks backwards because entries may be removed while iterating. Only animators
        // whose recorded window matches the scene root's window are considered.
        for (int i = animatorCount - 1; i >= 0; i--) {
            Animator animator = (Animator) runningAnimators.keyAt(i);
            if (animator != null) {
                AnimationInfo animationInfo = (AnimationInfo) runningAnimators.get(animator);
                if (animationInfo != null) {
                    Transition2 runningTransition = animationInfo.transition;
                    View view = animationInfo.view;
                    if (view != null && windowId.equals(animationInfo.windowId)) {
                        TransitionValues oldValues = animationInfo.values;
                        TransitionValues startValues = transition.getStartValues(view, true);
                        TransitionValues endValues = transition.getEndValues(view, true);
                        // When neither lookup finds values, the raw end view map is used as a
                        // fallback.
                        if (startValues == null && endValues == null) {
                            endValues = (TransitionValues) ((TransitionMap) transition.endValues.viewMap).get(view);
                        }
                        // An older animator is stopped only if this transition has values for its
                        // view and the older transition reports that a change is needed. A started
                        // animator is cancelled, while one that has not started is just dropped
                        // from the map.
                        if ((startValues != null || endValues != null) && runningTransition.isTransitionRequired(oldValues, endValues)) {
                            if (animator.isRunning() || animator.isStarted()) {
                                animator.cancel();
                            } else {
                                runningAnimators.remove(animator);
                            }
                        }
                    }
                }
            }
        }
        // Animators are built from the paired lists and then run, after conflicting animators have
        // been cleared.
        transition.createAnimators(viewGroup, transition.startValues, transition.endValues, transition.startValuesList, transition.endValuesList);
        transition.runAnimators();
        return true;
    }

    @Override // android.view.View.OnAttachStateChangeListener
    public final void onViewAttachedToWindow(View view) {
    }

    /**
     * Aborts before the first draw by removing both callbacks and the pending mark. It then
     * resumes any transitions already running on the root and cancels this one.
     */
    @Override // android.view.View.OnAttachStateChangeListener
    public final void onViewDetachedFromWindow(View view) {
        ViewGroup viewGroup = this.sceneRoot;
        viewGroup.getViewTreeObserver().removeOnPreDrawListener(this);
        viewGroup.removeOnAttachStateChangeListener(this);
        SceneTransitions.pendingSceneRoots.remove(viewGroup);
        ArrayList transitions = (ArrayList) SceneTransitions.getRunningTransitions().get(viewGroup);
        if (transitions != null && transitions.size() > 0) {
            int count = transitions.size();
            for (int i = 0; i < count; i++) {
                ((Transition2) transitions.get(i)).resume(viewGroup);
            }
        }
        this.transition.cancelTransition(true);
    }
}

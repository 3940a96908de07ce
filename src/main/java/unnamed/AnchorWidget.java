package unnamed;

public final class AnchorWidget extends ci0 {

    public boolean dirty;
    /**
     * -1 means unset; b adds the ratio row only when both margins are also -1.
     */
    public float ratioValue = -1;
    /**
     * -1 means unset; any other value, zero included, takes precedence over endMargin and
     * ratioValue in b.
     */
    public int startMargin = -1;
    public int endMargin = -1;
    public Anchor anchor = J;
    public int orientation = 0;

    /**
     * Starts in orientation 0, so J is the active anchor; setOrientation repeats this rebuild
     * whenever the anchor changes.
     */
    public AnchorWidget() {
        R.clear();
        R.add(anchor);
        int max = Q.length;
        for (int i = 0; i < max; i = i + 1) {
            Q[i] = anchor;
        }
    }

    /**
     * A and B both report the pending dirty flag, which setAnchorOffset sets and the resolved
     * branch of b clears.
     */
    @Override
    public final boolean A() {
        return dirty;
    }

    @Override
    public final boolean B() {
        return dirty;
    }

    /**
     * Returns without change when T is null. Orientation 1 puts the value in Y with Z at 0 and
     * passes T.k() to L; any other orientation swaps these roles and passes T.q() to O.
     */
    @Override
    public final void Q(q92 system, boolean b) {
        if (T == null) {
            return;
        }
        int left = q92.n(anchor);
        if (orientation == 1) {
            Y = left;
            Z = 0;
            L(T.k());
            O(0);
        } else {
            Y = 0;
            Z = left;
            O(T.q());
            L(0);
        }
    }

    /**
     * Stores the offset on the anchor and sets dirty, so the next b takes the resolved branch,
     * which fixes the anchor and skips the margin and ratio equations.
     */
    public final void setAnchorOffset(int offset) {
        anchor.setResolvedValue(offset);
        dirty = true;
    }

    public final void setOrientation(int orientation) {
        // Setting the same orientation does nothing, so R and Q are rebuilt only when the anchor
        // actually changes.
        if (this.orientation != orientation) {
            this.orientation = orientation;
            R.clear();
            if (this.orientation==1) {
                anchor = I;
            } else {
                anchor = J;
            }
            R.add(anchor);
            for (int i = 0; i < Q.length; i = i +1) {
                Q[i] = anchor;
            }
        }
    }


    @Override
    public final void b(q92 system, boolean b) {
        Anchor left;
        Anchor right;
        boolean forced1 = false;
        di0 parent = (di0) T;
        if (parent == null) {
            return;
        }
        // Parent anchors 2 and 4 and column 0 of p0 are the defaults, used by orientation 1.
        // Orientation 0 replaces them with 3, 5 and column 1 below; any orientation other than 0
        // keeps the defaults.
        left = parent.i(2);
        right = parent.i(4);
        if (T != null && T.p0[0] == 2) {
            forced1 = true;
        }
        if (orientation == 0) {
            left = parent.i(3);
            right = parent.i(5);
            if (T != null && T.p0[1] == 2) {
                forced1 = true;
            } else {
                forced1 = false;
            }
        }
        // Resolved branch: the anchor variable is set to the stored offset, and the f relations
        // with 0 and 5 are added only when forced1 holds. Dirty is then cleared and the method
        // returns, so none of the margin or ratio cases below are added.
        if (dirty) {
            if (anchor.resolved) {
                kz3 parentTop = system.k(anchor);
                system.d(parentTop, anchor.getResolvedValue());
                if (startMargin != -1) {
                    if (forced1) {
                        system.f(system.k(right), parentTop, 0, 5);
                    }
                } else if (endMargin != -1) {
                    if (forced1) {
                        kz3 parentBottom = system.k(right);
                        system.f(parentTop, system.k(left), 0, 5);
                        system.f(parentBottom, parentTop, 0, 5);
                    }
                }
                dirty = false;
                return;
            }
        }
        // Margins are measured from the left-side parent anchor. endMargin is passed negated
        // against the right-side one, so endMargin 16 gives e(anchor, right, -16, 8).
        if (startMargin != -1) {
            kz3 solverVariable = system.k(anchor);
            system.e(solverVariable, system.k(left), startMargin, 8);
            if (forced1) {
                system.f(system.k(right), solverVariable, 0, 5);
            }
        } else if (endMargin != -1) {
            kz3 solverVariable = system.k(anchor);
            kz3 parentBottom = system.k(right);
            system.e(solverVariable, parentBottom, -endMargin, 8);
            if (forced1) {
                system.f(solverVariable, system.k(left), 0, 5);
                system.f(parentBottom, solverVariable, 0, 5);
            }
        } else if (ratioValue != -1) {
            kz3 solverVariable = system.k(anchor);
            kz3 parentBottom = system.k(right);
            float ratio = ratioValue;
            SolverRow row = system.l();
            row.variables.put(solverVariable, -1);
            row.variables.put(parentBottom, ratio);
            system.c(row);
        }
    }

    @Override
    public final boolean c() {
        return true;
    }

    @Override
    public final Anchor i(int anchorType) {
        // Sides 1 and 3 are answered only in orientation 1, and sides 2 and 4 only in orientation
        // 0; any other side, or a mismatched orientation, returns null.
        int side = Flags.ordinalOf(anchorType);
        if (side == 1 || side == 3) {
            if (orientation==1) {
                return anchor;
            }
        }
        if (side == 2 || side == 4) {
            if (orientation == 0) {
                return anchor;
            }
        }
        return null;
    }
}

/*
 * Computes the position and velocity of a damped spring pulled toward finalPosition, using the
 * closed-form solution instead of stepping it. The first update derives the roots or the damped
 * frequency from naturalFrequency and dampingRatio, then freezes them, so those must be set before
 * that call. finalPosition must also be set, or update logs an error and returns null. Each call
 * solves from the given position and velocity over elapsedTime and writes into one shared
 * MotionState that later calls overwrite.
 */
package unnamed;

public final class DampedSpring {

    public double initialPosition;
    public double initialVelocity;
    public double overdampedRootOne;
    public double overdampedRootTwo;
    /**
     * Defaults give ω = √1500 ≈ 38.7 rad/s and ζ = 0.5, an underdamped spring.
     */
    public double naturalFrequency = Math.sqrt(1500.0);
    public double dampingRatio = 0.5;
    /**
     * Double.MAX_VALUE means unset; update refuses to run until a target is assigned.
     */
    public double finalPosition = Double.MAX_VALUE;
    public boolean initialized = false;
    public double dampedFrequency;
    public final MotionState output = new MotionState(0);

    public final MotionState update(double position, double velocity, long elapsedTime) {
        if (!this.initialized) {
            if (!(this.finalPosition == Double.MAX_VALUE)) {
                // For ζ > 1 there are two real roots, r = −ζω ± ω√(ζ²−1); for example ζ = 2 and ω
                // = 10 give about −2.68 and −37.32.
                if (dampingRatio > 1.0) {
                    overdampedRootOne =
                            (-dampingRatio * naturalFrequency + naturalFrequency * Math.sqrt(this.dampingRatio * this.dampingRatio - 1));
                    overdampedRootTwo =
                            (-dampingRatio * naturalFrequency - naturalFrequency * Math.sqrt(this.dampingRatio * this.dampingRatio - 1));
                } else if (dampingRatio >= 0 && dampingRatio < 1) {
                    dampedFrequency = naturalFrequency * Math.sqrt(1 - dampingRatio * dampingRatio);
                }
                this.initialized = true;
            } else {
                LogUtil.i( "Error: Final position of the spring must be set before the animation starts");
                return null;
            }
        }

        // elapsedTime is in milliseconds; for example 16 ms becomes 0.016 s.
        var deltaT = elapsedTime / 1000.0;

        // Solves in coordinates relative to the target so the rest point is 0; finalPosition is
        // added back to the result.
        position -= this.finalPosition;
        double position1;
        double velocity1;

        if (this.dampingRatio > 1) {
            // Constants chosen so x(0) = position and x'(0) = velocity: c2 = (r2·x0 − v0)/(r2 −
            // r1) and c1 = x0 − c2, with c1 paired to r2.
            var coeffTwo =
                    ((this.overdampedRootTwo * position) - velocity)
                            / (this.overdampedRootTwo - this.overdampedRootOne);
            var coeffOne = position - coeffTwo;

            position1 =
                    (coeffOne * Math.pow(Math.E, this.overdampedRootTwo * deltaT)
                            + coeffTwo * Math.pow(Math.E, this.overdampedRootOne * deltaT));
            velocity1 =
                    ((this.overdampedRootTwo * coeffOne * Math.pow(Math.E, this.overdampedRootTwo * deltaT))
                            + this.overdampedRootOne * coeffTwo * Math.pow(Math.E, this.overdampedRootOne * deltaT));

        } else if (dampingRatio == 1) {
            var coeffTwo = velocity + (this.naturalFrequency * position);
            var coeffOne = position;

            position1 = ((coeffOne + coeffTwo * deltaT) * Math.pow(Math.E, -this.naturalFrequency * deltaT));
            velocity1 =
                    (Math.pow(Math.E, -this.naturalFrequency * deltaT) * (coeffOne + coeffTwo * deltaT) * -this.naturalFrequency
                            + coeffTwo * Math.pow(Math.E, -this.naturalFrequency * deltaT));

        } else {
            // Underdamped: a decaying cosine and sine mix whose sine coefficient (ζω·x0 + v0)/ωd
            // makes the starting velocity match.
            var dampedFreq = this.dampedFrequency;

            var cosCoeff = position;
            var sinCoeff = (1.0 / dampedFreq)
                    * ((this.dampingRatio * this.naturalFrequency * position) + velocity);
            position1 =
                    (Math.pow(Math.E, -this.dampingRatio * this.naturalFrequency * deltaT)
                            * (((cosCoeff * Math.cos(dampedFreq * deltaT)) + (sinCoeff * Math.sin(dampedFreq * deltaT)))));
            velocity1 =
                    ((-this.naturalFrequency * position1 * this.dampingRatio)
                            + (Math.pow(Math.E, -this.naturalFrequency * this.dampingRatio * deltaT)
                            * (((-dampedFreq * cosCoeff) * Math.sin(dampedFreq * deltaT))
                            + ((dampedFreq * sinCoeff) * Math.cos(dampedFreq * deltaT)))));
        }

        // Shifts back to absolute position and narrows to float in the shared output.
        this.output.value = (float) (position1 + finalPosition);
        this.output.velocity = (float) velocity1;

        return this.output;
    }

    public DampedSpring() {
    }

    /**
     * Sets the target so the first update can initialize.
     */
    public DampedSpring(float finalPosition) {
        this.finalPosition = finalPosition;
    }
}

/*
 * Three signature modes as plain constants with no extra state.
 */
package unnamed;

public enum SignatureMode {

    DEFAULT,

    SIGNED,

    FIXED

}

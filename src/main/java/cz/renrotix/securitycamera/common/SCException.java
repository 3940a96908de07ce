/*
 * Plain checked exception that carries at most a message.
 */
package cz.renrotix.securitycamera.common;

public class SCException extends Exception {

    public SCException() {
        // Default constructor
        super();
    }

    public SCException(String message) {
        super(message);
    }
}

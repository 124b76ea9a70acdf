/*
 * Stand-in for the face SDK com.biolive.face, which no registry serves: its error.
 */
package com.biolive.face;

public class FaceException extends Exception {

    private static final long serialVersionUID = 1L;

    public FaceException(String message) {
        super(message);
    }

}

/*
 * Thrown by FaceMatchingToolkit.findFace when detection reports more than one face in the image.
 */
package selvivia.face.services.matching.exception;

import com.biolive.face.FaceException;

public class TooManyFacesException extends FaceException {

    private static final long serialVersionUID = 1L;

    public TooManyFacesException() {
        super("More than one face found");
    }

}

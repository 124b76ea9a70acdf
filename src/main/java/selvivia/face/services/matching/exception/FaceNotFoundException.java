/*
 * Thrown by FaceMatchingToolkit.findFace when detection reports no face in the image.
 */
package selvivia.face.services.matching.exception;

import com.biolive.face.FaceException;

public class FaceNotFoundException extends FaceException {

    private static final long serialVersionUID = 1L;

    public FaceNotFoundException() {
        super("No face found");
    }

}

/*
 * Thrown by FaceMatchingToolkit.findFace for a null image, which ImageIO.read returns for bytes it
 * cannot decode.
 */
package selvivia.face.services.matching.exception;

import com.biolive.face.FaceException;

public class UnsupportedImageFormatException extends FaceException {

    private static final long serialVersionUID = 1L;

    public UnsupportedImageFormatException() {
        super("Unsupported image format");
    }

}

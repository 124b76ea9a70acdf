package selvivia.face.services.matching;

import lombok.Data;

/**
 * Settings that FaceMatchingToolkit hands the face SDK.
 */
@Data
public class FaceMatchingConfig {

    /** Smallest width and height, in pixels, of a face that detection reports. */
    private int minFaceSize = 20;

}

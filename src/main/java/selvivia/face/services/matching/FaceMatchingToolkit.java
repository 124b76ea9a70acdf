package selvivia.face.services.matching;

import selvivia.face.services.matching.exception.FaceNotFoundException;
import selvivia.face.services.matching.exception.TooManyFacesException;
import selvivia.face.services.matching.exception.UnsupportedImageFormatException;

import com.biolive.face.FaceEngine;
import com.biolive.face.FaceException;
import com.biolive.face.FaceModel;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Wraps the face SDK: exists only once the SDK's licence has passed, and releases it on close.
 */
public class FaceMatchingToolkit implements AutoCloseable {

    private final FaceEngine engine;
    private final FaceMatchingConfig config;

    /**
     * Obtains a licence from the licence server at host:port. A refused licence throws FaceException.
     */
    public FaceMatchingToolkit(String libraryPath, String host, int port, String user, String password,
            String uniqueId, FaceMatchingConfig config) throws FaceException {
        this.engine = FaceEngine.obtainRemoteLicense(libraryPath, host, port, user, password, uniqueId);
        this.config = config;
    }

    /**
     * Obtains a local licence from the product code. A refused licence throws FaceException.
     */
    public FaceMatchingToolkit(String libraryPath, String productCode, FaceMatchingConfig config) throws FaceException {
        this.engine = FaceEngine.obtainLocalLicense(libraryPath, productCode);
        this.config = config;
    }

    /**
     * Returns the image's one face. A null image, no face or more than one face throws.
     */
    public Rectangle findFace(BufferedImage image)
            throws UnsupportedImageFormatException, FaceNotFoundException, TooManyFacesException {
        if (image == null) {
            throw new UnsupportedImageFormatException();
        }
        List<Rectangle> faces = engine.detectFaces(image, config.getMinFaceSize());
        if (faces.isEmpty()) {
            throw new FaceNotFoundException();
        }
        if (faces.size() > 1) {
            throw new TooManyFacesException();
        }
        return faces.get(0);
    }

    /**
     * Returns the model bytes of the one face in the photo, which getModel reads back.
     */
    public byte[] obtenirModel(byte[] faceImage) throws FaceException, IOException {
        return model(ImageIO.read(new ByteArrayInputStream(faceImage))).toBytes();
    }

    /**
     * Reads a model from obtenirModel's bytes. Null or unreadable bytes throw IOException.
     */
    public FaceModel getModel(byte[] model) throws IOException, FaceException {
        return FaceModel.fromBytes(model);
    }

    /**
     * Returns the best score, 0-100, of the probes' faces against the gallery; 0 for no probes.
     */
    public int getScore(FaceModel gallery, Collection<BufferedImage> probe) throws FaceException {
        int best = 0;
        for (BufferedImage image : probe) {
            best = Math.max(best, engine.match(gallery, model(image)));
        }
        return best;
    }

    /**
     * Scores the probes against the gallery image's one face.
     */
    public int getScore(BufferedImage gallery, Collection<BufferedImage> probe) throws FaceException {
        return getScore(model(gallery), probe);
    }

    /**
     * Returns the image as PNG bytes.
     */
    public byte[] convertToByteArray(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private FaceModel model(BufferedImage image) throws FaceException {
        return engine.createModel(image, findFace(image));
    }

    @Override
    public void close() {
        engine.close();
    }

}

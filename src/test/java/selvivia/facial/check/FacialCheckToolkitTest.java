/*
 * Tests FacialCheckToolkit, the error codes and MetaImageToolkit on synthetic photos: white
 * 200x120 images with black shapes. The engine's detectFaces reports each connected dark region at
 * least minFaceSize (20) pixels wide and high as one face, and createModel samples an 8x8 grey
 * grid inside its box. Because the engine's licence calls always throw, licensed() builds the
 * matching toolkit without its constructor and injects it by reflection.
 */
package selvivia.facial.check;

import static org.junit.jupiter.api.Assertions.*;
import static selvivia.facial.check.exception.FacialCheckErrorCode.*;

import selvivia.face.services.matching.FaceMatchingConfig;
import selvivia.face.services.matching.FaceMatchingToolkit;
import selvivia.facial.check.application.FacialCheckToolkit;
import selvivia.facial.check.dto.FacialCheckConfigDTO;
import selvivia.facial.check.dto.FacialCheckRequestDTO;
import selvivia.facial.check.exception.FacialCheckErrorCode;
import selvivia.facial.check.exception.FacialCheckException;
import selvivia.facial.check.toolkits.MetaImageToolkit;

import com.biolive.face.FaceEngine;
import com.drew.imaging.ImageProcessingException;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.objenesis.ObjenesisStd;

class FacialCheckToolkitTest {

    /**
     * OVAL spans x 20 to 80 and y 10 to 100, and BOX spans x 120 to 170 and y 20 to 90; both pass
     * the 20-pixel minimum and do not touch, so together they give two faces.
     */
    private static final Shape OVAL = new Ellipse2D.Double(20, 10, 60, 90);
    private static final Shape BOX = new Rectangle(120, 20, 50, 70);

    /** A white photo with dark shapes: the stand-in SDK's faces. */
    private static BufferedImage photo(Shape... faces) {
        // With no shapes there is no dark pixel, so detection reports no face.
        BufferedImage image = new BufferedImage(200, 120, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 200, 120);
        g.setColor(Color.BLACK);
        for (Shape face : faces) {
            g.fill(face);
        }
        return image;
    }

    private static byte[] png(Shape... faces) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(photo(faces), "png", out);
        return out.toByteArray();
    }

    private static FacialCheckRequestDTO request(byte[] candidate, byte[] probe) {
        FacialCheckRequestDTO request = new FacialCheckRequestDTO();
        request.setCandidate(candidate);
        request.setProbe(List.of(Base64.getEncoder().encodeToString(probe)));
        return request;
    }

    /**
     * Fails the test when the call throws nothing or an exception of another type.
     */
    private static List<FacialCheckErrorCode> codes(Executable call) {
        return assertThrows(FacialCheckException.class, call).getErrorCodes();
    }

    /** The toolkit as its constructor leaves it once the licence has passed, made behind the licence. */
    private static FacialCheckToolkit licensed() throws Exception {
        // Objenesis skips all constructors, including FaceEngine's private one, so no licence is
        // requested.
        ObjenesisStd objenesis = new ObjenesisStd();
        FaceMatchingToolkit matching = objenesis.newInstance(FaceMatchingToolkit.class);
        set(matching, "engine", objenesis.newInstance(FaceEngine.class));
        set(matching, "config", new FaceMatchingConfig());
        // An empty config is expected not to throw in the constructor; see
        // otherLicenceTypeIsInvalidLicense.
        FacialCheckToolkit toolkit = new FacialCheckToolkit(new FacialCheckConfigDTO());
        set(toolkit, "faceMatchingToolkit", matching);
        return toolkit;
    }

    /**
     * getDeclaredField finds only fields declared by the exact runtime class, so renaming a field
     * makes this throw NoSuchFieldException.
     */
    private static void set(Object target, String name, Object value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    @Test
    void processScoresOwnFaceAboveAnother() throws Exception {
        FacialCheckToolkit toolkit = licensed();
        byte[] candidate = toolkit.obtenirModel(png(OVAL));
        // Two OVAL photos give identical 8x8 models, while BOX is dark at the sample points that
        // fall in OVAL's white corners, so the two models differ there.
        assertTrue(toolkit.process(request(candidate, png(OVAL))) > toolkit.process(request(candidate, png(BOX))));
    }

    @Test
    void processThrowsProbeThenCandidateCodes() throws Exception {
        FacialCheckToolkit toolkit = licensed();
        FacialCheckException e = assertThrows(FacialCheckException.class,
                () -> toolkit.process(request(new byte[] {1}, png())));
        assertEquals(List.of(PROBE_FACE_NOT_FOUND, GENERAL), e.getErrorCodes());
        assertEquals("23", e.getMessage());
        byte[] candidate = toolkit.obtenirModel(png(OVAL));
        assertEquals(List.of(PROBE_UNSUPPORTED_IMAGE_FORMAT),
                codes(() -> toolkit.process(request(candidate, "no image".getBytes()))));
        assertEquals(List.of(PROBE_TOO_MANY_FACES), codes(() -> toolkit.process(request(candidate, png(OVAL, BOX)))));
    }

    @Test
    void obtenirModelNeedsOneFace() throws Exception {
        FacialCheckToolkit toolkit = licensed();
        // For the candidate, the same two failures are expected to map to the CANDIDATE_ codes
        // rather than the PROBE_ ones.
        assertEquals(List.of(CANDIDATE_FACE_NOT_FOUND), codes(() -> toolkit.obtenirModel(png())));
        assertEquals(List.of(CANDIDATE_TOO_MANY_FACES), codes(() -> toolkit.obtenirModel(png(OVAL, BOX))));
    }

    @Test
    void getScoreRanksSameFaceFirst() throws Exception {
        FacialCheckToolkit toolkit = licensed();
        BufferedImage gallery = photo(OVAL);
        assertTrue(toolkit.getScore(gallery, List.of(photo(OVAL))) > toolkit.getScore(gallery, List.of(photo(BOX))));
    }

    @Test
    void checkProbePassesOneFaceAndRejectsNoImage() throws Exception {
        FacialCheckToolkit toolkit = licensed();
        // With one face this returns normally; null is expected to give the unsupported-format
        // code.
        toolkit.checkProbe(photo(OVAL));
        assertEquals(List.of(PROBE_UNSUPPORTED_IMAGE_FORMAT), codes(() -> toolkit.checkProbe(null)));
    }

    @Test
    void convertToByteArrayEnrols() throws Exception {
        FacialCheckToolkit toolkit = licensed();
        // PNG is lossless, so the re-decoded pixels still hold the oval face.
        assertNotNull(toolkit.obtenirModel(toolkit.convertToByteArray(photo(OVAL))));
    }

    @Test
    void refusedLicenceIsInvalidLicense() throws Exception {
        FacialCheckConfigDTO local = new FacialCheckConfigDTO();
        // The lower-case type is expected to fail like REMOTE; either way the engine refuses the
        // licence, and only the toolkit's later calls report it.
        local.setLicenseType("local");
        local.setProductCode("product");
        FacialCheckConfigDTO remote = new FacialCheckConfigDTO();
        remote.setLicenseType("REMOTE");
        remote.setHost("localhost");
        remote.setPort(5000);
        for (FacialCheckConfigDTO config : List.of(local, remote)) {
            FacialCheckToolkit toolkit = new FacialCheckToolkit(config);
            assertEquals(List.of(INVALID_LICENSE), codes(toolkit::ensureFaceMatchingToolkit));
            // One process call is expected to report INVALID_LICENSE twice.
            assertEquals(List.of(INVALID_LICENSE, INVALID_LICENSE), codes(() -> toolkit.process(request(null, png(OVAL)))));
        }
    }

    @Test
    void otherLicenceTypeIsInvalidLicense() throws Exception {
        FacialCheckToolkit toolkit = new FacialCheckToolkit(new FacialCheckConfigDTO());
        assertEquals(List.of(INVALID_LICENSE), codes(toolkit::ensureFaceMatchingToolkit));
        // close is expected not to throw when no licence was obtained.
        toolkit.close();
    }

    @Test
    void checkExifOrientationTurnsPhotoUpright() throws Exception {
        BufferedImage upright = MetaImageToolkit.checkExifOrientation(
                getClass().getResourceAsStream("/orientation6.jpg").readAllBytes());
        // 16x8 with its top-left quarter dark, turned a quarter clockwise
        assertEquals(8, upright.getWidth());
        assertEquals(16, upright.getHeight());
        // The dark quarter, x 0 to 7 and y 0 to 3 of the 16x8 source, lands at x 4 to 7 and y 0 to
        // 7 after the turn, so (6,3) is dark and (1,3) is light; JPEG is lossy, hence the 128
        // threshold on the blue byte.
        assertTrue((upright.getRGB(6, 3) & 255) < 128 && (upright.getRGB(1, 3) & 255) > 128);
        // Metadata reading throws before ImageIO is tried.
        assertThrows(ImageProcessingException.class, () -> MetaImageToolkit.checkExifOrientation("no image".getBytes()));
    }

    @Test
    void getEnumFindsCodeOrThrows() {
        // The lookup is by code string; the test expects null and an unknown code to throw
        // IllegalArgumentException.
        assertEquals(GENERAL, FacialCheckErrorCode.getEnum("99"));
        assertThrows(IllegalArgumentException.class, () -> FacialCheckErrorCode.getEnum(null));
        assertThrows(IllegalArgumentException.class, () -> FacialCheckErrorCode.getEnum("20"));
    }

}

/*
 * Decodes a photo and rewrites its pixels so that it stands upright by its EXIF orientation tag,
 * whose values run from 1 to 8. The metadata and the pixels are read from two separate streams
 * over the same bytes.
 */
package selvivia.facial.check.toolkits;

import com.drew.imaging.ImageMetadataReader;
import com.drew.imaging.ImageProcessingException;
import com.drew.metadata.MetadataException;
import com.drew.metadata.exif.ExifIFD0Directory;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

public class MetaImageToolkit {

    /**
     * Decodes the photo and turns it upright by its EXIF orientation (none: as it is). A format
     * that metadata-extractor does not know throws ImageProcessingException; one that ImageIO cannot
     * decode gives null.
     */
    public static BufferedImage checkExifOrientation(byte[] photo)
            throws ImageProcessingException, MetadataException, IOException {
        ExifIFD0Directory exif = ImageMetadataReader.readMetadata(new ByteArrayInputStream(photo))
                .getFirstDirectoryOfType(ExifIFD0Directory.class);
        // A photo with no EXIF IFD0 directory, or no orientation tag in it, counts as orientation
        // 1, already upright.
        int orientation = exif != null && exif.containsTag(ExifIFD0Directory.TAG_ORIENTATION)
                ? exif.getInt(ExifIFD0Directory.TAG_ORIENTATION) : 1;
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(photo));
        // Orientation 1 and any value outside 2 to 8 return the decoded image object unchanged, as
        // does a null from ImageIO.
        if (image == null || orientation < 2 || orientation > 8) {
            return image;
        }
        int w = image.getWidth();
        int h = image.getHeight();
        // Values 5 to 8 swap the axes, so a 16x8 photo with orientation 6 becomes 8 wide and 16
        // high; the output is always TYPE_INT_RGB, so alpha is dropped.
        BufferedImage upright = orientation < 5 ? new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
                : new BufferedImage(h, w, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Each source pixel is copied to its target; for orientation 6 the source corner
                // (0,0) goes to (h-1,0), the top-right, which is a quarter turn clockwise.
                int[] to = switch (orientation) {
                    case 2 -> new int[] {w - 1 - x, y};
                    case 3 -> new int[] {w - 1 - x, h - 1 - y};
                    case 4 -> new int[] {x, h - 1 - y};
                    case 5 -> new int[] {y, x};
                    case 6 -> new int[] {h - 1 - y, x};
                    case 7 -> new int[] {h - 1 - y, w - 1 - x};
                    // Only orientation 8 reaches here, and it sends (0,0) to (0,w-1), the
                    // bottom-left, which is a quarter turn anticlockwise.
                    default -> new int[] {y, w - 1 - x};
                };
                upright.setRGB(to[0], to[1], image.getRGB(x, y));
            }
        }
        return upright;
    }

}

/*
 * Stand-in for the face SDK com.biolive.face, which no registry serves. Its licence calls always
 * refuse; README.md gives the rules by which it finds, models and matches faces.
 */
package com.biolive.face;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

public class FaceEngine implements AutoCloseable {

    private FaceEngine() {
    }

    /**
     * Obtains a licence from the licence server. The stand-in always refuses.
     */
    public static FaceEngine obtainRemoteLicense(String libraryPath, String host, int port, String user,
            String password, String uniqueId) throws FaceException {
        throw new FaceException("Licence refused by " + host + ":" + port);
    }

    /**
     * Obtains a licence for the product code. The stand-in always refuses.
     */
    public static FaceEngine obtainLocalLicense(String libraryPath, String productCode) throws FaceException {
        throw new FaceException("Licence refused for the product code");
    }

    /**
     * Returns the box of each face in the image.
     */
    public List<Rectangle> detectFaces(BufferedImage image, int minFaceSize) {
        int w = image.getWidth();
        int n = w * image.getHeight();
        boolean[] seen = new boolean[n];
        List<Rectangle> faces = new ArrayList<>();
        Deque<Integer> todo = new ArrayDeque<>();
        for (int start = 0; start < n; start++) {
            if (seen[start] || !dark(image, start % w, start / w)) {
                continue;
            }
            Rectangle box = new Rectangle(start % w, start / w, 1, 1);
            seen[start] = true;
            todo.push(start);
            while (!todo.isEmpty()) {
                int p = todo.pop();
                box.add(new Rectangle(p % w, p / w, 1, 1));
                for (int q : new int[] {p % w > 0 ? p - 1 : -1, p % w < w - 1 ? p + 1 : -1, p - w, p + w}) {
                    if (q >= 0 && q < n && !seen[q] && dark(image, q % w, q / w)) {
                        seen[q] = true;
                        todo.push(q);
                    }
                }
            }
            if (box.width >= minFaceSize && box.height >= minFaceSize) {
                faces.add(box);
            }
        }
        return faces;
    }

    /**
     * Returns the model of the face in the given box of the image.
     */
    public FaceModel createModel(BufferedImage image, Rectangle face) {
        byte[] features = new byte[FaceModel.SIZE * FaceModel.SIZE];
        for (int i = 0; i < features.length; i++) {
            int x = face.x + (2 * (i % FaceModel.SIZE) + 1) * face.width / (2 * FaceModel.SIZE);
            int y = face.y + (2 * (i / FaceModel.SIZE) + 1) * face.height / (2 * FaceModel.SIZE);
            features[i] = (byte) grey(image, x, y);
        }
        return new FaceModel(features);
    }

    /**
     * Scores two models from 0 to 100: 100 for the same features.
     */
    public int match(FaceModel a, FaceModel b) {
        int difference = 0;
        for (int i = 0; i < a.features.length; i++) {
            difference += Math.abs((a.features[i] & 255) - (b.features[i] & 255));
        }
        return 100 - difference * 100 / (a.features.length * 255);
    }

    /**
     * Releases the licence. The stand-in holds nothing to release.
     */
    @Override
    public void close() {
    }

    private static int grey(BufferedImage image, int x, int y) {
        int rgb = image.getRGB(x, y);
        return ((rgb >> 16 & 255) + (rgb >> 8 & 255) + (rgb & 255)) / 3;
    }

    private static boolean dark(BufferedImage image, int x, int y) {
        return grey(image, x, y) < 128;
    }

}

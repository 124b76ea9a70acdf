/*
 * Stand-in for the face SDK com.biolive.face, which no registry serves: a face model is the grey
 * levels of an 8x8 thumbnail of the face.
 */
package com.biolive.face;

import java.io.IOException;

public class FaceModel {

    static final int SIZE = 8;

    final byte[] features;

    FaceModel(byte[] features) {
        this.features = features;
    }

    /**
     * Reads a model from toBytes(). Null or bytes of another length throw IOException.
     */
    public static FaceModel fromBytes(byte[] bytes) throws IOException {
        if (bytes == null || bytes.length != SIZE * SIZE) {
            throw new IOException("Not a face model");
        }
        return new FaceModel(bytes.clone());
    }

    public byte[] toBytes() {
        return features.clone();
    }

}

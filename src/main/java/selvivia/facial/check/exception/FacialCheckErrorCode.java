/*
 * Maps each facial-check failure to a numeric code, and toString returns that code rather than the
 * constant name.
 */
package selvivia.facial.check.exception;

public enum FacialCheckErrorCode {
    
    INVALID_LICENSE ("21"),
    PROBE_UNSUPPORTED_IMAGE_FORMAT ("22"),
    PROBE_FACE_NOT_FOUND ("23"),
    CANDIDATE_FACE_NOT_FOUND ("24"),
    PROBE_TOO_MANY_FACES ("25"),
    CANDIDATE_TOO_MANY_FACES ("26"),
    GENERAL("99");
    
    private String value;

    FacialCheckErrorCode(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return this.getValue();
    }

    /**
     * Finds the constant whose code equals value, so "23" gives PROBE_FACE_NOT_FOUND. Null or an
     * unknown code throws IllegalArgumentException.
     */
    public static FacialCheckErrorCode getEnum(String value) {
        if (value == null)
            throw new IllegalArgumentException();
        for (FacialCheckErrorCode v : values())
            if (value.equalsIgnoreCase(v.getValue()))
                return v;
        throw new IllegalArgumentException();
    }

}

package selvivia.facial.check.dto;

import lombok.Data;

/**
 * How FacialCheckToolkit obtains its licence: licenseType REMOTE uses the licence server at
 * host:port with user, password and uniqueId; LOCAL uses productCode.
 */
@Data
public class FacialCheckConfigDTO {

    private String licenseType;
    private String libraryPath;
    private String host;
    private int port;
    private String user;
    private String password;
    private String uniqueId;
    private String productCode;

}

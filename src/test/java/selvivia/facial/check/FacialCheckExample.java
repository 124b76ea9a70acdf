/*
 * Command-line example that obtains a local licence, enrols the candidate photo as a model and
 * prints its score against the probe photos. The candidate goes through obtenirModel, while each
 * probe file is sent as Base64 of its raw bytes.
 */
package selvivia.facial.check;

import selvivia.facial.check.application.FacialCheckToolkit;
import selvivia.facial.check.dto.FacialCheckConfigDTO;
import selvivia.facial.check.dto.FacialCheckRequestDTO;
import selvivia.facial.check.exception.FacialCheckException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * Arguments: a product code, the candidate's photo, then the probe photos. Prints the match score,
 * or the error codes and description.
 */
public class FacialCheckExample {

    public static void main(String[] args) throws Exception {
        FacialCheckConfigDTO config = new FacialCheckConfigDTO();
        config.setLicenseType("LOCAL");
        config.setProductCode(args[0]);
        // Try-with-resources closes the toolkit even when process throws; any exception other than
        // FacialCheckException leaves main.
        try (FacialCheckToolkit toolkit = new FacialCheckToolkit(config)) {
            FacialCheckRequestDTO request = new FacialCheckRequestDTO();
            request.setCandidate(toolkit.obtenirModel(Files.readAllBytes(Path.of(args[1]))));
            List<String> probe = new ArrayList<>();
            // Probes start at the third argument, so with exactly three arguments one probe is
            // sent and with two the list is empty.
            for (int i = 2; i < args.length; i++) {
                probe.add(Base64.getEncoder().encodeToString(Files.readAllBytes(Path.of(args[i]))));
            }
            request.setProbe(probe);
            System.out.println("Score: " + toolkit.process(request));
        } catch (FacialCheckException e) {
            System.out.println("Error codes: " + e.getErrorCodes() + ", description: " + e.getDescription());
        }
    }

}

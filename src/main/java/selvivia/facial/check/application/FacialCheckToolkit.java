/*
 * Scores a request's probe images against a candidate face model through a face-matching toolkit
 * that is created on first use, and turns matching failures into coded facial-check errors.
 * process decodes each Base64 probe, corrects its orientation from EXIF data and checks it for a
 * face. It then builds the candidate model and asks for a score only if every probe passed. Probe
 * and candidate errors are merged into one exception, so both sides are reported together. Every
 * toolkit-using method first calls ensureFaceMatchingToolkit, and close releases the toolkit if it
 * exists.
 */
package selvivia.facial.check.application;

import static selvivia.facial.check.exception.FacialCheckErrorCode.*;

import selvivia.face.services.matching.FaceMatchingConfig;
import selvivia.face.services.matching.FaceMatchingToolkit;
import selvivia.face.services.matching.exception.FaceNotFoundException;
import selvivia.face.services.matching.exception.TooManyFacesException;
import selvivia.face.services.matching.exception.UnsupportedImageFormatException;
import selvivia.facial.check.dto.FacialCheckConfigDTO;
import selvivia.facial.check.dto.FacialCheckRequestDTO;
import selvivia.facial.check.exception.FacialCheckException;
import selvivia.facial.check.toolkits.MetaImageToolkit;

import com.biolive.face.FaceException;
import com.biolive.face.FaceModel;
import com.drew.imaging.ImageProcessingException;
import com.drew.metadata.MetadataException;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FacialCheckToolkit implements AutoCloseable {

    /**
     * Null until the first successful ensureFaceMatchingToolkit call, then reused by every later
     * call.
     */
    private FaceMatchingToolkit faceMatchingToolkit;
    
    private static final Logger LOG = LoggerFactory.getLogger(FacialCheckToolkit.class);
    
    private FacialCheckConfigDTO configuration;
    
    public FacialCheckToolkit(FacialCheckConfigDTO configuration) {
        this.configuration = configuration;
    }
    
    /**
     * Returns the match score, or throws one FacialCheckException holding the codes of the probe
     * and candidate failures. For example, a probe with no face and a candidate with two faces
     * give the codes PROBE_FACE_NOT_FOUND then CANDIDATE_TOO_MANY_FACES, with the message "23".
     */
    public int process(FacialCheckRequestDTO peticio) throws MetadataException, IOException, FacialCheckException, FaceException {
        // Decoding every image just to log its size is skipped unless info logging is on, and in
        // that case the null never reaches any output.
        String probeLogs = null;
        if (LOG.isInfoEnabled()) {
            probeLogs = generateProbeForLogs(peticio.getProbeImages());
        }
        LOG.info("decoded probe images {probe: {}}",
                probeLogs);

        Collection<BufferedImage> processedProbe = new ArrayList<>();
        FacialCheckException probeException = null;
        // Each probe is checked even after one fails, but a later failure replaces the stored one,
        // so at most one probe error is reported.
        for (String encodedProbe: peticio.getProbe()) {
        	try {
        		// The MIME decoder accepts line breaks inside the Base64 text, and an image the
        		// metadata reader can't parse counts as an unsupported probe format.
        		BufferedImage probe = MetaImageToolkit.checkExifOrientation(Base64.getMimeDecoder().decode(encodedProbe));
        		checkProbe(probe);
        		processedProbe.add(probe);
        	} catch (ImageProcessingException ex) {
        		probeException = new FacialCheckException(PROBE_UNSUPPORTED_IMAGE_FORMAT);
        	} catch (FacialCheckException e) {
        		probeException = e;
        	} 
        }
        
        int matchScore = 0;
        FacialCheckException matchException = null;
        try {
        	// The candidate is checked even when a probe failed, so its errors can be reported
        	// too.
        	FaceModel model = checkCandidate(peticio.getCandidate());
        	if (probeException == null) {
        		matchScore = getScore(model, processedProbe);
        	}
        } catch (FacialCheckException ex) {
    		matchException = ex;
    	} 
        ArrayList<FacialCheckException> listExceptions = new ArrayList<>();
        listExceptions.add(probeException);
        listExceptions.add(matchException);
        
        // The first non-null exception takes in the codes of the other, which keeps probe codes
        // ahead of candidate codes.
        FacialCheckException ex = null;
        for (FacialCheckException e : listExceptions) {
        	if (e != null) {
        		if (ex != null) {
        			ex.join(e);
        		} else {
        			ex = e;
        		}
        	}
        }
        if (ex != null) {
        	throw ex;
        }
        return matchScore;
    }

    /**
     * Missing model data becomes GENERAL and face-count failures become candidate codes, while
     * other FaceExceptions propagate unchanged.
     */
    private FaceModel checkCandidate(byte[] model) throws FacialCheckException, FaceException {
    	try {
			ensureFaceMatchingToolkit();
			return faceMatchingToolkit.getModel(model);
    	} catch (IOException e) {
    		throw new FacialCheckException(GENERAL, "Couldn't read model, data not found");
    	} catch (TooManyFacesException e) {
        	throw new FacialCheckException(CANDIDATE_TOO_MANY_FACES);
        } catch (FaceNotFoundException e) {
        	throw new FacialCheckException(CANDIDATE_FACE_NOT_FOUND);
        }
    }

    /**
     * Lists the byte length of each decoded probe, so images of 1024 and 2048 bytes give "[1024,
     * 2048]".
     */
    private String generateProbeForLogs(Collection<byte[]> probeImage) {
    	Collection<Integer> probeLengths = new ArrayList<Integer>();
    	for (byte[] image : probeImage) {
    		probeLengths.add(image.length);
    	}
		return Arrays.toString(probeLengths.toArray());
    }
    
    /**
     * Creates the toolkit only once. If the license type is neither REMOTE nor LOCAL, INVALID_LICENSE
     * is thrown, the toolkit stays null and the next call tries again.
     */
    public void ensureFaceMatchingToolkit() throws IOException, FacialCheckException {
        //si el motor de puntuació no esta activat, el carreguem
        if (this.faceMatchingToolkit != null) return;
        LOG.info("Inicialitzant faceMatchingController...");
        FaceMatchingConfig config = new FaceMatchingConfig();
        try {
        	// The comparison ignores case, so "remote" selects this branch as well.
        	if ("REMOTE".equalsIgnoreCase(configuration.getLicenseType())) {
        		faceMatchingToolkit = new FaceMatchingToolkit(configuration.getLibraryPath(),
        				configuration.getHost(), 
        				configuration.getPort(),
        				configuration.getUser(),
        				configuration.getPassword(),
        				configuration.getUniqueId(), config);
        	} else if ("LOCAL".equalsIgnoreCase(configuration.getLicenseType())) {
        		faceMatchingToolkit = new FaceMatchingToolkit(configuration.getLibraryPath(),configuration.getProductCode(), config);	
        	} else {
        		LOG.warn("LicenseType: {}. FaceMatchingToolkit not initialized", configuration.getLicenseType());
        		throw new FacialCheckException(INVALID_LICENSE);
        	}
            
            LOG.info("Inicialitzant faceMatchingController.OK");
        } catch (FaceException e) {
        	throw new FacialCheckException(INVALID_LICENSE);
        }
    }

    public int getScore(FaceModel gallery, Collection<BufferedImage> probe) throws FacialCheckException, FaceException, IOException {
        ensureFaceMatchingToolkit();
        return faceMatchingToolkit.getScore(gallery, probe);
    }
    
    public int getScore(BufferedImage gallery, Collection<BufferedImage> probe) throws FacialCheckException, FaceException, IOException {
        ensureFaceMatchingToolkit();
        return faceMatchingToolkit.getScore(gallery, probe);
    }

    /**
     * Returns normally when the toolkit finds a face. Each toolkit failure becomes the matching
     * probe code, and an IOException becomes GENERAL with its message.
     */
    public void checkProbe(BufferedImage image) throws FacialCheckException, FaceException {
        try{
            ensureFaceMatchingToolkit();
            faceMatchingToolkit.findFace(image);
        } catch (UnsupportedImageFormatException e) {
            throw new FacialCheckException(PROBE_UNSUPPORTED_IMAGE_FORMAT);
        } catch (FaceNotFoundException e) {
            throw new FacialCheckException(PROBE_FACE_NOT_FOUND);
        } catch (TooManyFacesException e) {
            throw new FacialCheckException(PROBE_TOO_MANY_FACES);
        } catch (IOException e) {
            throw new FacialCheckException(GENERAL, "IOException: "+e.getLocalizedMessage());
        }
    }

	public byte[] convertToByteArray(BufferedImage image) throws FacialCheckException, FaceException, IOException {
        ensureFaceMatchingToolkit();
		return faceMatchingToolkit.convertToByteArray(image);
	}

	@Override
	public void close() {
		if (faceMatchingToolkit != null) {
			faceMatchingToolkit.close();
		}
	}


	/**
	 * Builds the candidate model as bytes. A FaceException whose message is exactly ", Error Code:
	 * -94" is also reported as CANDIDATE_FACE_NOT_FOUND, and any other FaceException is rethrown.
	 */
	public byte[] obtenirModel(byte[] faceImage) throws FaceException, IOException, FacialCheckException {
		try {
			ensureFaceMatchingToolkit();
			return faceMatchingToolkit.obtenirModel(faceImage);
        } catch (FaceNotFoundException e) {
        	throw new FacialCheckException(CANDIDATE_FACE_NOT_FOUND);
        } catch (TooManyFacesException e) {
        	throw new FacialCheckException(CANDIDATE_TOO_MANY_FACES);
        } catch (FaceException e) {
        	if (", Error Code: -94".equals(e.getMessage())) {
        		throw new FacialCheckException(CANDIDATE_FACE_NOT_FOUND);
        	}
        	throw e;
        }
	}

}

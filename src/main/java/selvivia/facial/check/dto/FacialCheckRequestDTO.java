/*
 * Carries Base64-encoded probe images and raw candidate bytes. getProbeImages decodes the probes
 * on its first call and caches them with no setter, so later changes to probe are not reflected.
 */
package selvivia.facial.check.dto;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;

import lombok.AccessLevel;
import lombok.Data;
import lombok.Setter;

@Data
public class FacialCheckRequestDTO {
    
    private Collection<String> probe;
    private byte[] candidate;
    @Setter(AccessLevel.NONE)
    private Collection<byte[]> probeImages;

    public Collection<byte[]> getProbeImages() {
    	if (probeImages == null) {
    		probeImages = new ArrayList<>();
    		for (String encodedProbe: probe) {
    			probeImages.add(Base64.getMimeDecoder().decode(encodedProbe));
    		}
    	}
    	return probeImages;
    }
    
}

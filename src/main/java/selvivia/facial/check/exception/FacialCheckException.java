/*
 * A checked exception that carries one or more error codes plus an optional description. The coded
 * constructors use their code's value as the message, and join merges the codes of several
 * failures into one exception.
 */
package selvivia.facial.check.exception;

import java.util.ArrayList;
import java.util.List;

public class FacialCheckException extends Exception {

	private static final long serialVersionUID = 1L;
	/**
	 * The coded constructors replace this with an immutable one-element list, while the
	 * message-only constructors leave it empty.
	 */
	private List<FacialCheckErrorCode> errorCodes = new ArrayList<>();

	private String description;
	
	public String getDescription() {
		return description;
	}

	public List<FacialCheckErrorCode> getErrorCodes() {
		return errorCodes;
	}

	public void setErrorCodes(List<FacialCheckErrorCode> errorCodes) {
		this.errorCodes = errorCodes;
	}

	public FacialCheckException() {
	}

	public FacialCheckException(FacialCheckErrorCode errorCode) {
		super(errorCode.getValue());
		this.setErrorCodes(List.of(errorCode));
	}

	public FacialCheckException(FacialCheckErrorCode errorCode, String description) {
		super(errorCode.getValue());
		this.setErrorCodes(List.of(errorCode));
		this.description = description;
	}

    /**
     * Copies the codes into a new list before appending, because the current list may be the
     * immutable one from List.of. The message and description remain this exception's own.
     */
    public void join(FacialCheckException toJoin) {
    	List<FacialCheckErrorCode> tmp = new ArrayList<>(this.errorCodes);
    	tmp.addAll(toJoin.errorCodes);
    	this.errorCodes = tmp;
    }
	
	public FacialCheckException(String message) {
        super (message);
    }
    
    public FacialCheckException(Throwable cause) {
        super (cause);
    }
    
    public FacialCheckException(String message, Throwable cause) {
        super (message, cause);
    }
    
    public FacialCheckException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super (message, cause, enableSuppression, writableStackTrace);
    }

}

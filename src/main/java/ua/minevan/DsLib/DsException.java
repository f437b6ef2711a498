/*
 * Base checked exception of the library: each instance carries an integer error code beside the
 * usual message and cause, and subclasses fix the code per failure kind.
 */
package ua.minevan.DsLib;

public class DsException
extends Exception {

    public final static int ERR_INVALID_FUNCTION = 0x70000001;
    public final static int ERR_INVALID_OPERATION = 0x70000002;
    public final static int ERR_INVALID_PARAM = 0x70000003;
    public final static int ERR_DATA_NOT_FOUND = 0x70000004;
    public final static int ERR_DATA_CORRUPTED = 0x70000005;
    public final static int ERR_ALG_NOT_FOUND = 0x70000006;
    public final static int ERR_TRANSPORT_STATUS = 0x70000100;
    public final static int ERR_TSP_STATUS = 0x70000800;

    /**
     * Set once in the constructor and never changed afterwards.
     */
    protected int errorCode;

    public DsException(int code, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = code;
    }

    /**
     * Constructors without a message pass an empty string, so getMessage() returns "" rather than
     * null.
     */
    public DsException(int code) {
        super("");
        this.errorCode = code;
    }

    public DsException(int code, Throwable cause) {
        super("", cause);
        this.errorCode = code;
    }

    public DsException(int code, String message) {
        super(message);
        this.errorCode = code;
    }

    /**
     * The int code is widened to long, so 0x70000002 reads back as 1879048194.
     */
    public long getErrorCode() {
        return this.errorCode;
    }
}

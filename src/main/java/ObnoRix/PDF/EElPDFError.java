/*
 * Sits between EObnoRixError and EElPDFDocumentError in the error hierarchy. It offers the same
 * constructor set as its subclass, so each EElPDFDocumentError constructor has a matching
 * constructor here to call.
 */
package ObnoRix.PDF;

import ObnoRix.Base.EObnoRixError;

/**
 * Every constructor forwards its arguments unchanged to the same-shaped EObnoRixError
 * constructor; the class adds no fields.
 */
public class EElPDFError extends EObnoRixError
{
    static {
        // Runs once on first use of the class, and before any subclass's static block, since Java
        // initializes superclasses first.
        fpc_init_typed_consts_helper();
    }

    public EElPDFError (String AMessage) {
        super (AMessage);
    }

    /**
     * In the code-first forms, the leading int is the main error code. A second leading int, where
     * present, is passed as ASupplErrorCode.
     */
    public EElPDFError (int AErrorCode, String AMessage) {
        super (AErrorCode, AMessage);
    }

    public EElPDFError (int AErrorCode, int ASupplErrorCode, String AMessage) {
        super (AErrorCode, ASupplErrorCode, AMessage);
    }

    public EElPDFError (int AErrorCode, String AMessage, Exception InnerException) {
        super (AErrorCode, AMessage, InnerException);
    }

    /**
     * AInsertErrorCodeToMessage is handed over as is; whether the code ends up in the text is
     * decided in EObnoRixError.
     */
    public EElPDFError (int AErrorCode, String AMessage, boolean AInsertErrorCodeToMessage) {
        super (AErrorCode, AMessage, AInsertErrorCodeToMessage);
    }

    /**
     * The format forms take up to four typed parameters after AMessageFormat, and the overload is
     * picked by their static types. (7, "f", "x", 2) picks (int, String, String, int), while (7,
     * "f", 2, "x") picks (int, String, int, String).
     */
    public EElPDFError (int AErrorCode, String AMessageFormat, String Param1) {
        super (AErrorCode, AMessageFormat, Param1);
    }

    public EElPDFError (int AErrorCode, String AMessageFormat, int Param1) {
        super (AErrorCode, AMessageFormat, Param1);
    }

    public EElPDFError (int AErrorCode, String AMessageFormat, String Param1, int Param2) {
        super (AErrorCode, AMessageFormat, Param1, Param2);
    }

    public EElPDFError (int AErrorCode, String AMessageFormat, int Param1, String Param2) {
        super (AErrorCode, AMessageFormat, Param1, Param2);
    }

    public EElPDFError (int AErrorCode, String AMessageFormat, int Param1, int Param2) {
        super (AErrorCode, AMessageFormat, Param1, Param2);
    }

    public EElPDFError (int AErrorCode, String AMessageFormat, String Param1, String Param2) {
        super (AErrorCode, AMessageFormat, Param1, Param2);
    }

    public EElPDFError (int AErrorCode, String AMessageFormat, String Param1, int Param2, int Param3) {
        super (AErrorCode, AMessageFormat, Param1, Param2, Param3);
    }

    public EElPDFError (int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3) {
        super (AErrorCode, AMessageFormat, Param1, Param2, Param3);
    }

    /**
     * Largest fixed-arity form, with four int parameters. More arguments, or other type mixes,
     * have to go through the Object[] form.
     */
    public EElPDFError (int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3, int Param4) {
        super (AErrorCode, AMessageFormat, Param1, Param2, Param3, Param4);
    }

    public EElPDFError (int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1) {
        super (AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
    }

    public EElPDFError (int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1) {
        super (AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
    }

    public EElPDFError (int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, int Param2) {
        super (AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
    }

    public EElPDFError (int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, String Param2) {
        super (AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
    }

    public EElPDFError (int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1, String Param2) {
        super (AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
    }

    /**
     * Params is handed over as the array reference itself. A null array is passed on as null, and
     * how it is handled rests with EObnoRixError.
     */
    public EElPDFError (int AErrorCode, String AMessageFormat, Object[] Params) {
        super (AErrorCode, AMessageFormat, Params);
    }

    public EElPDFError (String Message, Object[] Params) {
        super (Message, Params);
    }

    /**
     * Implicit super() call, so every field value comes from EObnoRixError's no-argument
     * constructor.
     */
    public EElPDFError () {}

    /**
     * The Throwable-based forms accept Errors as causes too, unlike the coded form, which takes
     * Exception InnerException.
     */
    public EElPDFError (String para1, Throwable para2) {
        super (para1, para2);
    }

    public EElPDFError (Throwable para1) {
        super (para1);
    }

    /**
     * Called from the static block above. It is public static, so any code may call it, and with
     * an empty body each call is a no-op.
     */
    public static void fpc_init_typed_consts_helper() {
    }
}

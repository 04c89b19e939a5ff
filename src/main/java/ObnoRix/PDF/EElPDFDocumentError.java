/*
 * Error type in the PDF error hierarchy. It extends EElPDFError, and each constructor passes its
 * arguments straight to the EElPDFError constructor with the identical parameter list. That
 * constructor forwards them on to EObnoRixError, so the message, codes, format parameters and
 * cause are stored two levels up. The class declares no fields, so catching EElPDFError also
 * catches instances of this type.
 */
package ObnoRix.PDF;

public class EElPDFDocumentError extends EElPDFError
{
    static {
        // Runs once when the class is first initialized, before any instance is built.
        // EElPDFError's static block has already run by then, because Java initializes a
        // superclass first.
        fpc_init_typed_consts_helper();
    }

    public EElPDFDocumentError (String AMessage) {
        super (AMessage);
    }

    /**
     * Overloads are told apart by the order of parameter types. new EElPDFDocumentError(3, 4, "m")
     * resolves to the (int, int, String) form, with 4 as the supplementary code. (3, "m", 4)
     * resolves to the (int, String, int) format form, with 4 as Param1.
     */
    public EElPDFDocumentError (int AErrorCode, String AMessage) {
        super (AErrorCode, AMessage);
    }

    public EElPDFDocumentError (int AErrorCode, int ASupplErrorCode, String AMessage) {
        super (AErrorCode, ASupplErrorCode, AMessage);
    }

    /**
     * A literal null as the third argument after (int, String) fits the String, Exception and
     * Object[] forms alike, so Java rejects the call as ambiguous. Cast the null to choose one.
     */
    public EElPDFDocumentError (int AErrorCode, String AMessage, Exception InnerException) {
        super (AErrorCode, AMessage, InnerException);
    }

    /**
     * The boolean only selects this overload here; what it does to the message is left to the
     * superclasses.
     */
    public EElPDFDocumentError (int AErrorCode, String AMessage, boolean AInsertErrorCodeToMessage) {
        super (AErrorCode, AMessage, AInsertErrorCodeToMessage);
    }

    public EElPDFDocumentError (int AErrorCode, String AMessageFormat, String Param1) {
        super (AErrorCode, AMessageFormat, Param1);
    }

    public EElPDFDocumentError (int AErrorCode, String AMessageFormat, int Param1) {
        super (AErrorCode, AMessageFormat, Param1);
    }

    public EElPDFDocumentError (int AErrorCode, String AMessageFormat, String Param1, int Param2) {
        super (AErrorCode, AMessageFormat, Param1, Param2);
    }

    public EElPDFDocumentError (int AErrorCode, String AMessageFormat, int Param1, String Param2) {
        super (AErrorCode, AMessageFormat, Param1, Param2);
    }

    public EElPDFDocumentError (int AErrorCode, String AMessageFormat, int Param1, int Param2) {
        super (AErrorCode, AMessageFormat, Param1, Param2);
    }

    public EElPDFDocumentError (int AErrorCode, String AMessageFormat, String Param1, String Param2) {
        super (AErrorCode, AMessageFormat, Param1, Param2);
    }

    public EElPDFDocumentError (int AErrorCode, String AMessageFormat, String Param1, int Param2, int Param3) {
        super (AErrorCode, AMessageFormat, Param1, Param2, Param3);
    }

    public EElPDFDocumentError (int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3) {
        super (AErrorCode, AMessageFormat, Param1, Param2, Param3);
    }

    public EElPDFDocumentError (int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3, int Param4) {
        super (AErrorCode, AMessageFormat, Param1, Param2, Param3, Param4);
    }

    public EElPDFDocumentError (int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1) {
        super (AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
    }

    public EElPDFDocumentError (int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1) {
        super (AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
    }

    public EElPDFDocumentError (int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, int Param2) {
        super (AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
    }

    public EElPDFDocumentError (int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, String Param2) {
        super (AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
    }

    public EElPDFDocumentError (int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1, String Param2) {
        super (AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
    }

    /**
     * Takes any number of format arguments, for mixes that no fixed-arity overload covers, such as
     * three String parameters.
     */
    public EElPDFDocumentError (int AErrorCode, String AMessageFormat, Object[] Params) {
        super (AErrorCode, AMessageFormat, Params);
    }

    public EElPDFDocumentError (String Message, Object[] Params) {
        super (Message, Params);
    }

    /**
     * Java inserts an implicit super() call here, so the new instance's state comes only from
     * EElPDFError's no-argument constructor.
     */
    public EElPDFDocumentError () {}

    /**
     * Accepts any Throwable as the cause, which is wider than the Exception taken by the coded
     * constructor above. A call of (String, null) is ambiguous with the (String, Object[]) form
     * and needs a cast.
     */
    public EElPDFDocumentError (String para1, Throwable para2) {
        super (para1, para2);
    }

    /**
     * Cause-only form: no message or code is supplied at this level.
     */
    public EElPDFDocumentError (Throwable para1) {
        super (para1);
    }

    /**
     * Static hook called from the static block. Its body has no statements, so calling it changes
     * no state.
     */
    public static void fpc_init_typed_consts_helper() {
    }
}

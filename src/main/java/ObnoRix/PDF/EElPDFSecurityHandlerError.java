/*
 * Serves as the shared base for the security handler error family.
 * EElPDFPasswordSecurityHandlerError and EElPDFPublicKeySecurityHandlerError extend it, and
 * EElPDFPublicKeySecurityHandlerPKCS7Error extends the latter, so one catch of this class covers
 * all of them. It extends EElPDFError directly, beside EElPDFParseError rather than above it. Each
 * constructor passes its arguments unchanged to the EElPDFError constructor with the same
 * parameter list. The subclasses reach EElPDFError through these constructors with their arguments
 * unaltered.
 */
package ObnoRix.PDF;

public class EElPDFSecurityHandlerError extends EElPDFError 
{
    
   /**
    * Message only, with no code or cause supplied at this level.
    */
   public EElPDFSecurityHandlerError(String AMessage)
  {
      super(AMessage);
      

    }

    
   public EElPDFSecurityHandlerError(int AErrorCode, String AMessage)
  {
      super(AErrorCode, AMessage);
    }

    
   /**
    * The main code stays first and the supplementary code second. Subclasses forwarding here keep
    * that same order.
    */
   public EElPDFSecurityHandlerError(int AErrorCode, int ASupplErrorCode, String AMessage)
  {
      super(AErrorCode, ASupplErrorCode, AMessage);
    }

    
   public EElPDFSecurityHandlerError(int AErrorCode, String AMessage, Exception InnerException)
  {
      super(AErrorCode, AMessage, InnerException);
    }

   /**
    * Selected only by a boolean third argument. The flag reaches EElPDFError untouched.
    */
   public EElPDFSecurityHandlerError(int AErrorCode, String AMessage, boolean AInsertErrorCodeToMessage)
  {
      super(AErrorCode, AMessage, AInsertErrorCodeToMessage);
    }

    
   /**
    * Overloads from here on are picked by the static types after the format string. For example
    * (3, fmt, "a", "b") lands on the two-String form, and (3, fmt, 1, 2, 3) on the three-int form.
    */
   public EElPDFSecurityHandlerError(int AErrorCode, String AMessageFormat, String Param1)
  {
      super(AErrorCode, AMessageFormat, Param1);
    }

    
   public EElPDFSecurityHandlerError(int AErrorCode, String AMessageFormat, int Param1)
  {
      super(AErrorCode, AMessageFormat, Param1);
    }

    
   public EElPDFSecurityHandlerError(int AErrorCode, String AMessageFormat, String Param1, int Param2)
  {
      super(AErrorCode, AMessageFormat, Param1, Param2);
    }

    
   public EElPDFSecurityHandlerError(int AErrorCode, String AMessageFormat, int Param1, String Param2)
  {
      super(AErrorCode, AMessageFormat, Param1, Param2);
    }

    
   public EElPDFSecurityHandlerError(int AErrorCode, String AMessageFormat, int Param1, int Param2)
  {
      super(AErrorCode, AMessageFormat, Param1, Param2);
    }

    
   public EElPDFSecurityHandlerError(int AErrorCode, String AMessageFormat, String Param1, String Param2)
  {
      super(AErrorCode, AMessageFormat, Param1, Param2);
    }

    
   public EElPDFSecurityHandlerError(int AErrorCode, String AMessageFormat, String Param1, int Param2, int Param3)
  {
      super(AErrorCode, AMessageFormat, Param1, Param2, Param3);
    }

    
   public EElPDFSecurityHandlerError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3)
  {
      super(AErrorCode, AMessageFormat, Param1, Param2, Param3);
    }

    
   public EElPDFSecurityHandlerError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3, int Param4)
  {
      super(AErrorCode, AMessageFormat, Param1, Param2, Param3, Param4);
    }

    
   /**
    * The supplementary-code variants place an extra int before the format. This is what keeps them
    * distinct from the same-length forms above.
    */
   public EElPDFSecurityHandlerError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1)
  {
      super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
    }

    
   public EElPDFSecurityHandlerError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1)
  {
      super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
    }

    
   public EElPDFSecurityHandlerError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, int Param2)
  {
      super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
    }

    
   public EElPDFSecurityHandlerError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, String Param2)
  {
      super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
    }

    
   public EElPDFSecurityHandlerError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1, String Param2)
  {
      super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
    }

    
   /**
    * Array form for parameter lists the fixed overloads do not cover. The array reference is
    * passed on as is.
    */
   public EElPDFSecurityHandlerError(String Message, Object[] Params)
  {
      super(Message, Params);
    }

    
   public EElPDFSecurityHandlerError()
  {
      super();
    }

    
   /**
    * Message plus cause, for wrapping a lower-level failure without a code.
    */
   public EElPDFSecurityHandlerError(String message, Throwable cause)
  {
      super(message, cause);
    }

    
   /**
    * Cause-only form, which supplies no message text of its own.
    */
   public EElPDFSecurityHandlerError(Throwable cause)
  {
      super(cause);
    }

    


/**
 * Runs once when the class is initialized. The helper has an empty body, so nothing else happens.
 */
static
{
    fpc_init_typed_consts_helper();
}

/**
 * Public and static with an empty body, so calling it again has no effect.
 */
public static void fpc_init_typed_consts_helper() {};
}

/*
 * Defines the error type for the public-key security handler, a subclass of
 * EElPDFSecurityHandlerError without fields or logic of its own. Each constructor forwards its
 * arguments unchanged to the superclass constructor of the same signature, so formatting and code
 * storage happen higher up. EElPDFPublicKeySecurityHandlerPKCS7Error extends this class, so a
 * catch of this type also receives those objects. A catch of this type does not receive
 * EElPDFPasswordSecurityHandlerError, which sits on a sibling branch.
 */
package ObnoRix.PDF;

public class EElPDFPublicKeySecurityHandlerError extends EElPDFSecurityHandlerError 
{
    
   /**
    * Message-only form, which sets no error code here.
    */
   public EElPDFPublicKeySecurityHandlerError(String AMessage)
  {
      super(AMessage);
      

    }

    
   public EElPDFPublicKeySecurityHandlerError(int AErrorCode, String AMessage)
  {
      super(AErrorCode, AMessage);
    }

    
   /**
    * Keeps the argument order main code, supplementary code, message. Swapping the two ints would
    * change which value the superclass sees as AErrorCode.
    */
   public EElPDFPublicKeySecurityHandlerError(int AErrorCode, int ASupplErrorCode, String AMessage)
  {
      super(AErrorCode, ASupplErrorCode, AMessage);
    }

    
   public EElPDFPublicKeySecurityHandlerError(int AErrorCode, String AMessage, Exception InnerException)
  {
      super(AErrorCode, AMessage, InnerException);
    }

   /**
    * Used only when the third argument is a boolean. Otherwise a String or int third argument
    * resolves to a format overload.
    */
   public EElPDFPublicKeySecurityHandlerError(int AErrorCode, String AMessage, boolean AInsertErrorCodeToMessage)
  {
      super(AErrorCode, AMessage, AInsertErrorCodeToMessage);
    }

    
   /**
    * Java picks the format overload by static argument types. For example (2, fmt, "x", 4)
    * resolves to the String-then-int form below, and (2, fmt, 4, "x") to the int-then-String form.
    */
   public EElPDFPublicKeySecurityHandlerError(int AErrorCode, String AMessageFormat, String Param1)
  {
      super(AErrorCode, AMessageFormat, Param1);
    }

    
   public EElPDFPublicKeySecurityHandlerError(int AErrorCode, String AMessageFormat, int Param1)
  {
      super(AErrorCode, AMessageFormat, Param1);
    }

    
   public EElPDFPublicKeySecurityHandlerError(int AErrorCode, String AMessageFormat, String Param1, int Param2)
  {
      super(AErrorCode, AMessageFormat, Param1, Param2);
    }

    
   public EElPDFPublicKeySecurityHandlerError(int AErrorCode, String AMessageFormat, int Param1, String Param2)
  {
      super(AErrorCode, AMessageFormat, Param1, Param2);
    }

    
   public EElPDFPublicKeySecurityHandlerError(int AErrorCode, String AMessageFormat, int Param1, int Param2)
  {
      super(AErrorCode, AMessageFormat, Param1, Param2);
    }

    
   public EElPDFPublicKeySecurityHandlerError(int AErrorCode, String AMessageFormat, String Param1, String Param2)
  {
      super(AErrorCode, AMessageFormat, Param1, Param2);
    }

    
   public EElPDFPublicKeySecurityHandlerError(int AErrorCode, String AMessageFormat, String Param1, int Param2, int Param3)
  {
      super(AErrorCode, AMessageFormat, Param1, Param2, Param3);
    }

    
   public EElPDFPublicKeySecurityHandlerError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3)
  {
      super(AErrorCode, AMessageFormat, Param1, Param2, Param3);
    }

    
   /**
    * Four int parameters is the largest fixed shape offered. Longer or mixed lists go through the
    * Object array constructor.
    */
   public EElPDFPublicKeySecurityHandlerError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3, int Param4)
  {
      super(AErrorCode, AMessageFormat, Param1, Param2, Param3, Param4);
    }

    
   public EElPDFPublicKeySecurityHandlerError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1)
  {
      super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
    }

    
   public EElPDFPublicKeySecurityHandlerError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1)
  {
      super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
    }

    
   public EElPDFPublicKeySecurityHandlerError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, int Param2)
  {
      super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
    }

    
   /**
    * The PKCS7 subclass reaches this shape, int code, int supplementary code, format, int and
    * String, through its own three-argument constructor.
    */
   public EElPDFPublicKeySecurityHandlerError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, String Param2)
  {
      super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
    }

    
   public EElPDFPublicKeySecurityHandlerError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1, String Param2)
  {
      super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
    }

    
   /**
    * Takes parameters as an array and forwards that same array reference.
    */
   public EElPDFPublicKeySecurityHandlerError(String Message, Object[] Params)
  {
      super(Message, Params);
    }

    
   public EElPDFPublicKeySecurityHandlerError()
  {
      super();
    }

    
   /**
    * Message plus cause, so the original failure travels with the new error.
    */
   public EElPDFPublicKeySecurityHandlerError(String message, Throwable cause)
  {
      super(message, cause);
    }

    
   public EElPDFPublicKeySecurityHandlerError(Throwable cause)
  {
      super(cause);
    }

    


/**
 * Runs once when the class is initialized. The called helper is empty, so nothing else happens
 * here.
 */
static
{
    fpc_init_typed_consts_helper();
}

/**
 * Public static no-op. Calling it again has no effect.
 */
public static void fpc_init_typed_consts_helper() {};
}

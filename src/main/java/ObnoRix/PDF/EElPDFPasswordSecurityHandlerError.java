/*
 * Defines the error type for the password security handler, a subclass of
 * EElPDFSecurityHandlerError that adds no fields or logic. Each constructor forwards its arguments
 * unchanged to the superclass constructor with the matching parameter list, and from there on to
 * EElPDFError, so the message text and codes are built there. A catch of
 * EElPDFSecurityHandlerError or EElPDFError also receives this type. A catch of this class alone
 * leaves out EElPDFPublicKeySecurityHandlerError and its PKCS7 subclass.
 */
package ObnoRix.PDF;

public class EElPDFPasswordSecurityHandlerError extends EElPDFSecurityHandlerError 
{
    
   /**
    * Plain message, with no code or cause attached at this level.
    */
   public EElPDFPasswordSecurityHandlerError(String AMessage)
  {
      super(AMessage);
      

    }

    
   public EElPDFPasswordSecurityHandlerError(int AErrorCode, String AMessage)
  {
      super(AErrorCode, AMessage);
    }

    
   /**
    * Main code first, then supplementary code, in the same order the superclass expects.
    */
   public EElPDFPasswordSecurityHandlerError(int AErrorCode, int ASupplErrorCode, String AMessage)
  {
      super(AErrorCode, ASupplErrorCode, AMessage);
    }

    
   public EElPDFPasswordSecurityHandlerError(int AErrorCode, String AMessage, Exception InnerException)
  {
      super(AErrorCode, AMessage, InnerException);
    }

   /**
    * The boolean is passed through untouched, so its effect on the message is decided entirely by
    * the superclass.
    */
   public EElPDFPasswordSecurityHandlerError(int AErrorCode, String AMessage, boolean AInsertErrorCodeToMessage)
  {
      super(AErrorCode, AMessage, AInsertErrorCodeToMessage);
    }

    
   /**
    * Format overloads are chosen by the static types of the trailing arguments. For example a
    * String Param1 lands here, while an int Param1 lands on the next constructor.
    */
   public EElPDFPasswordSecurityHandlerError(int AErrorCode, String AMessageFormat, String Param1)
  {
      super(AErrorCode, AMessageFormat, Param1);
    }

    
   public EElPDFPasswordSecurityHandlerError(int AErrorCode, String AMessageFormat, int Param1)
  {
      super(AErrorCode, AMessageFormat, Param1);
    }

    
   public EElPDFPasswordSecurityHandlerError(int AErrorCode, String AMessageFormat, String Param1, int Param2)
  {
      super(AErrorCode, AMessageFormat, Param1, Param2);
    }

    
   public EElPDFPasswordSecurityHandlerError(int AErrorCode, String AMessageFormat, int Param1, String Param2)
  {
      super(AErrorCode, AMessageFormat, Param1, Param2);
    }

    
   public EElPDFPasswordSecurityHandlerError(int AErrorCode, String AMessageFormat, int Param1, int Param2)
  {
      super(AErrorCode, AMessageFormat, Param1, Param2);
    }

    
   public EElPDFPasswordSecurityHandlerError(int AErrorCode, String AMessageFormat, String Param1, String Param2)
  {
      super(AErrorCode, AMessageFormat, Param1, Param2);
    }

    
   public EElPDFPasswordSecurityHandlerError(int AErrorCode, String AMessageFormat, String Param1, int Param2, int Param3)
  {
      super(AErrorCode, AMessageFormat, Param1, Param2, Param3);
    }

    
   public EElPDFPasswordSecurityHandlerError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3)
  {
      super(AErrorCode, AMessageFormat, Param1, Param2, Param3);
    }

    
   /**
    * The widest fixed-arity int form takes four int parameters. For more parameters, or other
    * mixes, use the Object array constructor.
    */
   public EElPDFPasswordSecurityHandlerError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3, int Param4)
  {
      super(AErrorCode, AMessageFormat, Param1, Param2, Param3, Param4);
    }

    
   /**
    * The supplementary-code variants repeat the format forms above, with an extra int placed
    * before the format string.
    */
   public EElPDFPasswordSecurityHandlerError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1)
  {
      super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
    }

    
   public EElPDFPasswordSecurityHandlerError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1)
  {
      super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
    }

    
   public EElPDFPasswordSecurityHandlerError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, int Param2)
  {
      super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
    }

    
   public EElPDFPasswordSecurityHandlerError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, String Param2)
  {
      super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
    }

    
   public EElPDFPasswordSecurityHandlerError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1, String Param2)
  {
      super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
    }

    
   /**
    * Passes the array reference itself, so callers can supply any count of parameters of any type.
    */
   public EElPDFPasswordSecurityHandlerError(String Message, Object[] Params)
  {
      super(Message, Params);
    }

    
   public EElPDFPasswordSecurityHandlerError()
  {
      super();
    }

    
   /**
    * Standard message-and-cause form for wrapping another Throwable.
    */
   public EElPDFPasswordSecurityHandlerError(String message, Throwable cause)
  {
      super(message, cause);
    }

    
   /**
    * Cause-only form. Whatever message results is left to the superclass.
    */
   public EElPDFPasswordSecurityHandlerError(Throwable cause)
  {
      super(cause);
    }

    


/**
 * Runs once at class initialization and calls a helper whose body is empty, so loading the class
 * has no other effect.
 */
static
{
    fpc_init_typed_consts_helper();
}

/**
 * Empty and public, so calling it directly any number of times changes nothing.
 */
public static void fpc_init_typed_consts_helper() {};
}

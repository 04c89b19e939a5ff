/*
 * Defines the parse error type, which holds no state or logic of its own. Each constructor passes
 * its arguments unchanged to the EElPDFError constructor with the same parameter list, so message
 * building, codes and cause handling all come from that superclass. It extends EElPDFError
 * directly, beside EElPDFSecurityHandlerError rather than above it. A catch of EElPDFError also
 * receives these objects, while a catch of this class leaves the security handler errors out.
 */
package ObnoRix.PDF;

public class EElPDFParseError extends EElPDFError
{
   /**
    * Message-only form: no error code, supplementary code or cause is given here.
    */
   public EElPDFParseError(String AMessage)
  {
      super(AMessage);
      

    }

    
   public EElPDFParseError(int AErrorCode, String AMessage)
  {
      super(AErrorCode, AMessage);
    }

    
   /**
    * Both codes keep their order, so the first int always reaches the superclass as AErrorCode and
    * the second as ASupplErrorCode.
    */
   public EElPDFParseError(int AErrorCode, int ASupplErrorCode, String AMessage)
  {
      super(AErrorCode, ASupplErrorCode, AMessage);
    }

    
   public EElPDFParseError(int AErrorCode, String AMessage, Exception InnerException)
  {
      super(AErrorCode, AMessage, InnerException);
    }

   /**
    * Only a boolean third argument selects this form. A String or int in that place picks one of
    * the format overloads below.
    */
   public EElPDFParseError(int AErrorCode, String AMessage, boolean AInsertErrorCodeToMessage)
  {
      super(AErrorCode, AMessage, AInsertErrorCodeToMessage);
    }

    
   /**
    * Java chooses among the format overloads by the static argument types. For example (1, fmt,
    * "a") reaches this one and (1, fmt, 7) reaches the int form that follows.
    */
   public EElPDFParseError(int AErrorCode, String AMessageFormat, String Param1)
  {
      super(AErrorCode, AMessageFormat, Param1);
    }

    
   public EElPDFParseError(int AErrorCode, String AMessageFormat, int Param1)
  {
      super(AErrorCode, AMessageFormat, Param1);
    }

    
   public EElPDFParseError(int AErrorCode, String AMessageFormat, String Param1, int Param2)
  {
      super(AErrorCode, AMessageFormat, Param1, Param2);
    }

    
   public EElPDFParseError(int AErrorCode, String AMessageFormat, int Param1, String Param2)
  {
      super(AErrorCode, AMessageFormat, Param1, Param2);
    }

    
   public EElPDFParseError(int AErrorCode, String AMessageFormat, int Param1, int Param2)
  {
      super(AErrorCode, AMessageFormat, Param1, Param2);
    }

    
   public EElPDFParseError(int AErrorCode, String AMessageFormat, String Param1, String Param2)
  {
      super(AErrorCode, AMessageFormat, Param1, Param2);
    }

    
   public EElPDFParseError(int AErrorCode, String AMessageFormat, String Param1, int Param2, int Param3)
  {
      super(AErrorCode, AMessageFormat, Param1, Param2, Param3);
    }

    
   public EElPDFParseError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3)
  {
      super(AErrorCode, AMessageFormat, Param1, Param2, Param3);
    }

    
   public EElPDFParseError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3, int Param4)
  {
      super(AErrorCode, AMessageFormat, Param1, Param2, Param3, Param4);
    }

    
   /**
    * When a supplementary code is present it comes second, before the format string. This is what
    * separates these overloads from the ones above with the same count of arguments.
    */
   public EElPDFParseError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1)
  {
      super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
    }

    
   public EElPDFParseError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1)
  {
      super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
    }

    
   public EElPDFParseError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, int Param2)
  {
      super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
    }

    
   public EElPDFParseError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, String Param2)
  {
      super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
    }

    
   public EElPDFParseError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1, String Param2)
  {
      super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
    }

    
   /**
    * Covers any number or mix of parameters by passing the array itself to the superclass.
    */
   public EElPDFParseError(String Message, Object[] Params)
  {
      super(Message, Params);
    }

    
   public EElPDFParseError()
  {
      super();
    }

    
   /**
    * Wraps a lower-level failure without supplying any error code.
    */
   public EElPDFParseError(String message, Throwable cause)
  {
      super(message, cause);
    }

    
   public EElPDFParseError(Throwable cause)
  {
      super(cause);
    }

    


/**
 * Runs once, when the class is first initialized. The helper it calls has an empty body, so
 * nothing else happens at load time.
 */
static
{
    fpc_init_typed_consts_helper();
}

/**
 * Public and static, so callers elsewhere can call it again, and that call also does nothing.
 */
public static void fpc_init_typed_consts_helper() {};
}

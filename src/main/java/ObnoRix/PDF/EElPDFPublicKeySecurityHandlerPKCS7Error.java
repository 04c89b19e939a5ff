/*
 * Adds a stored error-info string to the public-key security handler error. The three-argument
 * constructor is the only one that fills FErrorInfo. It fixes the main code at 721200 and passes
 * the caller's code both as the supplementary code and as the first format parameter. It passes
 * the info, prefixed by formatErrorInfo, as the second format parameter. Every other constructor
 * forwards unchanged to the superclass and leaves FErrorInfo null, so getErrorInfo returns null
 * for those objects.
 */
package ObnoRix.PDF;

public class EElPDFPublicKeySecurityHandlerPKCS7Error extends EElPDFPublicKeySecurityHandlerError 
{
    /**
     * Holds the raw info exactly as given to the three-argument constructor, without the ": "
     * prefix.
     */
    protected String FErrorInfo;

    

    // Prefixes non-empty error info with ": "; null or empty info is returned unchanged.
    private static String formatErrorInfo(String AErrorInfo)
  {
        // The initial empty string is replaced at once by the argument, so a null argument comes
        // back as null, not as an empty string.
        String Info = "";
        Info = AErrorInfo;
        // Null counts as length 0, so null and "" both skip the prefix. For example "bad" becomes
        // ": bad", while "" stays "".
        if (((Info) == null ? 0 : Info.length()) > 0)
      {
            Info = ": " + Info;
        }
        return Info;
    }

    /**
     * Returns the stored unprefixed value, not the ": "-prefixed text that went into the message.
     */
    public String getErrorInfo()
  {
        String result = "";
        result = FErrorInfo;

        return result;
    }

    
   /**
    * The super call resolves to the (int, int, String, int, String) overload. For example ("msg",
    * 5, "bad") passes 721200, 5, "msg", 5 and ": bad", in that order.
    */
   public EElPDFPublicKeySecurityHandlerPKCS7Error(String AMessage, int ACode, String AErrorInfo)
  {
      super(721200, ACode, AMessage, ACode,
                formatErrorInfo(AErrorInfo));
        
        // Assigned after super returns, because Java allows no field access before the superclass
        // constructor runs. The raw argument is kept here.
        FErrorInfo = AErrorInfo;
    }

   /**
    * Message-only form, which sets neither a code nor FErrorInfo.
    */
   public EElPDFPublicKeySecurityHandlerPKCS7Error(String AMessage)
  {
      super(AMessage);
      

    }

    
   public EElPDFPublicKeySecurityHandlerPKCS7Error(int AErrorCode, String AMessage)
  {
      super(AErrorCode, AMessage);
    }

    
   public EElPDFPublicKeySecurityHandlerPKCS7Error(int AErrorCode, int ASupplErrorCode, String AMessage)
  {
      super(AErrorCode, ASupplErrorCode, AMessage);
    }

    
   public EElPDFPublicKeySecurityHandlerPKCS7Error(int AErrorCode, String AMessage, Exception InnerException)
  {
      super(AErrorCode, AMessage, InnerException);
    }

   /**
    * A boolean third argument selects this form rather than the String or int format overloads.
    */
   public EElPDFPublicKeySecurityHandlerPKCS7Error(int AErrorCode, String AMessage, boolean AInsertErrorCodeToMessage)
  {
      super(AErrorCode, AMessage, AInsertErrorCodeToMessage);
    }

    
   /**
    * Format overloads are chosen by the static argument types. None of them stores anything in
    * FErrorInfo.
    */
   public EElPDFPublicKeySecurityHandlerPKCS7Error(int AErrorCode, String AMessageFormat, String Param1)
  {
      super(AErrorCode, AMessageFormat, Param1);
    }

    
   public EElPDFPublicKeySecurityHandlerPKCS7Error(int AErrorCode, String AMessageFormat, int Param1)
  {
      super(AErrorCode, AMessageFormat, Param1);
    }

    
   public EElPDFPublicKeySecurityHandlerPKCS7Error(int AErrorCode, String AMessageFormat, String Param1, int Param2)
  {
      super(AErrorCode, AMessageFormat, Param1, Param2);
    }

    
   public EElPDFPublicKeySecurityHandlerPKCS7Error(int AErrorCode, String AMessageFormat, int Param1, String Param2)
  {
      super(AErrorCode, AMessageFormat, Param1, Param2);
    }

    
   public EElPDFPublicKeySecurityHandlerPKCS7Error(int AErrorCode, String AMessageFormat, int Param1, int Param2)
  {
      super(AErrorCode, AMessageFormat, Param1, Param2);
    }

    
   public EElPDFPublicKeySecurityHandlerPKCS7Error(int AErrorCode, String AMessageFormat, String Param1, String Param2)
  {
      super(AErrorCode, AMessageFormat, Param1, Param2);
    }

    
   public EElPDFPublicKeySecurityHandlerPKCS7Error(int AErrorCode, String AMessageFormat, String Param1, int Param2, int Param3)
  {
      super(AErrorCode, AMessageFormat, Param1, Param2, Param3);
    }

    
   public EElPDFPublicKeySecurityHandlerPKCS7Error(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3)
  {
      super(AErrorCode, AMessageFormat, Param1, Param2, Param3);
    }

    
   public EElPDFPublicKeySecurityHandlerPKCS7Error(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3, int Param4)
  {
      super(AErrorCode, AMessageFormat, Param1, Param2, Param3, Param4);
    }

    
   public EElPDFPublicKeySecurityHandlerPKCS7Error(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1)
  {
      super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
    }

    
   public EElPDFPublicKeySecurityHandlerPKCS7Error(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1)
  {
      super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
    }

    
   public EElPDFPublicKeySecurityHandlerPKCS7Error(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, int Param2)
  {
      super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
    }

    
   /**
    * Has the same shape that the three-argument constructor passes to its superclass. A direct
    * call with 721200 here would still leave FErrorInfo null and skip the ": " prefixing.
    */
   public EElPDFPublicKeySecurityHandlerPKCS7Error(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, String Param2)
  {
      super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
    }

    
   public EElPDFPublicKeySecurityHandlerPKCS7Error(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1, String Param2)
  {
      super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
    }

    
   /**
    * Forwards the parameter array reference for any count or mix of parameters.
    */
   public EElPDFPublicKeySecurityHandlerPKCS7Error(String Message, Object[] Params)
  {
      super(Message, Params);
    }

    
   public EElPDFPublicKeySecurityHandlerPKCS7Error()
  {
      super();
    }

    
   /**
    * Message plus cause. FErrorInfo stays null.
    */
   public EElPDFPublicKeySecurityHandlerPKCS7Error(String message, Throwable cause)
  {
      super(message, cause);
    }

    
   public EElPDFPublicKeySecurityHandlerPKCS7Error(Throwable cause)
  {
      super(cause);
    }

    


/**
 * Runs once at class initialization and calls an empty helper, so it adds no behaviour.
 */
static
{
    fpc_init_typed_consts_helper();
}

/**
 * Public static method with an empty body, so repeat calls change nothing.
 */
public static void fpc_init_typed_consts_helper() {};
}

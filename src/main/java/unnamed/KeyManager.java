package unnamed;

/**
 * <p>
 * Abstract Key Manager Singleton
 * </p>
 */
public abstract class KeyManager {

   protected static KeyManager instance;
   
   /**
    * @return The instance. An {@link IllegalStateException} is thrown if no instance exists
    */
   public static KeyManager getInstance() {
      if (instance == null) {
         throw new IllegalStateException("AbstractKeyManager not initialized");
      }
      return instance;
   }
   
   /**
    * Retrieves the current key for the active device.
    * 
    * @see Registry#getInstance()
    * @return The current key
    */
   public final String getCurrentKey() throws ErrorException {
      int index = Registry.getInstance().getInstances().getKeyIndex();
      return selectKey(index);
   }

   /**
    * Selects the primary or the secondary key depending on the key index.
    * 
    * @param index Key index
    * @return The selected key
    * @throws ErrorException If an internal error occurred
    */
   public final String selectKey(int index) throws ErrorException {
      try {
         // Indexes below 3, including negative ones, select the primary key; 3 and above select
         // the secondary.
         return index < 3 ? getPrimaryKey() : getSecondaryKey();
      } catch (Exception e) {
         // Any exception from the key getters becomes an InternalError that keeps the cause.
         String text = AppContext.getConfiguration().getSettings().getMessage("InternalError").getText();
         throw new ErrorException("InternalError", text, e);
      }
   }
   
   /**
    * Encrypts the given data with the derived key, using mode 3.
    * 
    * @param digest The data to encrypt
    * @param prefix An optional prefix for the key
    * @param mode Not used
    * @throws ErrorException If an error occurred during encryption
    */
   public final byte[] encryptFixed(byte[] digest, String prefix, byte mode) throws ErrorException {
      // Always hashes once and goes through encryptData, unlike encrypt, which uses
      // encryptDataWithMode.
      OperationResult result = Utils.encryptData((byte) 3, (byte) 3, deriveKey(prefix, false), null, digest);
      
      if (result.getStatus() != 0) {
         throw new ErrorException(Utils.errorMessage(result.getStatus()));
      }

      return result.getData();
   }
   
   /**
    * Encrypts the given data with mode 3.
    * 
    * @param digest The data to encrypt
    * @param prefix An optional prefix for the key
    * @param mode Not used
    * @throws ErrorException If an error occurred during encryption
    * @see #encryptWithKey(byte[], String, byte, boolean)
    */
   public final byte[] encrypt(byte[] digest, String prefix, byte mode) throws ErrorException {
      // The mode argument is ignored; mode 3 and a single hash round are always used.
      return encryptWithKey(digest, prefix, (byte) 3, false);
   }
   
   /**
    * Encrypts the given message digest with the current key.
    * 
    * To set a different key, change the selected device
    * 
    * @param digest The data to encrypt
    * @param prefix An optional prefix for the key
    * @param mode Encryption mode.
    * @param repair Hashes the key 10 times instead of once
    * @throws ErrorException If an error occurred during encryption
    */
   public final byte[] encryptWithKey(byte[] digest, String prefix, byte mode, boolean repair) throws ErrorException {
      byte[] key = deriveKey(prefix, repair);

      OperationResult result = Utils.encryptDataWithMode((byte) 3, mode, key, null, digest);

      // A non-zero status is turned into an ErrorException carrying the message for that status.
      if (result.getStatus() != 0) {
         throw new ErrorException(Utils.errorMessage(result.getStatus()));
      }
      
      return result.getData();
   }
   
   /**
    * Derives the encryption key by hashing the prefixed current key.
    * 
    * @param prefix An optional prefix for the key
    * @param repair Hashes 10 times instead of once
    * @return The derived key
    * @throws ErrorException If hashing failed
    */
   private byte[] deriveKey(String prefix, boolean repair) throws ErrorException {
      String key = getCurrentKey();
      
      // With a null prefix the current key is hashed on its own.
      if (prefix != null) {
         key = prefix + key;
      }
      
      // Each round after the first hashes the hex text of the previous digest, not its raw bytes.
      // With repair this gives 10 chained rounds.
      int counter = repair ? 10 : 1;
      
      int i = 0;
      while (i < counter) {
         // getBytes uses the platform default charset.
         ProcessResponse raw = Utils.hashData((byte) 3, key.getBytes());
         
         // Maps the hash status to an operation status
         int status;
         // -4205 maps to -4055, -4201 to -4051, 0 stays 0, and any other status becomes -4999. The
         // first failing round aborts the derivation.
         switch (raw.getStatus()) {
            case -4205:
               status = -4055;
               break;
            case -4201:
               status = -4051;
               break;
            case 0:
               status = 0;
               break;
            default:
               status = -4999;
               break;
         }
         
         OperationResult result = new OperationResult(status, raw.getData());
         if (result.getStatus() != 0) {
            throw new ErrorException(Utils.errorMessage(result.getStatus()));
         }
         key = Utils.toHex(result.getData());
         i += 1;
      }
      
      // Converts the last round's hex back into the raw digest bytes.
      return Utils.fromHex(key);
   }

   protected abstract String getPrimaryKey();
   
   protected abstract String getSecondaryKey();
}

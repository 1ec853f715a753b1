package internal.osp.oidp.aa.rest;

/**
* An interface whose implementations provide salts.
*/
public interface SaltSource {
   
   /**
   * Get a new salt value.
   * 
   * @param length the required salt length in bytes.
   * @return the new salt.
   */
   public abstract byte[] newSalt(int length);

}

package bps.module.bct.service;

/**
 * Service authorization user to instance
 */
public interface UserDataService {

    /**
     * Exsist password is stored only once!! You can check exsist master password
     * @return true if master password exsist
     */
    boolean masterExsist();

    /**
     * Creates a new instance of the main user password!
     * @param password - hash master password
     */
    void createMasterPassword(String password);

    /**
     * REALIZE Implementation specially, CALL THIS method before any other service method!!!
     * @param key - hash master password
     */
    void setSecretKey(String key);

    /**
     * @return Return Secret key for encode/decode need keys for passwords
     */
    String getSecretKey();

    /**
     * @return return Hash from master password
     */
    String getMasterPasswordHash();

    /**
     * REALIZE Implementation specially!!!
     * Method security!
     * @param newHash - new master password hashed
     */
    void setMasterPasswordHash(String newHash);
}

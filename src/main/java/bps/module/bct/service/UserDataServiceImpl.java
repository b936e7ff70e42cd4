/*
 * Keeps the master password as a Setting named MASTER_PASSWORD, holding the first 10 hex
 * characters of a SHA-1 hash. That same value is the key that encrypts instance passwords. The
 * current key is held only in memory, through setSecretKey. Creating a master clears the stored
 * password of every non-deleted instance. Changing it decrypts each one with the in-memory key,
 * re-encrypts it with the new value, stores that value and clears the in-memory key.
 */
package bps.module.bct.service;

import bps.core.repository.CommonRepository;
import bps.core.repository.common.Condition;
import bps.core.repository.common.Filter;
import bps.module.admin.model.Setting;
import bps.module.bct.model.Instance;
import bps.module.bct.util.CryptUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UserDataServiceImpl implements UserDataService {

    @Autowired
    CommonRepository commonRepository;

    /**
     * volatile, so a key set on one thread is seen by others. It is null until setSecretKey and is
     * cleared after a master change.
     */
    private volatile String key;

    @Override
    public void setSecretKey(String key) {
        this.key = key;
    }

    @Override
    public String getSecretKey() {
        return this.key;
    }

    @Override
    public boolean masterExsist() {
        return (findMaster() != null);
    }

    @Override
    public void createMasterPassword(String newHash) {
        Setting setting = new Setting();
        setting.setName("MASTER_PASSWORD");
        // The value passed in is hashed again and cut to the first 10 of its 40 hex characters.
        String masterHash = CryptUtils.passwordHash(newHash).substring(0, 10);
        setting.setStringValue(masterHash);
        commonRepository.save(setting);

        // Every non-deleted instance gets a null password, and all of them are saved in one bulk
        // call.
        instancesPassRemove();
    }

    private void instancesPassRemove() {
        /* clear all exsisting password for INSTANCES*/
        List<Instance> instanceList = commonRepository.all(Instance.class,
                new Filter().where(Condition.equal("deleted", false))
        );

        Iterator<Instance> instanceIter = instanceList.iterator();
        while (instanceIter.hasNext()) {
            Instance instance = instanceIter.next();
            instance.setPassword(null);
        }

        commonRepository.saveBulk(instanceList);
    }

    @Override
    public String getMasterPasswordHash() {
        Setting setting = findMaster();
        // Throws NullPointerException when no master exists; masterExsist tells whether one does.
        return setting.getStringValue();
    }

    @Override
    public void setMasterPasswordHash(String newHash) {
        Setting setting = findMaster();

        String newMasterHash = CryptUtils.passwordHash(newHash).substring(0, 10);
        // Re-encrypting runs before the new value is stored, so a failure there leaves the stored
        // master unchanged.
        instancesReEncodePass(newMasterHash, this.key);

        setting.setStringValue(newMasterHash);
        commonRepository.save(setting);

        // Last step
        setSecretKey(null);

    }

    private Setting findMaster() {
        return commonRepository.find(Setting.class,
                new Filter().where(Condition.equal("name", "MASTER_PASSWORD"))
        );
    }

    private void instancesReEncodePass(String newKey, String oldKey) {

        /* change password for INSTANCES*/
        List<Instance> instanceList = commonRepository.all(Instance.class,
                new Filter().where(Condition.equal("deleted", false))
        );

        // Only re-encrypted instances are saved. Those without a password, or whose decrypt
        // failed, are left out.
        List<Instance> finalList = new ArrayList<>();
        Iterator<Instance> instanceIter = instanceList.iterator();
        while (instanceIter.hasNext()) {
            Instance instance = instanceIter.next();

            if (instance.getPassword() != null) {
                try {
                    String pass = CryptUtils.decode(instance.getPassword(), CryptUtils.getKey(oldKey));
                    instance.setPassword(CryptUtils.encode(pass, CryptUtils.getKey(newKey)));

                    finalList.add(instance);
                } catch (Exception e) {
                    // Without the old key no password could be carried over: nothing is saved, and
                    // the master password stays as it was. A password that the old key cannot
                    // decrypt was unreadable already and is left as it is.
                    if (oldKey == null)
                        throw new IllegalStateException(e);
                    e.printStackTrace();
                }
            }
        }

        commonRepository.saveBulk(finalList);
    }
}

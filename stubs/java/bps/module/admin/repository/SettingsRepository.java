// Stand-in for the platform's admin module (bps.module.admin), which cannot be had here.
package bps.module.admin.repository;

import bps.core.repository.CommonRepository;
import bps.core.repository.common.Condition;
import bps.core.repository.common.Filter;
import bps.module.admin.model.Setting;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Named settings stored as Setting entities.
 */
@Repository
@Transactional
public class SettingsRepository {
    @Autowired
    private CommonRepository commonRepository;

    public String getString(String name) {
        Setting setting = find(name);
        return setting == null ? null : setting.getStringValue();
    }

    public void setString(String name, String value) {
        Setting setting = find(name);
        if (setting == null) {
            setting = new Setting();
            setting.setName(name);
        }
        setting.setStringValue(value);
        commonRepository.save(setting);
    }

    private Setting find(String name) {
        return commonRepository.find(Setting.class, new Filter().where(Condition.equal("name", name)));
    }
}

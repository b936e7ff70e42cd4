// Stand-in for the platform's admin module (bps.module.admin), which cannot be had here.
package bps.module.admin.repository;

import bps.module.admin.model.BPSFile;

import java.util.List;
import java.util.UUID;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stored uploads: a new file gets a guid and is saved with its content.
 */
@Repository
@Transactional
public class BPSFileRepository {
    @PersistenceContext
    private EntityManager entityManager;

    public BPSFile save(BPSFile file) {
        if (file.getGuid() == null) {
            file.setGuid(UUID.randomUUID().toString());
        }
        if (file.isNew()) {
            entityManager.persist(file);
            return file;
        }
        return entityManager.merge(file);
    }

    public BPSFile findByGuidWithContent(String guid) {
        List<BPSFile> files = entityManager.createQuery(
                "select f from BPSFile f left join fetch f.content where f.guid = :guid", BPSFile.class)
                .setParameter("guid", guid).getResultList();
        return files.isEmpty() ? null : files.get(0);
    }
}

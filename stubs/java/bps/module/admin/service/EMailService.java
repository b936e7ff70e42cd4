// Stand-in for the platform's mail service (bps.module.admin): no mail server is run here, so each
// mail is written to the log instead of being sent.
package bps.module.admin.service;

import bps.module.admin.model.EMail;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class EMailService {
    private static final Logger logger = LoggerFactory.getLogger(EMailService.class);

    public void sendMailAsync(EMail mail, Runnable onSent) {
        logger.info("Mail to [{}] subject [{}]:\n{}", mail.getTo(), mail.getSubject(), mail.getBody());
        if (onSent != null) {
            onSent.run();
        }
    }
}

// Stand-in for the platform (bps.core), which loads modules and cannot be had here.
package bps.core.util;

import org.springframework.context.MessageSource;
import org.springframework.context.MessageSourceAware;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Component;

/**
 * Static access to the message bundle; an unknown key comes back as itself.
 */
@Component
public class MessageUtils implements MessageSourceAware {
    private static MessageSource messageSource;

    @Override
    public void setMessageSource(MessageSource source) {
        messageSource = source;
    }

    public static String getMessage(String key) {
        if (messageSource == null) {
            return key;
        }
        return messageSource.getMessage(key, null, key, LocaleContextHolder.getLocale());
    }
}

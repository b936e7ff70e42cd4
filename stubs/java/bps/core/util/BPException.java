// Stand-in for the platform (bps.core), which loads modules and cannot be had here.
package bps.core.util;

import org.springframework.validation.BindingResult;

/**
 * Business error: a code, a message key and named values that fill the {name} places of the
 * message.
 */
public class BPException extends Exception {

    /**
     * Named value of an error message.
     */
    public static class WEP {
        private final String name;
        private final Object value;

        public WEP(String name, Object value) {
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public Object getValue() {
            return value;
        }
    }

    private final String code;
    private final String messageKey;
    private final WEP[] params;

    public BPException(String message) {
        super(message);
        this.code = null;
        this.messageKey = null;
        this.params = new WEP[0];
    }

    public BPException(String code, String messageKey, WEP... params) {
        super(code);
        this.code = code;
        this.messageKey = messageKey;
        this.params = params;
    }

    public String getCode() {
        return code;
    }

    public String getMessageKey() {
        return messageKey;
    }

    @Override
    public String getMessage() {
        if (messageKey == null) {
            return super.getMessage();
        }
        String text = MessageUtils.getMessage(messageKey);
        for (WEP param : params) {
            text = text.replace("{" + param.getName() + "}", String.valueOf(param.getValue()));
        }
        return text;
    }

    public void describeException(BindingResult bindingResult) {
        bindingResult.reject(messageKey != null ? messageKey : String.valueOf(code), getMessage());
    }
}

// Stand-in for the platform (bps.core), which loads modules and cannot be had here.
package bps.core.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.validation.BindingResult;
import org.springframework.validation.FieldError;
import org.springframework.validation.ObjectError;

/**
 * Answer of a JSON form post: success, or the errors of the binding.
 */
public final class JSONUtils {
    private JSONUtils() {
    }

    public static Map<String, Object> jsonResponse(BindingResult bindingResult) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("success", !bindingResult.hasErrors());
        if (bindingResult.hasErrors()) {
            List<Map<String, String>> errors = new ArrayList<>();
            for (ObjectError error : bindingResult.getAllErrors()) {
                Map<String, String> e = new LinkedHashMap<>();
                e.put("field", error instanceof FieldError ? ((FieldError) error).getField() : null);
                e.put("code", error.getCode());
                e.put("message", error.getCode() != null ? MessageUtils.getMessage(error.getCode()) : error.getDefaultMessage());
                errors.add(e);
            }
            result.put("errors", errors);
        }
        return result;
    }
}

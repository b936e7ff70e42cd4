// Stand-in for the platform (bps.core), which loads modules and cannot be had here.
package bps.core.module;

import org.springframework.security.config.annotation.web.builders.HttpSecurity;

/**
 * A module's own rules for the platform's security chain, applied before "everything else needs
 * a login".
 */
public interface SecurityConfigurator {
    void configure(HttpSecurity httpSecurity) throws Exception;
}

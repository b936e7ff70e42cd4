// Stand-in for the platform (bps.core), which loads modules and cannot be had here.
package bps.core.util;

import bps.module.admin.model.User;

import java.util.Collection;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * The signed-in platform user.
 */
public final class UserUtils {
    private UserUtils() {
    }

    /**
     * Login principal that carries the platform user it was made from.
     */
    public static class Principal extends org.springframework.security.core.userdetails.User {
        private final User user;

        public Principal(User user, Collection<? extends GrantedAuthority> authorities) {
            super(user.getLogin(), user.getPassword(), authorities);
            this.user = user;
        }

        public User getUser() {
            return user;
        }
    }

    public static User getUser() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        if (authentication != null && authentication.getPrincipal() instanceof Principal) {
            return ((Principal) authentication.getPrincipal()).getUser();
        }
        return null;
    }
}

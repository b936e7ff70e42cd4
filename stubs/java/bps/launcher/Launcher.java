// Launcher: stands in for the platform that loads the BCT module (not to be had here). It starts
// Spring Boot with the module's beans, signs users in, applies each module's security rules and
// starts the modules once the context is up.
package bps.launcher;

import bps.core.module.Module;
import bps.core.module.SecurityConfigurator;
import bps.core.repository.CommonRepository;
import bps.core.repository.common.Condition;
import bps.core.repository.common.Filter;
import bps.core.util.MenuItem;
import bps.core.util.MessageUtils;
import bps.core.util.UserUtils;
import bps.module.admin.model.Right;
import bps.module.admin.model.User;
import bps.module.bct.BCTModule;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.event.EventListener;
import org.springframework.security.config.annotation.method.configuration.EnableGlobalMethodSecurity;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.crypto.factory.PasswordEncoderFactories;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.util.HtmlUtils;

@SpringBootApplication(scanBasePackages = "bps")
@EntityScan("bps")
@EnableGlobalMethodSecurity(prePostEnabled = true)
@RestController
public class Launcher {

    public static void main(String[] args) {
        SpringApplication.run(Launcher.class, args);
    }

    @Bean
    public BCTModule bctModule() {
        return new BCTModule();
    }

    @Bean
    public PasswordEncoder passwordEncoder() {
        return PasswordEncoderFactories.createDelegatingPasswordEncoder();
    }

    /**
     * Each module's rules first, then everything else needs a login.
     */
    @Bean
    public SecurityFilterChain securityFilterChain(HttpSecurity http, List<SecurityConfigurator> configurators)
            throws Exception {
        for (SecurityConfigurator configurator : configurators) {
            configurator.configure(http);
        }
        http.authorizeRequests().anyRequest().authenticated()
                .and().formLogin().permitAll()
                .and().httpBasic()
                .and().logout().permitAll()
                .and().csrf().disable();
        return http.build();
    }

    /**
     * Users are User entities; each right R is the authority ROLE_R.
     */
    @Bean
    public UserDetailsService userDetailsService(CommonRepository commonRepository) {
        return login -> {
            User user = findUser(commonRepository, login);
            if (user == null) {
                throw new UsernameNotFoundException(login);
            }
            return new UserUtils.Principal(user, user.getRights().stream()
                    .map(right -> new SimpleGrantedAuthority("ROLE_" + right)).collect(Collectors.toList()));
        };
    }

    private static User findUser(CommonRepository commonRepository, String login) {
        return commonRepository.find(User.class, new Filter().where(
                Condition.equal("login", login), Condition.equal("deleted", false)));
    }

    /**
     * Creates the first user from the settings (with every right the modules publish), then starts
     * each module.
     */
    @EventListener(ApplicationReadyEvent.class)
    public void startModules(ApplicationReadyEvent event) {
        CommonRepository commonRepository = event.getApplicationContext().getBean(CommonRepository.class);
        List<Module> modules = List.copyOf(context.getBeansOfType(Module.class).values());
        if (findUser(commonRepository, userLogin) == null) {
            User user = new User();
            user.setLogin(userLogin);
            user.setPassword(passwordEncoder().encode(userPassword));
            user.setNameLF(userName);
            user.setEmail(userEmail);
            for (Module module : modules) {
                user.getRights().addAll(module.getRights().stream().map(Right::getName).collect(Collectors.toList()));
            }
            commonRepository.save(user);
        }
        modules.forEach(Module::onStart);
    }

    @Value("${bps.user.login}")
    private String userLogin;

    @Value("${bps.user.password}")
    private String userPassword;

    @Value("${bps.user.name}")
    private String userName;

    @Value("${bps.user.email:}")
    private String userEmail;

    /**
     * Home page: the signed-in user's menu of every module, as links.
     */
    @GetMapping(value = "/", produces = "text/html;charset=UTF-8")
    public String home(User user) {
        StringBuilder html = new StringBuilder("<html><body><h1>BPS</h1><p>")
                .append(HtmlUtils.htmlEscape(String.valueOf(user.getNameLF()))).append(" | <a href=\"logout\">Logout</a></p><ul>");
        for (Module module : context.getBeansOfType(Module.class).values()) {
            for (MenuItem item : module.getMenu(user)) {
                String title = HtmlUtils.htmlEscape(MessageUtils.getMessage(item.getTitle()));
                html.append(item.getUrl() == null ? "<li><b>" + title + "</b></li>"
                        : "<li><a href=\"" + item.getUrl() + "\">" + title + "</a></li>");
            }
        }
        return html.append("</ul></body></html>").toString();
    }

    @Autowired
    private ApplicationContext context;
}

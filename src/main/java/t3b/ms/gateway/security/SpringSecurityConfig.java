/*
 * Builds the reactive security filter chain. Public paths are opened first, then role checks
 * apply, and every other exchange must be authenticated. The injected JWT filter sits at the
 * authentication slot, and CSRF protection is disabled.
 */
package t3b.ms.gateway.security;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.http.HttpMethod;
import org.springframework.security.config.annotation.web.reactive.EnableWebFluxSecurity;
import org.springframework.security.config.web.server.SecurityWebFiltersOrder;
import org.springframework.security.config.web.server.ServerHttpSecurity;
import org.springframework.security.web.server.SecurityWebFilterChain;

@EnableWebFluxSecurity
public class SpringSecurityConfig {

    @Autowired
    private JwtAuthenticationFilter authenticationFilter;

    @Bean
    public SecurityWebFilterChain configure(ServerHttpSecurity http) {

        // Matchers are tried in declaration order, so the GET-only rule for the truck query must
        // come before the broader ADMIN rule on the same prefix; if they were swapped, USER would
        // be refused there.
        return http.authorizeExchange()
                .pathMatchers("/oauth/**","/actuator/**","/WEBT3BRutas2021/docs/**", "/inventory/docs/**","/Usuarios/docs/**",
                        "/almacen/rest/**").permitAll()
                .pathMatchers(HttpMethod.GET,"/WEBT3BRutas2021/SRVConsultaCamionesxAlmacen/**").hasAnyRole("ADMIN","USER")
                .pathMatchers( "/WEBT3BRutas2021/**","/Usuarios/**").hasRole("ADMIN")
                .anyExchange().authenticated()
                .and().addFilterAt(authenticationFilter, SecurityWebFiltersOrder.AUTHENTICATION)
                .csrf().disable().build();
    }


}

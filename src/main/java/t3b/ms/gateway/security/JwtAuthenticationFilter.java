/*
 * Authenticates each request from an HMAC-256 signed bearer token before passing it down the
 * filter chain. A valid token puts its user_name claim as principal and its authorities claim
 * array as granted authorities into the reactive security context. A missing header, non-Bearer
 * header or failing token lets the request continue with no authentication set.
 */
package t3b.ms.gateway.security;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.ReactiveSecurityContextHolder;
import org.springframework.stereotype.Component;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.WebFilter;
import org.springframework.web.server.WebFilterChain;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTVerificationException;

import reactor.core.publisher.Mono;

@Component
public class JwtAuthenticationFilter implements WebFilter {

    /**
     * Shared secret for checking signatures; the tests set it to prueba.
     */
    @Value("${config.security.oauth.jwt.key}")
    private String llaveJwt;

    @Override
    public Mono<Void> filter(ServerWebExchange exchange, WebFilterChain chain) {

        String authorization = exchange.getRequest().getHeaders().getFirst("Authorization");
        // The prefix check is case-sensitive, so "bearer abc" passes through unauthenticated.
        if (authorization == null || !authorization.startsWith("Bearer ")) {
            return chain.filter(exchange);
        }

        try {
            // substring(7) drops the seven characters of "Bearer ", so "Bearer abc" verifies
            // "abc"; verify also throws on bad signatures, malformed tokens or an expired exp.
            var jwt = JWT.require(Algorithm.HMAC256(llaveJwt)).build().verify(authorization.substring(7));
            // contextWrite attaches the authentication to this request's subscription only, so
            // nothing carries over between requests.
            return chain.filter(exchange).contextWrite(ReactiveSecurityContextHolder.withAuthentication(
                    new UsernamePasswordAuthenticationToken(jwt.getClaim("user_name").asString(), null,
                            AuthorityUtils.createAuthorityList(jwt.getClaim("authorities").asArray(String.class)))));
        } catch (JWTVerificationException e) {
            return chain.filter(exchange);
        }
    }
}

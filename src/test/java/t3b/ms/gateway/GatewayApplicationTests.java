/*
 * Boots the gateway on a random port and points every t3b.uri property at one local stub HTTP
 * server, then uses WebTestClient to check routing, the sistema header, token verification, role
 * checks, open paths and error reporting. The stub echoes the request path and its userida header,
 * so assertions can see what the gateway forwarded.
 */
package t3b.ms.gateway;

import java.net.InetSocketAddress;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.reactive.server.WebTestClient;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.sun.net.httpserver.HttpServer;

/**
 * The key prueba must match the signing key used in get, and include-message lets the error test
 * read the message field.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {"config.security.oauth.jwt.key=prueba", "server.error.include-message=always"})
class GatewayApplicationTests {

    @Autowired
    private WebTestClient client;

    @DynamicPropertySource
    static void rutas(DynamicPropertyRegistry registry) throws Exception {
        // Port 0 lets the system pick a free port, which is read back when the URIs are
        // registered.
        HttpServer downstream = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        downstream.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            byte[] body = (path + " " + ex.getRequestHeaders().getFirst("userida")).getBytes();
            // Any path containing error gets a 400, which reportsDownstreamError relies on.
            ex.sendResponseHeaders(path.contains("error") ? 400 : 200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        downstream.start();
        // All five service URIs share the one stub, so routing shows only through the echoed path.
        for (String ms : List.of("oauth", "rutas", "inventory", "usuarios", "almacen")) {
            registry.add("t3b.uri." + ms, () -> "http://127.0.0.1:" + downstream.getAddress().getPort());
        }
    }

    // A null sistema omits the header and a null rol sends no token; otherwise the token holds
    // only an authorities claim of ROLE_ plus rol, with no user_name.
    private WebTestClient.ResponseSpec get(String path, String sistema, String rol) {
        return client.get().uri(path).headers(h -> {
            if (sistema != null) {
                h.add("sistema", sistema);
            }
            if (rol != null) {
                h.setBearerAuth(JWT.create().withClaim("authorities", List.of("ROLE_" + rol)).sign(Algorithm.HMAC256("prueba")));
            }
        }).exchange();
    }

    // Expects the forwarded request to keep its path and carry userida 123456, giving the body
    // "/WEBT3BRutas2021/1 123456".
    @Test
    void routesAdminRequestWithUserida() {
        get("/WEBT3BRutas2021/1", "2", "ADMIN").expectStatus().isOk()
                .expectBody(String.class).isEqualTo("/WEBT3BRutas2021/1 123456");
    }

    @Test
    void forwardsTokenRequestToOauth() {
        // Basic credentials with sistema 1 reach oauth without any bearer token.
        client.post().uri("/oauth/token").header("sistema", "1").header("Authorization", "Basic eDp5")
                .exchange().expectStatus().isOk();
        get("/oauth/token", "1", null).expectStatus().isOk();
    }

    // Both a missing sistema and the unknown value 7 get a 401 despite an admin token.
    @Test
    void checksClientSystem() {
        get("/inventory/1", null, "ADMIN").expectStatus().isUnauthorized();
        get("/inventory/1", "7", "ADMIN").expectStatus().isUnauthorized();
    }

    // Covers 401 with no token, 403 when a USER token lacks the needed role, and a USER reaching
    // the camiones query path.
    @Test
    void verifiesTokenAndRoles() {
        get("/inventory/1", "3", null).expectStatus().isUnauthorized();
        // A token signed with another key fails verification and is treated as no token, so the
        // response is 401.
        client.get().uri("/inventory/1").header("sistema", "3").headers(h -> h.setBearerAuth(JWT.create().sign(Algorithm.HMAC256("otra"))))
                .exchange().expectStatus().isUnauthorized();
        get("/Usuarios/1", "4", "USER").expectStatus().isForbidden();
        get("/WEBT3BRutas2021/SRVConsultaCamionesxAlmacen/1", "2", "USER").expectStatus().isOk();
    }

    // These paths succeed with neither a sistema header nor a token.
    @Test
    void leavesDocsAlmacenAndActuatorOpen() {
        get("/inventory/docs/1", null, null).expectStatus().isOk();
        get("/almacen/rest/1", null, null).expectStatus().isOk();
        get("/actuator/health", null, null).expectStatus().isOk();
    }

    // The stub's 400 comes back as an error body whose message names the sistema value 3.
    @Test
    void reportsDownstreamError() {
        get("/inventory/error", "3", "USER").expectStatus().isBadRequest().expectBody().jsonPath("$.message")
                .isEqualTo("(Cliente verificado): Se obtiene respuesta de error por parte del cliente: 3");
    }
}

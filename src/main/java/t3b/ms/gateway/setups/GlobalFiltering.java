/*
 * Logs and screens each request routed through the gateway, both before and after it is forwarded.
 * Paths containing a docs segment or the warehouse REST prefix pass straight through. Any other
 * request must carry a 'sistema' header whose first value is one of four client codes, or it is
 * rejected as unauthorized. An Authorization header containing 'Basic' marks the request as a
 * token request, which changes the log messages and is reused by the post-filter that runs after
 * the chain completes.
 */
package t3b.ms.gateway.setups;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.gateway.filter.GatewayFilterChain;
import org.springframework.cloud.gateway.filter.GlobalFilter;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

@Component
public class GlobalFiltering implements GlobalFilter {

    private static final Logger log = LoggerFactory.getLogger(GlobalFiltering.class);

    @Override
    public Mono<Void> filter(ServerWebExchange exchange, GatewayFilterChain chain) {

        log.info("Ejecutando Pre Filter");
        String path = exchange.getRequest().getPath().toString();



        // This is substring matching, so '/docs/' anywhere in the path, not only as a prefix,
        // skips the header checks.
        if (path.contains("/docs/")) {
            log.info("(Pre-Filter): Ingresando a docuemntación del microservicio: " + path);
            return chain.filter(exchange);
        }

        if (path.contains("/almacen/rest/")) {
            log.info("(Pre-Filter): Ingresando a docuemntación del microservicio: " + path);
            return chain.filter(exchange);
        }

        final HttpHeaders headers = exchange.getRequest().getHeaders();



        if (!headers.containsKey("sistema")) {
            log.warn("No se ha proporcionado la cabecera del sistema cliente.");
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED,
                    "No se ha proporcionado la cabecera del sistema cliente.");
        }

        // String.valueOf turns a missing header into the text 'null', so a request with no
        // Authorization header yields false rather than a NullPointerException.
        final boolean solicitudToken = String.valueOf(headers.getFirst("Authorization")).contains("Basic");
        if (solicitudToken) {
            verifyTipoClienteSistema(headers.get("sistema").get(0), "Generar Token");
        }

        // Runs for every request that reaches this point, so a token request logs its client
        // twice, once under each label.
        verifyTipoClienteSistema(headers.get("sistema").get(0), "Verificado");

        exchange.getRequest().mutate().headers(h -> h.add("userida", "123456"));

        return chain.filter(exchange).then(Mono.fromRunnable(() -> {

            log.info("Ejecutando Post Filter");
            // Read after the downstream chain completes; any status of 400 or above, for example
            // 401 from the token service, is logged with the client code and rethrown with the
            // same status.
            int code = exchange.getResponse().getRawStatusCode();
            String mensaje;

            if (code >= 400) {
                mensaje = solicitudToken ? "Error al momento de generar Token, verificar credenciales y firma para el sistema cliente: " : "(Cliente verificado): Se obtiene respuesta de error por parte del cliente: ";
                log.info(mensaje.concat(headers.get("sistema").get(0)).concat(" SE PRESENTA RESPUESTA HTTP STATUS POR MS OAUTH ").concat(exchange.getResponse().getStatusCode().toString()));
                throw new ResponseStatusException(exchange.getResponse().getStatusCode(),
                        mensaje.concat(headers.get("sistema").get(0)));
            }

            if (solicitudToken) {
                log.info("Token generado satisfactoriamente para el sistema cliente: ".concat(headers.get("sistema").get(0)));
            }

        }));
    }

    /**
     * Maps client codes '1' to '4' onto TipoSistemaCiente constants for logging; any other code,
     * including an empty value, throws 401.
     */
    private void verifyTipoClienteSistema(String tipo, String tipo_request) {
        switch (tipo) {
            case "1":
                log.info("Solicitud (" + tipo_request + ") por sistema cliente: " + TipoSistemaCiente.APK_INVENTARIO);
                break;
            case "2":
                log.info("Solicitud (" + tipo_request + ") por sistema cliente: " + TipoSistemaCiente.APK_RUTAS);
                break;
            case "3":
                log.info("Solicitud (" + tipo_request + ") por sistema cliente: " + TipoSistemaCiente.DASHBOARD_WEB_INVENTARIO);
                break;
            case "4":
                log.info("Solicitud (" + tipo_request + ") por sistema cliente: " + TipoSistemaCiente.DASHBOARD_WEB_RUTAS);
                break;
            default:
                log.warn("El sistema cliente proporcionado no se encuentra registrado.");
                throw new ResponseStatusException(HttpStatus.UNAUTHORIZED,
                        "El sistema cliente proporcionado no se encuentra registrado.");
        }
    }
}

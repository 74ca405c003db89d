/*
 * Starts the Spring Boot gateway; component scanning from this package picks up the security
 * filter beneath it.
 */
package t3b.ms.gateway;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class GatewayApplication {

    public static void main(String[] args) {
        SpringApplication.run(GatewayApplication.class, args);
    }
}

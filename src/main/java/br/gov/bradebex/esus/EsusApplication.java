/*
 * Boots the Spring Boot application and scans beans and JPA entities under both
 * br.gov.bradebex.esus and br.ufsc.bridge.pec, where DAO and the shared entities live.
 * @EnableAsync turns on Spring's handling of @Async methods.
 */
package br.gov.bradebex.esus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.EnableAsync;

/**
 * The program's start: the Spring context over PostgreSQL, then what runs by itself.
 */
@SpringBootApplication(scanBasePackages = { "br.gov.bradebex.esus", "br.ufsc.bridge.pec" })
@EntityScan(basePackages = { "br.gov.bradebex.esus", "br.ufsc.bridge.pec" })
@EnableAsync
public class EsusApplication {

	private static final Logger log = LoggerFactory.getLogger(EsusApplication.class);

	public static void main(String[] args) {
		SpringApplication.run(EsusApplication.class, args);
	}

	// Runs once, after the context has fully started and all beans exist, and only writes a log
	// line.
	@EventListener(ApplicationReadyEvent.class)
	public void pronto() {
		log.info("e-SUS backend no ar");
	}
}

/*
 * Marks loader classes by data type. The @Component meta-annotation makes them Spring beans, and
 * runtime retention lets the registry read the value reflectively.
 */
package br.gov.bradebex.esus.transport.transmissible.loader;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.stereotype.Component;

/**
 * A loader of the given data type; Spring makes it, and TransmissibleLoaderRegistry finds it.
 */
@Component
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface LoadsTransmissible {

	TransmissibleLoaderEnum value();
}

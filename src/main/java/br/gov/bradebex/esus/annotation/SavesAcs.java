/*
 * Runtime retention lets the value be read by reflection and compared with a SavesAcsQualifier.
 * The @Component meta-annotation makes every annotated command a bean under component scanning.
 */
package br.gov.bradebex.esus.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.stereotype.Component;

/**
 * Marks the command that saves the transport class given from the ACS flow; the command is a
 * Spring bean, found through CdiHelper with a SavesAcsQualifier of that class.
 */
@Component
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface SavesAcs {

	Class<?> value();
}

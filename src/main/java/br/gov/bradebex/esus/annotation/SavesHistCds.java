/*
 * Runtime retention lets the value be read by reflection and compared with a
 * SavesHistCdsQualifier. The @Component meta-annotation makes every annotated command a bean under
 * component scanning.
 */
package br.gov.bradebex.esus.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.stereotype.Component;

/**
 * Marks the command that saves the CDS history of the transport class given; the command is a
 * Spring bean, found through CdiHelper with a SavesHistCdsQualifier of that class.
 */
@Component
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface SavesHistCds {

	Class<?> value();
}

/*
 * The annotation is retained at run time, so the version bounds on a loader class can be read by
 * reflection.
 */
package br.ufsc.bridge.pec.backend.transport.version;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The layout versions of the central server a loader serves, both ends included.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface TransportVersion {

	/**
	 * Required lower bound. Unlike maximum, it has no default and must be given on every use.
	 */
	TransportVersionEnum minimum();

	/** Empty: no maximum. */
	TransportVersionEnum[] maximum() default {};
}

/*
 * Passes SavesAcs.class to the base class, which supplies value(), equality, hashing and toString.
 */
package br.gov.bradebex.esus.annotation;

/**
 * A SavesAcs value made at run time, equal to the annotation of the same transport class.
 */
@SuppressWarnings("all")
public class SavesAcsQualifier extends ClassValueQualifier implements SavesAcs {

	public SavesAcsQualifier(Class<?> value) {
		super(SavesAcs.class, value);
	}
}

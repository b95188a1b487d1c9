/*
 * Passes SavesHistCds.class to the base class, which supplies value(), equality, hashing and
 * toString.
 */
package br.gov.bradebex.esus.annotation;

/**
 * A SavesHistCds value made at run time, equal to the annotation of the same transport class.
 */
@SuppressWarnings("all")
public class SavesHistCdsQualifier extends ClassValueQualifier implements SavesHistCds {

	public SavesHistCdsQualifier(Class<?> value) {
		super(SavesHistCds.class, value);
	}
}

package br.gov.bradebex.esus.annotation;

import java.lang.annotation.Annotation;

/**
 * A SavesHistCds value made at run time, equal to the annotation of the same transport class.
 */
@SuppressWarnings("all")
public class SavesHistCdsQualifier implements SavesHistCds {

	private final Class<?> value;

	public SavesHistCdsQualifier(Class<?> value) {
		this.value = value;
	}

	@Override
	public Class<?> value() {
		return value;
	}

	@Override
	public Class<? extends Annotation> annotationType() {
		return SavesHistCds.class;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof SavesHistCds && value.equals(((SavesHistCds) other).value());
	}

	@Override
	public int hashCode() {
		return (127 * "value".hashCode()) ^ value.hashCode();
	}

	@Override
	public String toString() {
		return "@" + SavesHistCds.class.getName() + "(" + value.getName() + ".class)";
	}
}

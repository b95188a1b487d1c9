/*
 * Base class for the run-time qualifier objects. Subclasses pass the annotation type and the Class
 * value, and equals, hashCode and toString follow the java.lang.annotation.Annotation rules so
 * these objects match real annotations.
 */
package br.gov.bradebex.esus.annotation;

import java.lang.annotation.Annotation;

import org.springframework.core.annotation.AnnotationUtils;

/**
 * A value of an annotation with a single Class value, made at run time and equal to the annotation
 * of the same type and value.
 */
public abstract class ClassValueQualifier implements Annotation {

	private final Class<? extends Annotation> type;
	private final Class<?> value;

	protected ClassValueQualifier(Class<? extends Annotation> type, Class<?> value) {
		this.type = type;
		this.value = value;
	}

	public Class<?> value() {
		return value;
	}

	@Override
	public Class<? extends Annotation> annotationType() {
		return type;
	}

	@Override
	public boolean equals(Object other) {
		// isInstance accepts both real annotations of the type and qualifier objects, and
		// AnnotationUtils.getValue reads the other's value attribute.
		return type.isInstance(other) && value.equals(AnnotationUtils.getValue((Annotation) other));
	}

	@Override
	public int hashCode() {
		// The Annotation contract's hash for a single member named value.
		return (127 * "value".hashCode()) ^ value.hashCode();
	}

	@Override
	public String toString() {
		return "@" + type.getName() + "(" + value.getName() + ".class)";
	}
}

/*
 * Looks up Spring beans by type and qualifier annotations, and hands out the first match in
 * bean-name order wrapped in WrappedInstance.
 */
package br.gov.bradebex.esus.util.cdi;

import java.lang.annotation.Annotation;
import java.util.Arrays;

import org.springframework.context.ApplicationContext;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.stereotype.Component;
import org.springframework.util.ClassUtils;

/**
 * Finds the bean of a type whose class carries annotations equal to all the qualifiers given.
 */
@Component
public class CdiHelper {

	private final ApplicationContext context;

	public CdiHelper(ApplicationContext context) {
		this.context = context;
	}

	public <T> WrappedInstance<T> get(Class<T> type, Annotation[] qualifiers) {
		for (String name : context.getBeanNamesForType(type)) {
			// getUserClass strips a CGLIB proxy subclass, so the annotations are read from the
			// declared class.
			Class<?> beanClass = ClassUtils.getUserClass(context.getType(name));
			// Annotations are compared with equals, so every attribute must match. An empty
			// qualifier array matches the first bean of the type.
			if (Arrays.stream(qualifiers).allMatch(q -> q.equals(AnnotationUtils.findAnnotation(beanClass, q.annotationType())))) {
				return new WrappedInstance<>(context.getBean(name, type));
			}
		}
		// Reached when no bean of the type carries all the qualifiers.
		throw new IllegalStateException("Nenhum " + type.getSimpleName() + " com " + Arrays.toString(qualifiers));
	}
}

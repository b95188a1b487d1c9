// Stand-in for the outside Metafy library (can't be had here): writes a value into a DTO by a
// MetaField path, creating the nested DTOs on the way ("solicitante.cpf").
package br.ufsc.bridge.metafy;

import java.lang.reflect.Field;

public final class PropertySetter {

	private PropertySetter() {
	}

	public static void set(Object bean, MetaField<?> field, Object value) {
		try {
			String[] names = field.getPath().split("\\.");
			Object target = bean;
			for (int i = 0; i < names.length - 1; i++) {
				Field nested = find(target.getClass(), names[i]);
				Object child = nested.get(target);
				if (child == null) {
					child = newInstance(nested.getType());
					nested.set(target, child);
				}
				target = child;
			}
			find(target.getClass(), names[names.length - 1]).set(target, value);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Can't set " + field + " of " + bean.getClass().getName(), e);
		}
	}

	public static <T> T newInstance(Class<T> type) {
		try {
			return type.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Can't create " + type.getName(), e);
		}
	}

	private static Field find(Class<?> type, String name) throws NoSuchFieldException {
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			try {
				Field field = c.getDeclaredField(name);
				field.setAccessible(true);
				return field;
			} catch (NoSuchFieldException e) {
				// looks in the superclass
			}
		}
		throw new NoSuchFieldException(name);
	}
}

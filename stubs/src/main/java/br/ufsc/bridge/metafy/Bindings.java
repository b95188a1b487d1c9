// Stand-in for the outside selection libraries (can't be had here): what both Select classes bind,
// each query expression with the DTO property it fills and an optional mapper. A mapper is not
// called for a null value, and constants are set on the DTO instead of being queried.
package br.ufsc.bridge.metafy;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

public class Bindings<E> {

	private final List<E> expressions = new ArrayList<>();
	private final List<MetaField<?>> fields = new ArrayList<>();
	private final List<Function<Object, ?>> mappers = new ArrayList<>();
	private final Predicate<E> constante;
	private final Function<E, Object> valorConstante;

	public Bindings(Predicate<E> constante, Function<E, Object> valorConstante) {
		this.constante = constante;
		this.valorConstante = valorConstante;
	}

	@SuppressWarnings("unchecked")
	public void add(E expression, MetaField<?> field, Function<?, ?> mapper) {
		expressions.add(expression);
		fields.add(field);
		mappers.add((Function<Object, ?>) mapper);
	}

	/** The expressions to query: all but the constants. */
	public List<E> queried() {
		List<E> args = new ArrayList<>();
		for (E expression : expressions) {
			if (!constante.test(expression)) {
				args.add(expression);
			}
		}
		return args;
	}

	/** A new DTO filled from the queried values, in the order of queried(). */
	public <T> T build(Class<? extends T> type, Object... args) {
		T bean = PropertySetter.newInstance(type);
		int arg = 0;
		for (int i = 0; i < expressions.size(); i++) {
			E expression = expressions.get(i);
			Object value = constante.test(expression) ? valorConstante.apply(expression) : args[arg++];
			if (value != null && mappers.get(i) != null) {
				value = mappers.get(i).apply(value);
			}
			PropertySetter.set(bean, fields.get(i), value);
		}
		return bean;
	}
}

// Stand-in for the outside selection library (can't be had here): a QueryDSL 3 factory
// expression that builds a DTO of the given class and fills it property by property, as bound
// with as(expression, metaField[, mapper]). A mapper is not called for a null value, and
// constants are set on the DTO here instead of being put in the SQL select.
package br.ufsc.bridge.data.selection.querydsl;

import br.ufsc.bridge.metafy.MetaField;
import br.ufsc.bridge.metafy.PropertySetter;

import com.mysema.query.types.Constant;
import com.mysema.query.types.Expression;
import com.mysema.query.types.FactoryExpressionBase;
import com.mysema.query.types.Visitor;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class Select<T> extends FactoryExpressionBase<T> {

	private final List<Expression<?>> expressions = new ArrayList<>();
	private final List<MetaField<?>> fields = new ArrayList<>();
	private final List<Function<Object, ?>> mappers = new ArrayList<>();

	public Select(Class<? extends T> type) {
		super(type);
	}

	public Select<T> as(Expression<?> expression, MetaField<?> field) {
		return as(expression, field, null);
	}

	@SuppressWarnings("unchecked")
	public <E> Select<T> as(Expression<E> expression, MetaField<?> field, Function<E, ?> mapper) {
		expressions.add(expression);
		fields.add(field);
		mappers.add((Function<Object, ?>) mapper);
		return this;
	}

	@Override
	public List<Expression<?>> getArgs() {
		List<Expression<?>> args = new ArrayList<>();
		for (Expression<?> expression : expressions) {
			if (!(expression instanceof Constant)) {
				args.add(expression);
			}
		}
		return args;
	}

	@Override
	public T newInstance(Object... args) {
		T bean = PropertySetter.newInstance(getType());
		int arg = 0;
		for (int i = 0; i < expressions.size(); i++) {
			Expression<?> expression = expressions.get(i);
			Object value = expression instanceof Constant ? ((Constant<?>) expression).getConstant() : args[arg++];
			if (value != null && mappers.get(i) != null) {
				value = mappers.get(i).apply(value);
			}
			PropertySetter.set(bean, fields.get(i), value);
		}
		return bean;
	}

	@Override
	public <R, C> R accept(Visitor<R, C> v, C context) {
		return v.visit(this, context);
	}
}

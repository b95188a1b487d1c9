// Stand-in for the outside selection library (can't be had here): a QueryDSL 3 factory
// expression that builds a DTO of the given class and fills it property by property, as bound
// with as(expression, metaField[, mapper]) (see Bindings).
package br.ufsc.bridge.data.selection.querydsl;

import br.ufsc.bridge.metafy.Bindings;
import br.ufsc.bridge.metafy.MetaField;

import com.mysema.query.types.Constant;
import com.mysema.query.types.Expression;
import com.mysema.query.types.FactoryExpressionBase;
import com.mysema.query.types.Visitor;

import java.util.List;
import java.util.function.Function;

public class Select<T> extends FactoryExpressionBase<T> {

	private final Bindings<Expression<?>> bindings = new Bindings<>(e -> e instanceof Constant, e -> ((Constant<?>) e).getConstant());

	public Select(Class<? extends T> type) {
		super(type);
	}

	public Select<T> as(Expression<?> expression, MetaField<?> field) {
		return as(expression, field, null);
	}

	public <E> Select<T> as(Expression<E> expression, MetaField<?> field, Function<E, ?> mapper) {
		bindings.add(expression, field, mapper);
		return this;
	}

	@Override
	public List<Expression<?>> getArgs() {
		return bindings.queried();
	}

	@Override
	public T newInstance(Object... args) {
		return bindings.build(getType(), args);
	}

	@Override
	public <R, C> R accept(Visitor<R, C> v, C context) {
		return v.visit(this, context);
	}
}

/*
 * Holds one bean for the caller. getInstance returns that same object every time, and release
 * leaves it untouched.
 */
package br.gov.bradebex.esus.util.cdi;

/**
 * A bean handed out by CdiHelper. The beans are singletons of the context, so release has nothing
 * to free.
 */
public class WrappedInstance<T> {

	private final T instance;

	public WrappedInstance(T instance) {
		this.instance = instance;
	}

	public T getInstance() {
		return instance;
	}

	public void release() {
		// the context keeps the singleton
	}
}

package com.talsaria.chain;

/**
 * One filter of a Chain.
 */
public abstract class BaseCommand<T> {

	public abstract void execute(T obj) throws Exception;
}

package com.talsaria.chain;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs its filters in order on each object. init() takes the current list as the sequence that
 * execute runs.
 */
public class Chain<T> {
	private List<BaseCommand<T>> filters = new ArrayList<BaseCommand<T>>();
	private List<BaseCommand<T>> sequence = new ArrayList<BaseCommand<T>>();

	public void init() {
		sequence = new ArrayList<BaseCommand<T>>(filters);
	}

	public void execute(T obj) throws Exception {
		for (BaseCommand<T> command : sequence) {
			command.execute(obj);
		}
	}

	public List<BaseCommand<T>> getFilters() {
		return filters;
	}

	public void setFilters(List<BaseCommand<T>> filters) {
		this.filters = filters;
	}
}

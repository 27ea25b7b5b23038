package com.hp.ov.portal.util;

import java.io.Serializable;

/**
 * Two values kept together, e.g. a name and its title.
 * As a NameAndTitle the first value is the name and the second the title.
 */
public class Pair implements NameAndTitle, Serializable {
	private Object first;
	private Object second;

	public Pair(Object first, Object second) {
		this.first = first;
		this.second = second;
	}

	public Object getFirst() {
		return first;
	}

	public Object getSecond() {
		return second;
	}

	public String getName() {
		return (String)first;
	}

	public String getTitle() {
		return (String)second;
	}

	public boolean equals(Object o) {
		if (!(o instanceof Pair))
			return false;
		Pair p = (Pair)o;
		return (first == null ? p.first == null : first.equals(p.first))
			&& (second == null ? p.second == null : second.equals(p.second));
	}

	public int hashCode() {
		return (first == null ? 0 : first.hashCode()) * 31 + (second == null ? 0 : second.hashCode());
	}
}

/*
 * Ordered list of query parameters kept in two parallel lists, where index i of keys matches index
 * i of values. Every add and remove changes both lists, so they stay the same length. Duplicate
 * keys are allowed.
 */
package net.alnetro.linkus.sdk.http;

import android.text.TextUtils;

import java.util.ArrayList;

public class RequestParameters {

	private ArrayList<String> keys;
	private ArrayList<String> values;

	public RequestParameters() {
		keys = new ArrayList<String>();
		values = new ArrayList<String>();
	}

	/**
	 * Pairs with a null or empty key or value are skipped without notice; the int and long
	 * versions below skip nothing.
	 */
	public void add(String key, String value) {
		if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
			keys.add(key);
			values.add(value);
		}
	}

	public void add(String key, int value) {
		keys.add(key);
		values.add(String.valueOf(value));
	}

	public void add(String key, long value) {
		keys.add(key);
		values.add(String.valueOf(value));
	}

	public void remove(String key) {
		int i = keys.indexOf(key);
		if (i >= 0) {
			keys.remove(i);
			values.remove(i);
		}
	}

	public void remove(int location) {
		if (location < keys.size()) {
			keys.remove(location);
			values.remove(location);
		}
	}

	public String getKey(int location) {
		if (location >= 0 && location < keys.size()) {
			return keys.get(location);
		}
		return "";
	}

	/**
	 * Returns the value of the first entry with this key, or null when there is none.
	 */
	public String getValue(String key) {
		int i = -1;
		if (keys.contains(key)) {
			i = keys.indexOf(key);
		}
		if (i >= 0 && i < keys.size()) {
			return values.get(i);
		} else {
			return null;
		}
	}

	public String getValue(int location) {
		if (location >= 0 && location < keys.size()) {
			return values.get(location);
		}
		return null;
	}

	public int size() {
		return keys.size();
	}

	/**
	 * Goes through the string add, so the copied pairs keep their order and come after the
	 * existing ones, and pairs with an empty key or value are skipped.
	 */
	public void addAll(RequestParameters parameters) {
		for (int i = 0; i < parameters.size(); i++) {
			this.add(parameters.getKey(i), parameters.getValue(i));
		}
	}

	public void clear() {
		keys.clear();
		values.clear();
	}
}

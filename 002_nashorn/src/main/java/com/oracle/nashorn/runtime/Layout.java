/*
 * Layout keeps an ordered list of field descriptors, each a kind character (number, object or
 * parameter) followed by a name passed through Mangler. descriptor() joins them into one string
 * with the separator, and the String constructor splits that string back into a list. superLayout
 * and lastField split off the final field, and the static helpers read the kind and name of a
 * single descriptor.
 */
package com.oracle.nashorn.runtime;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Ordered list of field descriptors. Each descriptor is a one character kind
 * prefix followed by the mangled field name.
 */
public class Layout implements Iterable<String> {
	/**
	 * descriptor() and the String constructor both use this character, so a round trip keeps the
	 * fields intact only while no descriptor contains it.
	 */
	private static final String separator = "\u00AD"; // esoteric unicode character

	private static final char numberField = 'N';

	private static final char objectField = 'O';

	private static final char parameterField = 'P';

	private LinkedList<String> fields = new LinkedList<>();

	public static class Field {
		String name;
	}

	public Layout() {

	}

	public Layout(final String descriptor) {
		// An empty descriptor splits into one empty string, so this gives a layout with one empty
		// field rather than an empty layout.
		this(Arrays.asList(descriptor.split(Layout.separator)));
	}

	public Layout(final List<String> list) {
		this.fields.addAll(list);
	}

	public void addField(final String name, final Class<?> type) {
		// Only double.class gives 'N'; every other type, int included, gives 'O'.
		this.fields.add((type == double.class ? Layout.numberField : Layout.objectField) + Mangler.mangle(name));
	}

	public void addField(final String field) {
		this.fields.add(field);
	}

	public Layout superLayout() {
		final int size = this.fields.size();
		// The subList is copied by addAll, so the parent stays independent; for example, [Na, Ob]
		// gives [Na].
		return size == 0 ? new Layout() : new Layout(this.fields.subList(0, size - 1));
	}

	public String lastField() {
		final int size = this.fields.size();
		return size == 0 ? "" : this.fields.get(size - 1);
	}

	public void addParameter(final String name) {
		this.fields.add(Layout.parameterField + Mangler.mangle(name));

	}

	public static String fieldName(final String descriptor) {
		// Descriptors must have at least one character, or substring and charAt throw.
		return Mangler.unmangle(descriptor.substring(1));
	}

	public static String mangledFieldName(final String descriptor) {
		return descriptor.substring(1);
	}

	public static boolean isObjectField(final String descriptor) {
		return descriptor.charAt(0) == Layout.objectField;
	}

	public static boolean isNumberField(final String descriptor) {
		return descriptor.charAt(0) == Layout.numberField;
	}

	public static boolean isParameterField(final String descriptor) {
		return descriptor.charAt(0) == Layout.parameterField;
	}

	public boolean isEmpty() {
		return this.fields.isEmpty();
	}

	public String descriptor() {
		final StringBuilder builder = new StringBuilder();
		for (final String field : this.fields) {
			if (builder.length() != 0) {
				// The separator goes only between fields, so the result has none at its start or
				// end.
				builder.append(Layout.separator);
			}
			builder.append(field);
		}
		return builder.toString();
	}

	class LayoutIterator implements Iterator<String> {
		Iterator<String> fieldIterator;

		LayoutIterator() {
			this.fieldIterator = Layout.this.fields.iterator();
		}

		@Override
		public boolean hasNext() {
			return this.fieldIterator.hasNext();
		}

		@Override
		public String next() {
			return this.fieldIterator.next();
		}

		@Override
		public void remove() {
			// Removal is refused, so iteration cannot change the field list.
			throw new UnsupportedOperationException("Not supported.");
		}
	}

	@Override
	public Iterator<String> iterator() {
		return new LayoutIterator();
	}


}

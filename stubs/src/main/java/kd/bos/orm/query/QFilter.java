/**
 * Stand-in for the Kingdee Cosmic platform (kd.bos): a query condition "property cp value", combined left to right
 * with and/or. Operators: = != <> > < >= <= in, not in, like, not like, is null, is not null. The property may go
 * through references and entries ("businessobj.id", "entryentity.field"). The ORM turns it into SQL with bound
 * parameters.
 */
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class QFilter implements Serializable {
	private final String property;
	private final String cp;
	private final Object value;
	private final List<QFilterNest> nests = new ArrayList<>();

	/** A filter joined to another one by "and" or "or". */
	public static class QFilterNest implements Serializable {
		private final String op;
		private final QFilter filter;

		QFilterNest(String op, QFilter filter) {
			this.op = op;
			this.filter = filter;
		}

		public String getOp() {
			return op;
		}

		public QFilter getFilter() {
			return filter;
		}
	}

	public QFilter(String property, String cp, Object value) {
		this.property = property;
		this.cp = cp;
		this.value = value;
	}

	public QFilter and(QFilter filter) {
		if (filter != null) {
			nests.add(new QFilterNest("and", filter));
		}
		return this;
	}

	public QFilter and(String property, String cp, Object value) {
		return and(new QFilter(property, cp, value));
	}

	public QFilter or(QFilter filter) {
		if (filter != null) {
			nests.add(new QFilterNest("or", filter));
		}
		return this;
	}

	public String getProperty() {
		return property;
	}

	public String getCP() {
		return cp;
	}

	public Object getValue() {
		return value;
	}

	public List<QFilterNest> getNests() {
		return nests;
	}

	@Override
	public String toString() {
		Object v = value instanceof Object[] ? Arrays.toString((Object[]) value) : value;
		StringBuilder s = new StringBuilder(property + " " + cp + (cp != null && cp.trim().toLowerCase().startsWith("is") ? "" : " " + v));
		nests.forEach(n -> s.insert(0, "(").append(' ').append(n.op).append(' ').append(n.filter).append(')'));
		return s.toString();
	}
}

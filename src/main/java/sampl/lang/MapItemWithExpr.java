/*
 * Holds an item's expression as an optional nonlinear part plus a list of linear terms, along with
 * two status codes and named suffix values. The linear list and the suffix map are created only on
 * first use, so getLinear can return null for an item that never received a term. The statuses are
 * kept as enum ordinals and mapped back to enum values through the AStatus.map and SStatus.map
 * arrays.
 */
package sampl.lang;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

abstract class MapItemWithExpr<T extends Entity<?>> extends MapItem<T> {

	private Expr nonlinear;
	private List<LinearTerm> linear;
	/**
	 * Both start at 0, so an item whose status was never set reports whatever sits at index 0 of
	 * the status map.
	 */
	private int astatus, sstatus;
	private Map<String, Object> suffixes;

	MapItemWithExpr(T map, Object key) {
		super(map, key);
	}
	
	public boolean isNonlinear() {
		return nonlinear != null;
	}
	
	public Expr getNonlinear() {
		return nonlinear;
	}

	public void setNonlinear(Expr nonlinear) {
		this.nonlinear = nonlinear;
	}

	public List<LinearTerm> getLinear() {
		return linear;
	}

	void setLinear(List<LinearTerm> linear) {
		this.linear = linear;
	}

	/**
	 * Add a linear term to this item
	 * @param coef coefficient
	 * @param v variable for linear term
	 */
	public void addTerm(double coef, Variable v) {
		if (linear == null) {
			linear = new ArrayList<>();
		}
		linear.add(new LinearTerm(coef, v));
	}

	public final AStatus astatus() {
		return AStatus.map[astatus];
	}

	final void setAStatus(AStatus s) {
		astatus = s.ordinal();
	}

	public final String astatusInternal() {
		return astatus().toString().toLowerCase();
	}

	public final SStatus sstatus() {
		return SStatus.map[sstatus];
	}

	final void setSStatus(SStatus s) {
		sstatus = s.ordinal();
	}

	public final String sstatusInternal() {
		return sstatus().toString().toLowerCase();
	}

	public Object getSuffix(String name) {
		return suffixes != null ? suffixes.get(name) : null;
	}

	public Object setSuffix(String name, Object value) {
		if (suffixes == null) {
			suffixes = new HashMap<>();
		}
		// Returns the value previously stored under the name, or null if there was none.
		return suffixes.put(name, value);
	}
}

package sampl.lang;

import sampl.Integrality;
import sampl.SAMPLException;

/**
 * VariableMap keeps track of variables in the model. 
 */
public class VariableMap extends Entity<Variable> {
	private Integrality type;
	/**
	 * -1 means no scenario.
	 */
	private int scenarioIndex; // -1 = none
	private boolean needsExpand;
	private boolean expanded;

	protected void doExpand() {
		// Empty version for subclasses to override.
	}

	// Begin package-private methods.

	int getScenarioIndex() {
		return scenarioIndex;
	}

	// End package-private methods.

	public VariableMap(SAMPL sampl, String name, Integrality integrality, int scenarioIndex) {
		super(sampl, name);
		type = integrality;
		this.scenarioIndex = scenarioIndex;
	}

	public VariableMap(SAMPL sampl, String name, Integrality integrality) {
		this(sampl, name, integrality, -1);
	}

	public VariableMap(SAMPL sampl, String name) {
		this(sampl, name, Integrality.CONTINUOUS, -1);
	}

	/**
	 * Adds a variable with a given key.
	 * @param key ID of a new variable.
	 * @param lb lower bound
	 * @param ub upper bound
	 * @param init initial value
	 * @return a new variable
	 */
	public final Variable addVariable(Object key, double lb, double ub, double init) {
		Variable v = new Variable(this, key, lb, ub, init);
		// A variable with a scenario position is a recourse (stage 2) variable.
		if (scenarioIndex >= 0)
			v.setStage(2);
		map.put(key, v);
		return v;
	}

	/**
	 * Adds a variable with a given value.
	 */
	public final Variable addVariable(Object key, double value) {
		Variable v = new Variable(this, key, value);
		map.put(key, v);
		return v;
	}

	/**
	 * Each call creates its own single-variable map with a null key.
	 */
	public static Variable
	newVariable(SAMPL sampl, String name, double lb, double ub, double init) {
		return newVariable(sampl, name, lb, ub, init, Integrality.CONTINUOUS);
	}

	public static Variable
	newVariable(SAMPL sampl, String name, double lb, double ub, double init, Integrality integrality) {
		VariableMap map = new VariableMap(sampl, name, integrality);
		return map.addVariable(null, lb, ub, init);
	}

	// Begin public methods.

	/**
	 * Marks the variable map as needing to be expanded before it can be used.
	 */
	public void setNeedsExpand() {
		needsExpand = true;
	}

	/**
	 * Returns true if the variable map needs to be expanded before use.
	 */
	public boolean needsExpand() {
		return needsExpand;
	}

	/**
	 * Returns {@link Integrality} of variables in this map.
	 */
	public Integrality getType() {
		return type;
	}
	
	public boolean hasType() {
		return type != null;
	}

	/**
	 * Returns the value of the variable specified by the given reference.
	 */
	public double getValue(Object key) throws SAMPLException {
		return get(key).val();
	}

	/**
	 * Returns false without adding anything when the key is unknown.
	 */
	public boolean put(Object key, double value) {
		update();
		Variable var = map.get(key);
		if (var != null) {
			var.setValue(value);
			return true;
		}
		return false;
	}

	/**
	 * Runs doExpand at most once until invalidated. If doExpand throws, expanded stays false and a
	 * later call retries.
	 */
	public final void expand() {
		if (expanded)
			return;
		doExpand();
		expanded = true;
	}

	@Override
	public void invalidate() {
		super.invalidate();
		// init adds the variables again; keys it no longer adds must go.
		map.clear();
		// Maps that never need expansion stay marked expanded. The others must expand again.
		expanded = !needsExpand;
	}

	// End public methods.
}

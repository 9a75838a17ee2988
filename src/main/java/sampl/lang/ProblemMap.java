package sampl.lang;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import sampl.SAMPLException;

/**
 * Maps identifiers to SAMPL problems and an environment that keeps
 * track of the current problem, variable options etc.
 */
public class ProblemMap extends Entity<Problem> {

    static String invalidValueErrorMessage(String name, Object value) {
        return "Non-numeric value for option " + name + ": " + value;
    }

    abstract static class Option implements Cloneable {

        /**
         * Returns the value of this option as an object.
         * @return The value of this option as an object.
         */
        abstract Object getValue();

        /**
         * Sets the value of this option to {@code value}.
         * @param value The value to set.
         * @return {@code true} for success, {@code false} for failure 
         * (typically because a numeric value was expected but the 
         * argument provided cannot be converted to a number).
         */
        abstract boolean setValue(Object value);

        /**
         * Returns the value of this option in numeric form.
         * This method is overriden by {@code NumericOption}.
         * (But note that it has package visibility only).
         * @return The value of this option in numeric form.
         * @throws UnsupportedOperationException On symbolic options.
         */
        double getNumericValue() {
            throw new UnsupportedOperationException();
        }

        @Override
        protected Option clone() {
            try {
                return (Option)super.clone();
            } catch (CloneNotSupportedException e) {
                // Cannot happen, since Option implements Cloneable.
                throw new AssertionError(e);
            }
        }
    }

    private static class NumericOption extends Option {

        private double value;

        public NumericOption(double value) {
            this.value = value;
        }

        @Override
        public Object getValue() {
            return value;
        }

        @Override
        public boolean setValue(Object value) {
            if (value instanceof Double) {
                // A Double is stored directly; any other object is parsed from its string form,
                // for example "10" gives 10.0.
                this.value = (Double)value;
                return true;
            }
            try {
                this.value = Double.parseDouble(value.toString());
                return true;
            } catch (NumberFormatException e) {
                return false;
            }
        }

        @Override
        double getNumericValue() {
            return value;
        }
    } ;

    private static class SymbolicOption extends Option {

        private Object value;

        public SymbolicOption(Object value) {
            this.value = value;
        }

        @Override
        public Object getValue() {
            return value;
        }

        @Override
        public boolean setValue(Object value) {
            this.value = value;
            return true;
        }
    } ;

    private class PromptOption extends SymbolicOption {

        public PromptOption(Object value) {
            super(value);
        }

        @Override
        public boolean setValue(Object value) {
            PromptHandler reader = sampl().promptHandler;
            if (reader != null) {
                reader.setPrompt(value.toString());
            }
            return super.setValue(value);
        }
    } ;

    private Map<String, Option> options =
            new HashMap<String, Option>();

    private void initOption(String name, Option option) {
        SAMPL        sampl  = sampl();
        String       value = sampl.getEnvironment().getVariable(name);
        // An environment variable with the option's name overrides the default. If a numeric
        // option gets a non-numeric value, a message is printed and the default is kept.
        if (value != null && !option.setValue(value)) {
            sampl.out.println(invalidValueErrorMessage(name, value));
        }
        options.put(name, option);
    }

    private void initOption(String name, double value) {
        initOption(name, new NumericOption(value));
    }

    private void initOption(String name, String value) {
        initOption(name, new SymbolicOption(value));
    }

    public ProblemMap(SAMPL sampl, String name) {
        super(sampl, name);
        // Take the options from the current problem if present
        // or initialize the options to their default values otherwise.
        Problem p = sampl.getCurrentProblem();
        if (p == null) {
            initOption("ampl_include", ".");
            initOption("solver" ,"cplex");
            initOption("solver_msg", 1);
            initOption("objective_precision", 10);
            initOption("relax_integrality", 0);
            initOption("outopt", "");
            initOption("pl_linearize", 1);
            initOption("solve_result_table", 
                       "\n0\tsolved\n100\tsolved?\n200\tinfeasible\n" +
                       "300\tunbounded\n400\tlimit\n500\tfailure\n");
            // The prompt is a PromptOption so that setting prompt1 also updates the prompt
            // handler, including when the environment supplies it here.
            initOption("prompt1", new PromptOption("sampl: "));
            initOption("nl_permute", 3);
        } else {
            for (Map.Entry<String, Option> e : 
                 p.map().options()) {
                // Options are cloned so that setting an option in this map leaves the current
                // problem's map unchanged. The clone is shallow, so a symbolic value object is
                // shared between the two.
                options.put(e.getKey(), e.getValue().clone());
            }
        }
    }

    public static Problem newProblem(SAMPL sampl, String name) {
        // The first problem is registered under the null key.
        return new ProblemMap(sampl, name).addProblem(null);
    }

    public final Problem addProblem(Object key) {
        Problem p = new Problem(this, key);
        // Map.put replaces any existing entry, so a previous problem under the same key is put
        // back and returned. A duplicate key keeps the existing problem and discards the new one.
        Problem old = map.put(key, p) ;
        if (old == null) {
          return p;
        } else {
          map.put(key, old) ;
          return old;
        }
    }

    @Override
    public void invalidate() {
        super.invalidate();
        // Invalidation cascades to every problem in this map.
        for (Map.Entry<Object, Problem> entry : entrySet()) {
            entry.getValue().invalidate();
        }
    }

    /**
     * Returns an object representing the value of the option
     * {@code name}.
     * @param name The name of the option.
     * @return The value of the option.
     */
    public Object getOption(String name) {
        Option option = options.get(name);
        // Unknown options fall back to the environment variable, which may be null.
        return option != null ? option.getValue() :
            sampl().getEnvironment().getVariable(name);
    }

    /**
     * Returns {@code true} if and only if option {@code name} exists
     * and its numeric value is not equal to zero.
     * @param name The name of the option.
     * @return {@code true} for an option whose numeric value is not
     *          equal to zero, {@code false} otherwise.
     * @throws UnsupportedOperationException On symbolic options.
     */
    public boolean getBooleanOption(String name) {
        Option opt = options.get(name);
        return opt != null && opt.getNumericValue() != 0.0;
    }

    /**
     * Returns an integer representing the value of option
     * {@code name}; returns 0 if the option does not exist.
     * @param name The name of the option.
     * @return The value of the option as a regular Java integer.
     * @throws UnsupportedOperationException On symbolic options.
     */
    public int getIntOption(String name) {
        Option opt = options.get(name);
        // The cast truncates toward zero, so 2.9 gives 2 and -2.9 gives -2.
        return opt != null ? (int)opt.getNumericValue() : 0;
    }

    /**
     * Sets the value of environment option {@code name} to {@code value}.
     * @param name The name of the option.
     * @param value The value of the option.
     * @throws SAMPLException If the option is numeric
     *                         and cannot be converted to a number.
     */
    public void setOption(String name, Object value) throws SAMPLException {
        // Check whether option is present (currently supported).
        Option option = options.get(name);
        if (option != null) {
            // On failure the option keeps its previous value, because NumericOption assigns only
            // after a successful parse.
            if (option.setValue(value)) return;
            throw new SAMPLException(invalidValueErrorMessage(name, value));
        }
        // Names not already present become symbolic options. Later calls to getIntOption or
        // getBooleanOption on them throw UnsupportedOperationException.
        options.put(name, new SymbolicOption(value));
    }

    Set<Map.Entry<String, Option>> options() {
        return options.entrySet();
    }

    Problem reset() {
        // Replaces the problem under the null key and returns the one it replaced, or null if
        // there was none.
        return map.put(null, new Problem(this, null));
    }
}

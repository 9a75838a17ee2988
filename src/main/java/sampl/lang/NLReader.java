/*
 * Rebuilds a problem from a text .nl file: read takes the header counts, creates the variables,
 * constraints and objectives up front with placeholder bounds, then fills them from the segments
 * that follow, and dump prints the result. expr reads prefix expression trees recursively, turning
 * sums and constant products back into WeightedSum terms. Parse failures are reported with the
 * file name and current line.
 */
package sampl.lang;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import sampl.Integrality;
import sampl.SAMPLException;
import sampl.Source;

/**
 * Reads a text .nl file as NLConnection writes it. Items take their names from the .col and .row
 * files beside it (option auxfiles), else _x[i], _c[i] and _o[i].
 */
final class NLReader {
    /**
     * State of one read; the arrays are null until read has run, so dump needs read first.
     */
    private String name;
    private BufferedReader in;
    private int lineNumber;
    private Variable[] vars;
    private Constraint[] cons;
    private Objective[] objs;

    void read(SAMPL sampl, Source source) throws SAMPLException, IOException {
        name = source.getName();
        in = new BufferedReader(source.getReader());
        try {
            if (!line().startsWith("g"))
                throw error("not a text .nl file");
            int[] counts = ints(line()); // vars, constraints, objectives, ranges, eqns
            // Skips the header lines between the counts and the discrete counts; only those two
            // header lines are used.
            for (int i = 0; i < 4; i++)
                line();
            int[] discrete = ints(line()); // binary, integer: the last columns, integers first
            for (int i = 0; i < 3; i++)
                line();
            String base = name.replaceFirst("\\.nl$", "");
            List<String> colNames = names(base + ".col"), rowNames = names(base + ".row");
            // Discrete variables come last, integers before binaries: with n = 10 and discrete =
            // {2, 3}, firstInt = 5 and firstBin = 8, so _x[1] to _x[5] are continuous, _x[6] to
            // _x[8] integer and _x[9], _x[10] binary.
            int n = counts[0], firstInt = n - discrete[0] - discrete[1], firstBin = n - discrete[0];
            vars = new Variable[n];
            // Bounds and value start at 0; the b segment sets the bounds later.
            for (int i = 0; i < n; i++)
                vars[i] = VariableMap.newVariable(sampl, name(colNames, i, "_x[", i), 0, 0, 0,
                        i < firstInt ? Integrality.CONTINUOUS : i < firstBin ? Integrality.INTEGER
                                : Integrality.BINARY);
            cons = new Constraint[counts[1]];
            // Each constraint gets its own map and a null key, so it prints under the bare name.
            for (int i = 0; i < cons.length; i++)
                cons[i] = new ConstraintMap(sampl, name(rowNames, i, "_c[", i), false).addConstraint(null, 0);
            objs = new Objective[counts[2]];
            String s;
            while ((s = in.readLine()) != null) {
                ++lineNumber;
                int[] args = ints(s.substring(1));
                switch (s.charAt(0)) {
                case 'C':
                    Expr e = expr();
                    // A row without a nonlinear part is written as n0.
                    if (!(e instanceof Number))
                        cons[args[0]].setNonlinear(e);
                    break;
                case 'O':
                    int k = args[0];
                    // Objective names follow the constraint names in the .row file, hence
                    // cons.length + k; args[1] == 1 gives the flag an objective declaration fills
                    // from maximize.
                    objs[k] = new ObjectiveMap(sampl, name(rowNames, cons.length + k, "_o[", k),
                            args[1] == 1).addObjective(null);
                    ExprBuilder eb = new ExprBuilder();
                    eb.add(expr()); // a constant or the nonlinear part
                    objs[k].setExpr(eb);
                    break;
                case 'r':
                    // One bound line per constraint in index order; b does the same per variable.
                    for (Constraint c : cons) {
                        double[] b = bounds();
                        c.setBounds(b[0], b[1]);
                    }
                    break;
                case 'b':
                    for (Variable v : vars) {
                        double[] b = bounds();
                        v.setLB(b[0]);
                        v.setUB(b[1]);
                    }
                    break;
                case 'k':
                    for (int i = 0; i < args[0]; i++)
                        line();
                    break;
                case 'J':
                case 'G':
                    // J lists a constraint's linear terms, G an objective's; each term line is a
                    // variable index and a coefficient, so "2 1.5" adds 1.5 times vars[2].
                    MapItemWithExpr<?> item = s.charAt(0) == 'J' ? cons[args[0]] : objs[args[0]];
                    for (int i = 0; i < args[1]; i++) {
                        String[] t = line().trim().split("\\s+");
                        item.addTerm(Double.parseDouble(t[1]), vars[Integer.parseInt(t[0])]);
                    }
                    break;
                default:
                    throw error("unknown segment " + s);
                }
            }
        } catch (RuntimeException e) {
            // Number format and index errors from malformed input become a SAMPLException naming
            // the file and the current line.
            throw error("bad line (" + e + ")");
        } finally {
            in.close();
        }
    }

    void dump(PrintWriter out) throws IOException {
        for (Variable v : vars)
            out.println(v);
        for (Objective o : objs)
            o.expand(out);
        for (Constraint c : cons)
            c.expand(out);
        out.flush();
    }

    private SAMPLException error(String message) {
        return new SAMPLException(name + ":" + lineNumber + ": " + message);
    }

    private String line() throws IOException, SAMPLException {
        String s = in.readLine();
        if (s == null)
            throw error("unexpected end of file");
        ++lineNumber;
        return s;
    }

    /** The numbers on a line up to its comment. */
    private static int[] ints(String s) {
        // "3 1 1 0 1 # counts" gives {3, 1, 1, 0, 1}; a blank or comment-only line gives an empty
        // array.
        s = s.replaceFirst("#.*", "").trim();
        return s.isEmpty() ? new int[0] : Arrays.stream(s.split("\\s+")).mapToInt(Integer::parseInt).toArray();
    }

    private static List<String> names(String filename) throws IOException {
        File file = new File(filename);
        return file.exists() ? Files.readAllLines(file.toPath()) : null;
    }

    private static String name(List<String> names, int i, String prefix, int k) {
        // i indexes the names file while k numbers the fallback from 1, so the first objective is
        // _o[1] whatever the constraint count.
        return names != null && i < names.size() ? names.get(i) : prefix + (k + 1) + "]";
    }

    /** A bound line: 0 lb ub, 1 ub, 2 lb, 3 (free) or 4 value. */
    private double[] bounds() throws IOException, SAMPLException {
        String[] t = line().trim().split("\\s+");
        // a is the first number after the type, 0 when the line has none, as with type 3.
        double inf = Double.POSITIVE_INFINITY, a = t.length > 1 ? Double.parseDouble(t[1]) : 0;
        switch (t[0]) {
        case "0": return new double[] {a, Double.parseDouble(t[2])};
        case "1": return new double[] {-inf, a};
        case "2": return new double[] {a, inf};
        case "3": return new double[] {-inf, inf};
        case "4": return new double[] {a, a};
        default: throw error("bad bound " + t[0]);
        }
    }

    /** An expression tree in prefix form, rebuilt the way the runtime classes write it. */
    private Expr expr() throws IOException, SAMPLException {
        String s = line().trim();
        // Only o and v carry an integer; after n comes a real number, parsed below.
        int op = s.length() > 1 && s.charAt(0) != 'n' ? Integer.parseInt(s.substring(1)) : 0;
        switch (s.charAt(0)) {
        case 'n': return new Number(Double.parseDouble(s.substring(1)));
        case 'v': return vars[op];
        case 'o': break;
        default: throw error("bad expression " + s);
        }
        // A child that is a one-term WeightedSum, as o2 n3 v0 reads, is merged as its coefficient
        // and expression rather than nested, so 3*x + y comes back as one sum of two terms.
        if (op == 0 || op == 54) { // plus, sumlist: a WeightedSum, whose c*e terms are o2 n<c> e
            WeightedSum sum = new WeightedSum();
            // Binary plus always has two operands; a sumlist gives its count on the next line.
            for (int i = 0, n = op == 0 ? 2 : Integer.parseInt(line().trim()); i < n; i++) {
                Expr e = expr();
                if (e instanceof WeightedSum w && w.size() == 1)
                    sum.add(w.getCoef(0), w.getExpr(0));
                else
                    sum.add(1, e);
            }
            return sum;
        }
        if (op == 64) { // plterm: slope count, slopes with the breakpoints between, variable
            int n = Integer.parseInt(line().trim());
            // With n = 3 the lines read s0, b0, s1, b1, s2, then the variable.
            double[] slopes = new double[n], breakpoints = new double[n - 1];
            for (int i = 0; i < n; i++) {
                slopes[i] = ((Number) expr()).value();
                if (i < n - 1)
                    breakpoints[i] = ((Number) expr()).value();
            }
            return new PiecewiseLinear(breakpoints, slopes, (Variable) expr());
        }
        for (BinaryOp b : BinaryOp.values())
            if (b.opcode() == op) {
                Expr lhs = expr(), rhs = expr();
                // A product with a constant on the left becomes a one-term WeightedSum, the form
                // the sum case above merges.
                if (b != BinaryOp.MUL || !(lhs instanceof Number c))
                    return new BinaryExpr(b, lhs, rhs);
                WeightedSum term = new WeightedSum(); // a coefficient, as WeightedSum writes it
                term.add(c.value(), rhs);
                return term;
            }
        throw error("unknown opcode " + op);
    }
}

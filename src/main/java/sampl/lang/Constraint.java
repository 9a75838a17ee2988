/*
 * Holds a constraint's bounds, its body value and its dual, and prints it in a readable lb <= body
 * <= ub form. setExpr splits an ExprBuilder result into linear and nonlinear parts and moves its
 * constant onto the bounds. When a constant nonlinear part remains, the bounds become random: they
 * are kept as suffixes, and the field is set to NaN. Once variable values are known,
 * computeBodyAndDuals evaluates the body and decides which bound the single stored dual belongs
 * to, which ldual and udual then report.
 */
package sampl.lang;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.List;

import sampl.Util;

/**
 * A SAMPL constraint.
 */
public final class Constraint extends MapItemWithExpr<ConstraintMap> implements Evaluable {

    // A NaN bound means the bound is random and stored as a suffix.
    private double lb =  Double.NEGATIVE_INFINITY;
    private double ub =  Double.POSITIVE_INFINITY;

    /**
     * The constructor copies dinit into dual, so dual starts at this value until
     * computeBodyAndDuals replaces it.
     */
    private double dinit;
    private double dual;
    private double body;
    private int defvar;
    private double robustness;
    /**
     * Holds at most one of LDUAL_FLAG and UDUAL_FLAG, as set by computeBodyAndDuals; zero means
     * neither bound gets the dual.
     */
    private int dualFlags;

    private static int LDUAL_FLAG = 1;
    private static int UDUAL_FLAG = 2;

    Constraint(ConstraintMap map, Object key, double dinit) {
        super(map, key);
        dual = dinit;
        this.dinit = dinit;
    }

    public double lb() { return lb; }

    void setLB(double lb) { this.lb = lb; }

    DiscreteRV randomlb() { return (DiscreteRV)getSuffix("randomlb"); }

    void setLB(DiscreteRV lb) {
        this.lb = Double.NaN;
        setSuffix("randomlb", lb);
    }

    boolean hasRandomLB() { return Double.isNaN(lb); }

    public double ub() { return ub; }

    void setUB(double ub) { this.ub = ub; }

    DiscreteRV randomub() { return (DiscreteRV)getSuffix("randomub"); }

    void setUB(DiscreteRV ub) {
        this.ub = Double.NaN;
        setSuffix("randomub", ub);
    }

    boolean hasRandomUB() { return Double.isNaN(ub); }

    public double lbs() { return lb(); }

    public double ubs() { return ub(); }

    public void setBounds(double lb, double ub) {
        this.lb = lb;
        this.ub = ub;
    }

    public double ldual() { return (dualFlags & LDUAL_FLAG) != 0 ? dual : 0; }
    public double udual() { return (dualFlags & UDUAL_FLAG) != 0 ? dual : 0; }
    public double dual() { return dual; }

    public double dinit() { return dinit; }
    public double dinit0() { return dinit; }

    public double body() { return body; }
    /**
     * With an infinite bound the matching slack is infinite, so slack() falls back to the other
     * side; for example, lb 2, ub +inf and body 5 give slack 3.
     */
    public double lslack() { return body - lb; }
    public double uslack() { return ub - body; }

    public double slack() { return Math.min(lslack(), uslack()); }

    public int defvar() { return defvar; }
    public double defvarInternal() { return defvar; }

    void setDefVar(int index) { defvar = index; }

    public Object status() {
        AStatus s = astatus();
        // The astatus result wins unless it is IN, in which case sstatus decides.
        return s != AStatus.IN ? s : sstatus();
    }

    public String statusInternal() {
        return status().toString().toLowerCase();
    }

    public double robustness() { return robustness; }

    public void setRobustness(double robustness) { this.robustness = robustness; }

    public void setExpr(ExprBuilder eb, double lb, double ub) {
        setLinear(eb.getLinear(true));
        setNonlinear(eb.getNonlinear());
        double constant = eb.getConstant();
        // An infinite bound stays as it is: with an infinite constant, moving it would be NaN.
        if (lb != Double.NEGATIVE_INFINITY)
            lb -= constant;
        if (ub != Double.POSITIVE_INFINITY)
            ub -= constant;
        Expr constNonlinear = eb.getConstNonlinear();
        if (constNonlinear != null) {
            if (lb != Double.NEGATIVE_INFINITY)
                setLB((DiscreteRV)(lb != 0 ? WeightedSum.newAddition(new Number(lb), constNonlinear) : constNonlinear));
            if (ub != Double.POSITIVE_INFINITY)
                setUB((DiscreteRV)(ub != 0 ? WeightedSum.newAddition(new Number(ub), constNonlinear) : constNonlinear));
        } else {
            // The fields take the shifted values only in this branch; in the random branch, an
            // infinite side keeps its previous field value.
            this.lb = lb;
            this.ub = ub;
        }
    }

    void computeBodyAndDuals(double dual, boolean maximization) {
        this.dual = dual;
        computeBodyAndDuals(maximization);
    }

    void computeBodyAndDuals(boolean maximization) {
        double body = 0;
        List<LinearTerm> linear = getLinear();
        if (linear != null)
            for (LinearTerm term : linear)
                body += term.getCoefficient() * term.getVariable().val();
        Expr nonlinear = getNonlinear();
        if (nonlinear != null)
            body += nonlinear.eval();
        this.body = body;

        // Chooses the bound the dual belongs to: only an upper bound, only a lower bound, or, for
        // a range, the bound the body is closer to. For example, with lb 0, ub 10 and body 7, the
        // test 7 >= 3 picks the upper bound.
        if (lb == Double.NEGATIVE_INFINITY) {
            dualFlags = ub != Double.POSITIVE_INFINITY ? UDUAL_FLAG : 0;
        } else if (ub == Double.POSITIVE_INFINITY) {
            dualFlags = LDUAL_FLAG;
        } else if (lb != ub) {
            dualFlags = body - lb >= ub - body ? UDUAL_FLAG : LDUAL_FLAG;
        } else {
            // For an equality the sign of the dual decides, mirrored between the two senses: when
            // maximizing a positive dual goes to the upper bound, and when minimizing a negative
            // one does.
            if (maximization)
                dualFlags = dual > 0 ? UDUAL_FLAG : LDUAL_FLAG;
            else
                dualFlags = dual < 0 ? UDUAL_FLAG : LDUAL_FLAG;
        }
    }

    private void printHead(Writer writer) throws IOException {
        writer.append("s.t. ").append(name()).append(':');
    }

    private void writelb(Writer writer) throws IOException {
        writer.append(hasRandomLB() ? randomlb().toString() : Util.format(lb));
    }

    private void expandExpr(Writer writer) throws IOException {
        boolean printUB = ub != Double.POSITIVE_INFINITY;
        // The lower bound is printed in front only for a two-sided range; an equality prints as
        // body = ub.
        if (printUB && lb != Double.NEGATIVE_INFINITY && lb != ub) {
            writelb(writer);
            writer.append(" <= ");
        }
        ExprPrinter.print(writer, getNonlinear(), getLinear(), 0);
        if (printUB) {
            writer.append(lb != ub ? " <= " : " = ");
            writer.append(hasRandomUB() ? randomub().toString() : Util.format(ub));
        } else if (lb != Double.NEGATIVE_INFINITY) {
            writer.append(" >= ");
            writelb(writer);
        } else {
            writer.append(" /* = free row */");
        }
    }

    public void expand(Writer writer) throws IOException {
        printHead(writer);
        writer.append(Util.NEWLINE).append('\t');
        expandExpr(writer);
        writer.append(';').append(Util.NEWLINE);
    }

    @Override public String toString() {
        StringWriter writer = new StringWriter();
        try {
            printHead(writer);
            writer.append(' ');
            expandExpr(writer);
        } catch (IOException e) {
            // StringWriter does not throw IOException, so this path is not expected to run.
            throw new AssertionError(e);
        }
        writer.append(';');
        return writer.toString();
    }

    /**
     * Evaluating a constraint yields its current dual, not its body.
     */
    @Override public double eval() { return dual; }
}

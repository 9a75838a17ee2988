/*
 * Parses a text solution file in one pass: read skips the solver's message and any options, takes
 * the four counts, fills the dual and primal arrays up to the caller's limits, then scans the rest
 * for an objno line. The getters expose the two arrays and that result. A malformed number becomes
 * an IOException carrying the file name, and a truncated file raises one as well.
 */
package sampl.lang;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Reads a text .sol file: message lines, a blank line, "Options" with the option count and
 * values, the numbers of constraints, duals, variables and primals, the duals, the primals and
 * "objno 0 RESULT".
 */
public final class SolutionReader {
    public static final class VarSolution {
        public double[] values;
    }

    public static final class ConSolution {
        public double[] dualValues;
    }

    private final VarSolution varSolution = new VarSolution();
    private final ConSolution conSolution = new ConSolution();
    /**
     * Stays -1 unless a three-word objno line is read; if there are several, the last one wins.
     */
    private int result = -1;

    public void read(String filename, int maxCons, int maxVars) throws IOException {
        try (BufferedReader r = new BufferedReader(new FileReader(filename))) {
            while (!next(r).isEmpty()) // the solver's message
                ;
            String line = next(r);
            // The Options block is optional; without it, the line just read is already the
            // constraint count.
            if (line.trim().equals("Options")) {
                for (int n = Integer.parseInt(next(r).trim()); n > 0; n--)
                    next(r);
                line = next(r);
            }
            int numCons = Integer.parseInt(line.trim());
            int numDuals = Integer.parseInt(next(r).trim());
            int numVars = Integer.parseInt(next(r).trim());
            int numPrimals = Integer.parseInt(next(r).trim());
            // The dual limit is the smaller of the file's constraint count and maxCons, and values
            // applies the dual count on top of that.
            conSolution.dualValues = values(r, numDuals, Math.min(numCons, maxCons));
            varSolution.values = values(r, numPrimals, Math.min(numVars, maxVars));
            // Every trailing line is checked, so the objno line may come after other text.
            while ((line = r.readLine()) != null) {
                String[] words = line.trim().split("\\s+");
                if (words.length == 3 && words[0].equals("objno"))
                    result = Integer.parseInt(words[2]);
            }
        } catch (NumberFormatException e) {
            throw new IOException(filename + ": bad solution file: " + e.getMessage());
        }
    }

    private static String next(BufferedReader r) throws IOException {
        String line = r.readLine();
        // Ending here keeps a short file from passing null to parseInt.
        if (line == null)
            throw new IOException("unexpected end of solution file");
        return line;
    }

    /** Reads count values and keeps the first max of them. */
    private static double[] values(BufferedReader r, int count, int max) throws IOException {
        // Every value is read so the primals start on the right line, but only the first
        // min(count, max) are kept; for example, 10 duals with max 8 give an array of 8.
        double[] values = new double[Math.min(count, max)];
        for (int i = 0; i < count; i++) {
            double value = Double.parseDouble(next(r).trim());
            if (i < values.length)
                values[i] = value;
        }
        return values;
    }

    public VarSolution getVarSolution() { return varSolution; }
    public ConSolution getConSolution() { return conSolution; }
    public int getResult() { return result; }
}

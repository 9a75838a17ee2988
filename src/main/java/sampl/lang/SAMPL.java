/*
 * Runs a session of an algebraic modeling language: it holds every named model entity in one
 * name-to-entity map and tracks the problem that is current. Variables, objectives and constraints
 * join the current problem as they are declared. solve() writes that problem to a stub file, runs
 * an external solver on it through runSolver, reads back the .sol file, and then deletes the
 * temporary files unless write() asked for them to be kept. reset() rebuilds the predefined
 * entities, which compute their values lazily from the current problem's expansion. Static helpers
 * do the data checks, the printf/display formatting and the set algebra, and cached file readers
 * and writers stay open until close().
 */
package sampl.lang;

import com.sun.jna.Platform;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import sampl.Environment;
import sampl.SAMPLException;
import sampl.Source;
import sampl.Tuple;
import sampl.Util;
import sampl.lang.asl.AMPLExports;

/**
 * Entities live in a single map keyed by name, so defining a second entity with an existing name
 * replaces the first for every later lookup.
 */
public final class SAMPL {
    /**
     * Supplies the solver binary directory used by runSolver and the working directory that
     * getWriter resolves relative file names against.
     */
    private Environment env;
    /**
     * Created on the first interpretFile or interpretString call and then reused, so later inputs
     * run through the same translator as earlier ones.
     */
    private Translator translator;
    /**
     * Replaced by a fresh map on every reset, which drops all user definitions and leaves only the
     * predefined entities.
     */
    private Map<String, Entity<?>> entities;
    /**
     * Run at the very end of reset, after the predefined entities and the Initial problem are
     * rebuilt; it is still null during the constructor's first reset.
     */
    private Runnable resetHandler;

    /**
     * shell() clears the prompt here while a subprocess runs and restores it afterwards from the
     * current problem's prompt1 option.
     */
    PromptHandler promptHandler;

    /**
     * Keyed by the file name exactly as given; reusing the open reader lets successive reads of
     * one file continue where the last read stopped.
     */
    private HashMap<String, BufferedReader> readers =
            new HashMap<String, BufferedReader>();
    /**
     * Keyed by the unresolved file name, so later requests for the same name get the same open
     * stream and the append flag only matters on the first open.
     */
    private HashMap<String, PrintWriter> writers =
            new HashMap<String, PrintWriter>();

    // Standard streams.
    public BufferedReader in = new BufferedReader(
            new InputStreamReader(System.in));
    /**
     * Created with auto-flush, so each println reaches standard output immediately.
     */
    public PrintWriter out = new PrintWriter(System.out, true);

    // Current problem.
    Problem problem;
    
    /**
     * Run in list order by runChecks; reset empties the list.
     */
    public List<Block> checks = new ArrayList<Block>();

    // Set by write(String); makes solve keep the files named
    // by the outopt option instead of deleting them.
    private boolean writeSolution;

    /**
     * Takes the location this class was loaded from and returns its parent directory, which for a
     * jar is the directory holding the jar; a location that is not a valid URI gives null.
     */
    private static String getSAMPLDir() {
        try {
            return new File(SAMPL.class.getProtectionDomain().
                    getCodeSource().getLocation().toURI().getPath()).getParent();
        } catch (URISyntaxException e) {
            return null;
        }
    }

    /**
     * Computed once, when the class is loaded.
     */
    public static final String SAMPL_DIR = getSAMPLDir();

    ConstraintMap _con;
    Parameter _conname;
    /**
     * A parameter whose lazy initialization loads the handlers, so the first access to a handler
     * parameter creates the handler exports for the current session.
     */
    public final class HandlerInfo extends Parameter {
        
    	@Override
    	protected void init() {
    		// loadHandlers creates the exports only while none exist, so repeated initialization
    		// does not register the handlers twice.
    		loadHandlers();
    	}
    	
    	
        HandlerInfo(SAMPL env, String name) {
            super(env, name, true);
        }
    }

    public HandlerInfo _handler_desc;
    public HandlerInfo _handler_lib;
    public HandlerInfo _default_handler_path;
    /**
     * Set map of handlers; on first initialization it stores an empty default set and then loads
     * the handlers, which register into it.
     */
    public final class HANDLERS extends SetMap {
        
    	@Override
    	protected void init() {
    		// allow user to interact with the set map before the handlers are loaded
    		// An empty set is stored as the default under a null key before the handlers are
    		// loaded.
    		putDefault(null, new HashSet<Object>());
    		// Runs after the default is stored, so handlers loading here find a usable map.
    		loadHandlers();
    		
    	}
    	
    	
        HANDLERS(SAMPL env) {
            super(env, "_HANDLERS", true);
        }
    }
    /**
     * Recreated on each reset, together with the other handler entities.
     */
    public HANDLERS _HANDLERS;

    /**
     * _ncons, _nobjs and _nvars hold counts of the expanded current problem, computed when each is
     * first initialized.
     */
    Parameter _ncons;
    Parameter _nobjs;
    Parameter _nvars;

    ObjectiveMap _obj;
    Parameter _objname;

    VariableMap _var;
    Parameter _varname;

    /**
     * Built on the first reset and reused afterwards: its problem map and options survive resets
     * while its content is replaced by an empty problem.
     */
    Problem Initial;
    /**
     * solve_exitcode, solve_result_num and solve_result report the last solve; reset sets them to
     * -1, -1 and "?".
     */
    Parameter solve_exitcode;
    Parameter solve_result_num;
    Parameter solve_result;

    public Environment getEnvironment() { return env; }
    public Problem getCurrentProblem() { return problem; }

    /**
     * Creates a session with a default Environment.
     */
    public SAMPL() throws SAMPLException { this(new Environment()); }

    /**
     * The env field must be set before reset, because reset builds entities that refer back to
     * this session.
     */
    public SAMPL(Environment env) throws SAMPLException {
        this.env = env;
        reset();
    }

    public ObjectiveMap _obj() { return _obj; }
    public Parameter _objname() { return _objname; }
    public VariableMap _var() { return _var; }
    public Parameter _varname() { return _varname; }

    /**
     * Any source file name accepted by Source.newFileSource; the statements run against this
     * session's entities.
     */
    public void interpretFile(String filename)
            throws IOException, SAMPLException {
        if (translator == null)
            translator = new Translator(new Translator.Options(), null, this);
        translator.run(Source.newFileSource(filename));
    }

    /**
     * The name labels the string source, for example in messages, while input holds the program
     * text.
     */
    public void interpretString(String name, String input)
            throws IOException, SAMPLException {
        if (translator == null)
            translator = new Translator(new Translator.Options(), null, this);
        translator.run(Source.newStringSource(name, input));
    }

    /**
     * Runs the block in a new session; the finally close releases the files the block opened even
     * when it throws.
     */
    public static void execute(Block b) throws SAMPLException {
        SAMPL sampl = new SAMPL();
        try {
            b.execute(sampl);
        } finally {
            sampl.close();
        }
    }

    /**
     * Takes effect from the next reset on; passing null removes the handler.
     */
    public void setResetHandler(Runnable handler) {
        resetHandler = handler;
    }

    /**
     * Predefined entities go into the same map as user entities, so a user definition with the
     * same name replaces them.
     */
    private void addPredefinedEntity(Entity<?> entity) {
        entities.put(entity.name(), entity);
    }

    public void addEntity(Parameter param) {
        entities.put(param.name(), param);
    }

    /**
     * Registers the parameter and marks it as the current problem's probabilities; solution() then
     * reads results through the SMPS connection.
     */
    public void addProbability(Parameter param) {
        entities.put(param.name(), param);
        problem.setProbabilities(param);
    }

    public void addEntity(SetMap set) {
        entities.put(set.name(), set);
    }

    /**
     * A variable joins the problem that is current when it is declared; one declared after a
     * problem switch belongs to the new problem only.
     */
    public void addEntity(VariableMap var) {
        entities.put(var.name(), var);
        var.addDependent(problem.map());
        problem.add(var);
    }

    /**
     * Objectives follow the same rule as variables: they join the problem current at declaration.
     */
    public void addEntity(ObjectiveMap obj) {
        entities.put(obj.name(), obj);
        obj.addDependent(problem.map());
        problem.add(obj);
    }

    /**
     * Constraints also join only the problem that is current when they are declared.
     */
    public void addEntity(ConstraintMap con) {
        entities.put(con.name(), con);
        con.addDependent(problem.map());
        problem.add(con);
    }

    /**
     * Besides registering the map, this makes its first problem current; an empty map leaves the
     * current problem unchanged.
     */
    public void addEntity(ProblemMap problem) throws SAMPLException {
        entities.put(problem.name(), problem);
        Iterator<Map.Entry<Object, Problem> >
                i = problem.entrySet().iterator();

        // Only the first entry in iteration order is taken; the remaining problems stay reachable
        // through the map.
        if (i.hasNext())
            // Make the first problem current
            this.problem = i.next().getValue();
    }

    public void addEntity(TableMap table) {
        entities.put(table.name(), table);
    }

    public void addEntity(Tree tree) {
        entities.put(tree.name(), tree);
    }

    /**
     * Returns null for a name that was never defined or was dropped by reset.
     */
    public Entity<?> getEntity(String name) {
        return entities.get(name);
    }

    /**
     * The typed getters return null both for an unknown name and for a name bound to a different
     * kind of entity.
     */
    public VariableMap getVariable(String name) {
        Entity<?> entity = entities.get(name);
        return (entity instanceof VariableMap) ? (VariableMap) entity : null;
    }

    public ObjectiveMap getObjective(String name) {
        Entity<?> entity = entities.get(name);
        return (entity instanceof ObjectiveMap) ? (ObjectiveMap) entity : null;
    }

    public ConstraintMap getConstraint(String name) {
        Entity<?> entity = entities.get(name);
        return (entity instanceof ConstraintMap) ? (ConstraintMap) entity : null;
    }

    /**
     * A single-value enum whose only value prints as "?".
     */
    public enum Scenario {
        INSTANCE {
            @Override
            public String toString() { return "?"; }
        };
    }

    /**
     * A one-element set holding that single scenario value.
     */
    public static final Set<Scenario> SCENARIO_SET =
            new HashSet<Scenario>(Arrays.asList(Scenario.INSTANCE));

    /**
     * The order matters: handler entities come first, then the lazily computed counts and name
     * lists, then the Initial problem, which must exist before problem is pointed at it and the
     * solve status parameters are set.
     */
    public void reset() {
        entities = new HashMap<String, Entity<?>>();

        addPredefinedEntity(_handler_desc = new HandlerInfo(this, "_handler_desc"));
        addPredefinedEntity(_handler_lib = new HandlerInfo(this, "_handler_lib"));
        addPredefinedEntity(_default_handler_path = new HandlerInfo(this, "_default_handler_path"));
        addPredefinedEntity(_HANDLERS = new HANDLERS(this));

        // Nothing is computed here; init runs when the value is first needed and counts the
        // variables of whichever problem is current at that time.
        addPredefinedEntity(_nvars = new Parameter(this, "_nvars", true) {
            @Override
            protected void init() {
                Problem.Instance pi = sampl().getCurrentProblem().expand();
                putInitial(null, (double)pi.variables().size());
            }
        });

        // Keys are the doubles 1.0, 2.0, ... in the order the expanded instance lists its
        // variables; three variables give keys 1.0, 2.0 and 3.0.
        addPredefinedEntity(_var = new VariableMap(this, "_var") {
            @Override
            protected void init() {
                int index = 0;
                Problem.Instance pi = sampl().getCurrentProblem().expand();
                for (Variable v : pi.variables())
                    map.put((double) ++index, v);
            }
        });

        // Uses the same numbering as _var, so _varname[i] is the name of _var[i].
        addPredefinedEntity(_varname = new Parameter(this, "_varname", true) {
            @Override
            protected void init() {
                int index = 0;
                Problem.Instance pi = sampl().getCurrentProblem().expand();
                for (Variable v : pi.variables())
                    map.put((double) ++index, v.name());
            }
        });

        // Counts objectives of the current problem at first use, like _nvars.
        addPredefinedEntity(_nobjs = new Parameter(this, "_nobjs", true) {
            @Override
            protected void init() {
                Problem.Instance pi = sampl().getCurrentProblem().expand();
                putInitial(null, (double)pi.objectives().size());
            }
        });

        // Numbers objectives 1.0, 2.0, ... in expansion order, matching _objname.
        addPredefinedEntity(_obj = new ObjectiveMap(this, "_obj", false) {
            @Override
            protected void init() {
                int index = 0;
                Problem.Instance pi = sampl().getCurrentProblem().expand();
                for (Objective o : pi.objectives())
                    map.put((double) ++index, o);
            }
        });

        addPredefinedEntity(_objname = new Parameter(this, "_objname", true) {
            @Override
            protected void init() {
                int index = 0;
                Problem.Instance pi = sampl().getCurrentProblem().expand();
                for (Objective o : pi.objectives())
                    map.put((double) ++index, o.name());
            }
        });

        // Counts constraints of the current problem at first use.
        addPredefinedEntity(_ncons = new Parameter(this, "_ncons", true) {
            @Override
            protected void init() {
                Problem.Instance pi = sampl().getCurrentProblem().expand();
                putInitial(null, (double)pi.constraints().size());
            }
        });

        // Numbers constraints 1.0, 2.0, ... in expansion order, matching _conname.
        addPredefinedEntity(_con = new ConstraintMap(this, "_con", false) {
            @Override
            protected void init() {
                int index = 0;
                Problem.Instance pi = sampl().getCurrentProblem().expand();
                for (Constraint c : pi.constraints())
                    map.put((double) ++index, c);
            }
        });

        addPredefinedEntity(_conname = new Parameter(this, "_conname", true) {
            @Override
            protected void init() {
                int index = 0;
                Problem.Instance pi = sampl().getCurrentProblem().expand();
                // The boxed key equals the casts used by the sibling maps, so _conname[i] lines up
                // with _con[i].
                for (Constraint c : pi.constraints())
                    map.put(new Double(++index), c.name());
            }
        });

        // The same Initial problem map (with its options) is kept across resets; its problem is
        // replaced by an empty one.
        if (Initial == null)
            Initial = ProblemMap.newProblem(this, "Initial");
        else
            Initial.map().reset();
        // Initial now refers to the fresh problem stored under the null key of the kept map.
        Initial = Initial.map().addProblem(null);

        // Registers the problem map under its name so scripts can refer to it.
        addPredefinedEntity(Initial.map());

        addPredefinedEntity(solve_exitcode =
                Parameter.newParameter(this, "solve_exitcode"));
        addPredefinedEntity(solve_result_num =
                Parameter.newParameter(this, "solve_result_num"));
        addPredefinedEntity(solve_result =
                Parameter.newParameter(this, "solve_result"));

        // A reset always makes Initial current, whatever problem was current before.
        problem = Initial;

        // "?" and -1 mean no solve has happened since the reset; runSolver overwrites all three.
        solve_result.put(null, "?");
        solve_result_num.put(null, -1.0);
        solve_exitcode.put(null, -1.0);

        // Reseeding with 0 makes Normal and Uniform repeat the same sequence after every reset.
        random.setSeed(0);

        // The handlers register again into the new _HANDLERS when next loaded.
        amplExports = null;

        // Runs last, so the handler sees the rebuilt entities and the Initial problem already
        // current.
        if (resetHandler != null)
            resetHandler.run();

        // Checks registered before the reset are dropped along with the entities they refer to.
        checks.clear();
    }

    /**
     * Intercepts are recomputed from the breakpoints and slopes on every call.
     */
    public static double piecewiseLinear(
            double[] breakpoints, double[] slopes, double value) {
        double[] intercepts = PiecewiseLinear.computeIntercepts(breakpoints, slopes);
        return PiecewiseLinear.getValue(breakpoints, slopes, intercepts, value);
    }

    /**
     * A null command starts an interactive shell; a given command is split on runs of whitespace,
     * so "ls  -l" becomes the two arguments ls and -l, and quotes do not group words.
     */
    public void shell(String command) throws IOException, InterruptedException {
        // Only the interactive shell reads the session's input: a command given gets none, so it
        // cannot take the session's next lines.
        boolean interactive = command == null;
        if (command == null)
            command = Platform.getOSType() != Platform.WINDOWS
                    // Windows doesn't have sh -i +m ...
                    ? "sh -i +m" : "cmd.exe";

        if (promptHandler != null)
            // It is too complicated to try to keep track of output
            // from the subprocess to insert the prompt;
            // don't display it at all (null: the console lets the terminal echo).
            promptHandler.setPrompt(null);

        // The prompt comes back even when the command cannot start.
        try {
            // Errors, and the shell's own prompts, reach the session with the output.
            Process process = new ProcessBuilder(command.trim().split("\\s+")).redirectErrorStream(true).start();
            // Copies the subprocess output on its own thread so the process cannot block on a full
            // pipe while this thread waits.
            Thread outThread = new Thread(new OutputCopier(process));
            outThread.start();
            // Copies standard input to the subprocess, but the thread running it is started only
            // for the interactive shell.
            StreamCopier copier = new StreamCopier(System.in,
                    process.getOutputStream());
            Thread inThread = new Thread(copier);
            // A non-interactive command gets its input closed at once, so it reads end of file
            // instead of waiting.
            if (interactive)
                inThread.start();
            else
                process.getOutputStream().close();
            // Blocks until the subprocess exits; the copier threads are stopped only after this.
            process.waitFor();

            // Joining the input thread returns immediately when it was never started.
            copier.stop = true;
            outThread.interrupt();
            outThread.join();
            // The copier polls, so it ends soon after stop.
            inThread.join();
        } finally {
            // Restores the prompt from the current problem's prompt1 option even when the process
            // failed to start.
            if (promptHandler != null)
                promptHandler.setPrompt(problem.map().getOption("prompt1").toString());
        }
    }

    /**
     * Unboxes each element in order; a null element throws NullPointerException.
     */
    public static double[] listToArray(List<Double> list) {
        int numItems = list.size();
        double[] array = new double[numItems];
        for (int i = 0; i < numItems; ++i)
            array[i] = list.get(i);
        return array;
    }

    /**
     * Writes every objective map first and then every constraint map of the current problem, after
     * expanding it.
     */
    public void expand(Writer out) throws IOException {
        problem.expand();
        for (ObjectiveMap map: problem.objectives())
            map.expand(out);
        for (ConstraintMap map: problem.constraints())
            map.expand(out);
    }

    /**
     * Maps the numeric code to a word by range: 0 to 99 is solved, then each next hundred gives
     * solved?, infeasible, unbounded and limit, and 500 and up is failure; for example 150 gives
     * solved? and 999 gives failure.
     */
    void setSolveResult(int result) {
        solve_result_num.put(null, result);
        String resultStr;
        if (result >= 0 && result < 100)
            resultStr = "solved";
        else if (result < 200)
            resultStr = "solved?";
        else if (result < 300)
            resultStr = "infeasible";
        else if (result < 400)
            resultStr = "unbounded";
        else if (result < 500)
            resultStr = "limit";
        else
            resultStr = "failure";
        solve_result.put(null, resultStr);
    }

    /**
     * The status is preset to failure, with code 999 and exit code 383, so those values remain if
     * the solver cannot start or its output cannot be read.
     */
    private void runSolver(Problem p, String filename, String... args)
            throws IOException, InterruptedException, SAMPLException {
        // In case of abnormal termination.
        setSolveResult(999);
        solve_exitcode.put(null, 383.0);

        ProcessBuilder pb = new ProcessBuilder();
        pb.redirectErrorStream(true);
        // Set environment variables in the subprocess.
        Map<String, String> env = pb.environment();
        // Every problem option is passed to the solver as an environment variable, with its value
        // turned into a string.
        for (Map.Entry<String, ProblemMap.Option> entry : p.map().options())
            env.put(entry.getKey(), entry.getValue().getValue().toString());

        // Use full path to avoid relying on the system environment.
        String binDir = new File(this.env.getBinDir()).getPath();
        // The program is looked up in the bin directory, then with a .exe suffix; when neither
        // exists the name is left as given and the process builder resolves it.
        File executable = new File(binDir, args[0]);
        if (executable.exists())
            args[0] = executable.getPath();
        else {
            // Windows requires .exe suffix
            executable = new File(binDir, args[0] + ".exe");
            if (executable.exists())
                args[0] = executable.getPath();
        }

        Process process;
        try {
            // A start failure becomes a SAMPLException that names the program it tried to run.
            process = pb.command(args).start();
        } catch (IOException e) {
            throw new SAMPLException("Cannot run program \"" + args[0] + "\"");
        }
        // Closing the solver's input gives it end of file, so a solver that reads input cannot
        // wait forever.
        process.getOutputStream().close();
        try (InputStreamReader in = new InputStreamReader(process.getInputStream())) {
            // With a file name, solver output goes to the cached writer for that name; otherwise
            // it goes to the session output.
            PrintWriter out = filename != null ? getWriter(filename, false) : this.out;
            char[] buffer = new char[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                int start = 0;
                // Skip leading backspaces.
                for (; start < n && buffer[start] == 0x08; ++start) ;
                out.write(buffer, start, n - start);
                out.flush();
            }
        }
        // The exit code is read only after the output stream is exhausted and the process has
        // ended.
        process.waitFor();
        solve_exitcode.put(null, process.exitValue());
    }

    // Solving a sub-problem or a specific objective is not
    // yet fully implemented.

    public void solve() throws IOException, SAMPLException, InterruptedException {
        // Solves the current problem with solver output going to the session output.
        solve((Problem) null, null);
    }

    /**
     * A non-null problem becomes current and is invalidated before it is written; null keeps the
     * current problem.
     */
    public void solve(Problem p, String filename)
            throws IOException, SAMPLException, InterruptedException {
        // Update the current problem instance.
        if (p != null) {
            problem = p;
            problem.invalidate();
        } else
            p = problem;
        ProblemMap map = p.map();
        // The solver option decides both which program runs and which file format is written.
        String solverName = map.getOption("solver").toString();
        // Only a solver named "fortsp", in any letter case, takes the SMPS path; every other
        // solver is driven through an .nl stub.
        boolean smps = "fortsp".equals(solverName.toLowerCase());

        // Determine stub file name.
        String ext = smps ? ".cor" : ".nl";
        File stub = null;
        boolean keepSolution = false;
        // After write() has run, a non-empty outopt names the files: its first character is the
        // type letter and is dropped, so outopt "gmodel" gives stub model.nl, and these files are
        // kept.
        if (writeSolution) {
            String outopt = map.getOption("outopt").toString();
            if (!outopt.isEmpty()) {
                stub = new File(outopt.substring(1) + ext);
                keepSolution = true;
            }
        }
        if (stub == null)
            // Create a temporary file (the working directory should be writeable).
            stub = File.createTempFile("ampl", ext, new File("."));
        String path = stub.getPath();
        // Removing the extension gives the base name the connection writes to, for example
        // ./ampl123.nl becomes ./ampl123.
        String pathWithoutExt = path.substring(0, path.length() - ext.length());

        String solPath = null;

        if (smps) {
            try {
                SMPSConnection solver = new SMPSConnection();
                // Write stub file.
                solver.write(p, pathWithoutExt);

                List<Objective> objs = p.expand().objectives();
                // The objective sense comes from the first objective only; a problem with no
                // objectives is passed as minimize.
                boolean max = objs.isEmpty() ? false : objs.get(0).map().isMaximization();
                String s = max ? "maximize" : "minimize";

                // When set, fortsp_options is read as a string of whitespace-separated options.
                Object options = map.getOption("fortsp_options");

                List<String> args = new ArrayList<String>(3);
                args.add(solverName);
                args.add("--smps-obj-sense=" + s);
                args.add("--sol-format=ampl");
                solPath = pathWithoutExt + ".sol";
                args.add("--sol-file=" + solPath);
                // Each option becomes a long flag with underscores changed to hyphens; for example
                // max_iter=10 becomes --max-iter=10.
                if (options != null)
                    for (String option : ((String) options).split("\\s+"))
                        args.add("--" + option.replace('_', '-'));
                // The stub base name comes last, after all flags.
                args.add(pathWithoutExt);
                String[] argArray = new String[args.size()];
                args.toArray(argArray);

                runSolver(p, filename, argArray);

                // Reads the solution file named in --sol-file back into the problem.
                solver.readSolution(p, solPath);
            } finally {
                // Deletes the three SMPS files and the solution unless write() asked for them to
                // be kept; this runs even when the solver failed.
                if (!keepSolution) {
                    new File(pathWithoutExt + ".cor").delete();
                    new File(pathWithoutExt + ".sto").delete();
                    new File(pathWithoutExt + ".tim").delete();
                    if (solPath != null)
                        new File(solPath).delete();
                }
            }
            // Returning here keeps the .nl path below from running for an SMPS solve.
            return;
        }

        try {
            NLConnection solver = new NLConnection();

            // Write the problem to a .nl file
            solver.write(p, pathWithoutExt);

            // Run the solver
            solPath = pathWithoutExt + ".sol";
            // The solver gets the stub path and -AMPL, and is expected to write the .sol file next
            // to the stub.
            runSolver(p, filename, solverName, path, "-AMPL");

            // Read the solution from the solver
            try {
                // A missing solution file is reported with the solver's name, with an extra hint
                // for names ending in cplex.
                solver.readSolution(p, solPath);
            } catch (FileNotFoundException e) {
                String message = solverName + " hasn't produced a solution file";
                if (solverName.endsWith("cplex"))
                    message += "; you might need to use cplexamp instead of cplex";
                throw new SAMPLException(message, e);
            }
        } finally {
            // Deletes the stub, the auxiliary .row and .col files and the solution unless they are
            // to be kept.
            if (!keepSolution) {
                stub.delete();
                new File(pathWithoutExt + ".row").delete(); // option auxfiles
                new File(pathWithoutExt + ".col").delete();
                if (solPath != null)
                    new File(solPath).delete();
            }
        }
    }

    /**
     * Passes a null problem, so it solves whichever problem is current and sends solver output to
     * filename.
     */
    public void solve(Objective o, String filename) throws IOException, SAMPLException, InterruptedException {
        solve((Problem) null, filename);
    }


    /**
     * The connection kind follows whether the current problem has probabilities; the problem is
     * written with no writer provider before the given solution file is read into it.
     */
    public void solution(String filename) throws IOException, SAMPLException {
        SolverConnection sc = problem.probabilities() != null
                ? new SMPSConnection() : new NLConnection();
        sc.write(problem, (SolverConnection.WriterProvider) null);
        sc.readSolution(problem, filename);
    }

    /**
     * The first character of arg picks the format: g for .nl, m for MPS, s for SMPS; the rest is
     * the base file name, so gmodel writes model in .nl format.
     */
    public void write(String arg) throws SAMPLException, IOException {
        if (arg == null || arg.isEmpty())
            throw new SAMPLException("Output type is not specified");
        char type = arg.charAt(0);
        SolverConnection solver;
        if (type == 'g')
            solver = new NLConnection();
        else if (type == 'm')
            solver = new MPSConnection();
        else if (type == 's')
            solver = new SMPSConnection();
        else
            throw new SAMPLException("Invalid output type `" + type + "'");
        // From here until close(), solves use outopt to name their files and keep them instead of
        // deleting temporary files.
        writeSolution = true;
        problem.map().setOption("outopt", arg);
        solver.write(problem, arg.substring(1));
    }

    ////////////////////////////////////////////////////////////////
    // Distribution Functions
    ////////////////////////////////////////////////////////////////
    private Random random = new Random(0);
    /**
     * Scales a standard normal draw by the square root of the variance, so the argument is a
     * variance, not a standard deviation; a negative variance gives NaN.
     */
    public double Normal(double mean, double variance) {
        return Math.sqrt(variance) * random.nextGaussian() + mean;
    }

    public double Normal01() { return random.nextGaussian(); }

    /**
     * Maps a draw from [0, 1) linearly onto [a, b) when a is less than b.
     */
    public double Uniform(double a, double b) { return random.nextDouble()*(b-a) +a;}
    public double Uniform01() { return random.nextDouble(); }

    ////////////////////////////////////////////////////////////////
    // Handlers
    ////////////////////////////////////////////////////////////////
    private AMPLExports amplExports;

    /**
     * Creates the exports at most once per reset; reset clears them so the handlers register again
     * into the rebuilt _HANDLERS.
     */
    void loadHandlers() {
        if (amplExports == null) amplExports = new AMPLExports(this);
    }

    /**
     * The boolean passed to invokeTableHandlers selects reading, true, or writing, false.
     */
    public void read(Table t) throws SAMPLException {
    	loadHandlers();
        amplExports.invokeTableHandlers(t, true);
    }

    /**
     * Invokes the read handlers for each table of the map in its iteration order.
     */
    public void read(TableMap map) throws SAMPLException {
    	loadHandlers();
        for (Map.Entry<Object, Table> entry : map.entrySet())
            amplExports.invokeTableHandlers(entry.getValue(), true);
    }

    public void write(Table t) throws SAMPLException {
    	loadHandlers();
        amplExports.invokeTableHandlers(t, false);
    }

    /**
     * Invokes the write handlers for each table of the map in its iteration order.
     */
    public void write(TableMap map) throws SAMPLException {
    	loadHandlers();
        for (Map.Entry<Object, Table> entry : map.entrySet())
            amplExports.invokeTableHandlers(entry.getValue(), false);
    }

    /**
     * A null value prints "option name ''; #not defined", an empty string prints '', and any other
     * value goes through print, so doubles are formatted by Util.format.
     */
    private static void printOption(Writer out, String name, Object value)
            throws IOException {
        out.append("option ");
        out.append(name);
        if (value != null) {
            out.append(' ');
            if (value.equals(""))
                out.append("''");
            else
                print(out, value);
            out.append(';');
        } else
            out.append(" ''; #not defined");
        out.append(Util.NEWLINE);
    }

    /**
     * Lists every option of the current problem's map in its iteration order.
     */
    public void option() throws IOException {
        for (Map.Entry<String, ProblemMap.Option> opt : problem.map().options())
            printOption(out, opt.getKey(), opt.getValue().getValue());
    }

    /**
     * A null map means the current problem's map; the option is printed to the session output.
     */
    public void option(ProblemMap map, String name)
            throws SAMPLException, IOException {
        if (map == null)
            map = problem.map();
        printOption(out, name, map.getOption(name));
    }

    /**
     * A null map means the current problem's map.
     */
    public void option(ProblemMap map, String name, Object value)
            throws SAMPLException {
        if (map == null)
            map = problem.map();
        map.setOption(name, value);
    }

    /**
     * Always sets the option on the current problem's map.
     */
    public void setOption(String name, Object value) throws SAMPLException {
        problem.map().setOption(name, value);
    }

    // The type signatures for the check methods should match the check
    // commands generated by the translator.

    public static void checkInteger(Parameter param, Object key)
            throws SAMPLException {
        // An unset value passes; otherwise the value must be a Double equal to its rounded self,
        // so 3.0 passes and 2.5 fails because rint gives 2.0.
        Object value = param.getUnchecked(key);
        if (value == null)
            return;
        double num = (Double) value;
        if (Math.rint(num) != num)
            throw new SAMPLException(
                    MapItem.name(param, key) + " is not integer");
    }

    public static void checkBinary(Parameter param, Object key)
            throws SAMPLException {
        Object value = param.getUnchecked(key);
        if (value == null)
            return;
        double num = (Double) value;
        // Only exactly 0 and 1 pass; 0.5 and 2 fail, while an unset value passes.
        if (num != 0 && num != 1)
            throw new SAMPLException(
                    MapItem.name(param, key) + " is not binary");
    }

    public static void checkLess(Parameter param, Object key, double rhs)
            throws SAMPLException {
        Object value = param.getUnchecked(key);
        if (value == null)
            return;
        double num = (Double) value;
        // Written as a negated comparison, so a NaN value fails the check as well.
        if (!(num < rhs))
            throw new SAMPLException(
                    MapItem.name(param, key) + " is not < " + rhs);
    }

    public static void checkLessEqual(Parameter param, Object key, double rhs)
            throws SAMPLException {
        Object value = param.getUnchecked(key);
        if (value == null)
            return;
        double num = (Double) value;
        if (!(num <= rhs))
            throw new SAMPLException(
                    MapItem.name(param, key) + " is not <= " + rhs);
    }

    public static void checkGreater(Parameter param, Object key, double rhs)
            throws SAMPLException {
        Object value = param.getUnchecked(key);
        if (value == null)
            return;
        double num = (Double) value;
        if (!(num > rhs))
            throw new SAMPLException(
                    MapItem.name(param, key) + " is not > " + rhs);
    }

    public static void checkGreaterEqual(Parameter param, Object key, double rhs)
            throws SAMPLException {
        Object value = param.getUnchecked(key);
        if (value == null)
            return;
        double num = (Double) value;
        if (!(num >= rhs))
            throw new SAMPLException(
                    MapItem.name(param, key) + " is not >= " + rhs);
    }

    public static void checkNotEqual(Parameter param, Object key, double rhs)
            throws SAMPLException {
        // Unset values pass; the value is compared with == after unboxing.
        Object value = param.getUnchecked(key);
        if (value == null)
            return;
        double num = (Double) value;
        if (num == rhs)
            throw new SAMPLException(
                    MapItem.name(param, key) + " is not != " + rhs);
    }

    public static void checkNotEqual(Parameter param, Object key, Object rhs)
            throws SAMPLException {
        Object value = param.getUnchecked(key);
        // This overload compares with equals, which covers symbolic values such as strings.
        if (value != null && value.equals(rhs))
            throw new SAMPLException(
                    MapItem.name(param, key) + " is not != " + rhs);
    }

    public static void checkIn(Parameter param, Object key, Set<?> set,
                               String setName) throws SAMPLException {
        Object value = param.getUnchecked(key);
        // The value itself must be a member of the set; an unset value passes.
        if (value != null && !set.contains(value))
            throw new SAMPLException(
                    MapItem.name(param, key) + " is not in " + setName);
    }

    public static void checkWithin(SetMap map, Object key, Set<?> set,
                                   String setName) throws SAMPLException {
        Set<?> value = map.getUnchecked(key);
        // Every element of the stored set must be in the given set; a missing entry passes.
        if (value != null && !set.containsAll(value))
            throw new SAMPLException(
                    MapItem.name(map, key) + " is not within " + setName);
    }

    /**
     * Removes each key the parameter already has from keys and then inserts a null value for every
     * key left; this changes the caller's set, so keys {1, 2, 3} with data for 1 and 3 inserts 2
     * and leaves keys as {2}.
     */
    public static void checkIndexing(Parameter p, Set<Object> keys) {
        for (Map.Entry<Object, Object> entry : p.entrySet())
            if (!keys.remove(entry.getKey()))
                // Invalid key
                ;
        for (Object key : keys)
            // Put null values for the missing keys.
            p.insert(key, null);
    }

    /**
     * The message carries the text of the checked condition.
     */
    public static void check(boolean value, String str) throws SAMPLException {
        if (!value)
            throw new SAMPLException("check failed: " + str);
    }

    /**
     * Runs the checks in registration order; the first one that throws stops the rest.
     */
    public void runChecks() throws SAMPLException {
        for (Block check : checks)
            check.execute(this);
    }
    ////////////////////////////////////////////////////////////////
    // Function Library
    ////////////////////////////////////////////////////////////////

    public static void printf(PrintWriter out, String format, Object... args) {
        // Reads only the single character after each %; a character with no case prints nothing
        // and takes no argument, so "%5d" prints a literal d, and a format ending in a lone % or
        // backslash throws StringIndexOutOfBoundsException.
        int argIndex = 0;
        for (int i = 0; i < format.length(); ++i) {
            char c = format.charAt(i);
            if (c == '%') {
                c = format.charAt(++i);
                switch (c) {
                    // A literal percent sign doesn't consume an argument.
                    case '%':
                        out.print('%');
                        break;
                    // Java's formatter has no quoting conversion.
                    case 'Q':
                    case 'q':
                        // Quotes the value as formatted by formatValue, so a Double gets the same
                        // text as in display output.
                        out.print(Util.quote(formatValue(args[argIndex++])));
                        break;
                    case 'E':
                    case 's':
                    case 'g':
                    case 'G':
                    case 'e':
                    case 'f':
                        // These conversions are handed to Java's formatter as is, so %s of a
                        // Double prints Java's own text for it.
                        out.format("%" + c, args[argIndex++]);
                        break;
                    case 'X':
                    case 'x':
                    case 'o':
                    case 'd':
                    case 'u':
                    case 'c':
                        Object arg = args[argIndex++];
                        // Only Double arguments are cast; other types reach the formatter
                        // unchanged.
                        if (arg instanceof Double) {
                            double dbl = (Double) arg;
                            // Integer conversions truncate Double arguments toward zero; for
                            // example, 3.7 prints as 3 with %d, and 65 as A with %c.
                            arg = (int) dbl;
                        }
                        // Java's formatter has no %u: the int's unsigned value goes to %d.
                        if (c == 'u' && arg instanceof Integer) {
                            // A negative int prints as its unsigned value, so -1 with %u prints
                            // 4294967295.
                            arg = Integer.toUnsignedLong((Integer) arg);
                            c = 'd';
                        }
                        out.format("%" + c, arg);
                        break;
                }
            } else if (c == '\\') {
                // Only \n becomes a line break; any other escape is printed as the backslash and
                // its character, so \t stays two characters.
                c = format.charAt(++i);
                if (c != 'n') {
                    out.print('\\');
                    out.print(c);
                } else
                    out.println();
            } else
                out.print(c);
        }
        // Flushing once at the end lets a writer without auto-flush show the whole line at once.
        out.flush();
    }

    /**
     * Writes to System.out, not to the session's out writer.
     */
    public static void print(Exception e) {
        System.out.println(e.getMessage());
    }

    public static void print(PrintWriter out, double d) {
        out.print(Util.format(d));
    }

    /**
     * Doubles are formatted by Util.format, and line breaks in the text are converted to the
     * system line separator.
     */
    public static void print(Writer out, Object obj) throws IOException {
        if (obj instanceof Double)
            // Avoid adding floating point errors when printing.
            obj = Util.format((Double) obj);
        out.append(Util.toSystemNewlines(obj.toString()));
    }

    /**
     * A boolean after a prefix prints as 1 or 0.
     */
    public static void display(PrintWriter out, String prefix, boolean value) {
        out.print(prefix);
        out.println(value ? 1 : 0);
    }

    /**
     * A boolean after a key prints as true or false, unlike the prefix form.
     */
    public static void display(PrintWriter out, Object key, boolean value) {
        out.print(formatValue(key));
        out.print("  ");
        out.println(value);
    }

    public static void display(PrintWriter out, String prefix, double value) {
        out.print(prefix);
        out.println(Util.format(value));
    }

    public static void display(PrintWriter out, Object key, double value) {
        out.print(formatValue(key));
        out.print("  ");
        out.println(Util.format(value));
    }

    public static void display(PrintWriter out, String prefix, Object value) {
        out.print(prefix);
        out.println(formatValue(value));
    }

    public static void display(PrintWriter out, Object key, Object value) {
        out.print(formatValue(key));
        out.print("  ");
        out.println(formatValue(value));
    }

    public static void display(PrintWriter out, Object key, String value) {
        display(out, key, (Object) value);
    }

    public static void display(PrintWriter out, String prefix, String value) {
        out.print(prefix);
        out.println(value);
    }

    /**
     * One space follows the key and another precedes each item, so the first item is two spaces
     * from the key.
     */
    public static void display(PrintWriter out, Object key, Set<Object> value) {
        out.print(formatValue(key));
        out.print(' ');
        for (Object item : value) {
            out.print(' ');
            out.print(formatValue(item));
        }
        out.println();
    }

    /**
     * Items are separated by single spaces and the line ends with a semicolon.
     */
    public static void display(PrintWriter out, String prefix, Set<Object> set)
            throws IOException {
        out.print(prefix);
        boolean first = true;
        for (Object obj : set) {
            if (!first)
                out.print(' ');
            else
                first = false;
            print(out, obj);
        }
        out.println(';');
    }

    /**
     * Prints one line per entry in the form set S['a'] := x y; with keys formatted by formatKey.
     */
    public static void display(PrintWriter out, SetMap map) {
        String prefix = "set " + map.name() + '[';
        for (Map.Entry<Object, Set<Object> > entry : map.entrySet()) {
            out.print(prefix);
            out.print(formatKey(entry.getKey()));
            out.print("] :=");
            for (Object item : entry.getValue()) {
                out.print(' ');
                out.print(formatValue(item));
            }
            out.println(";");
        }
    }

    /**
     * Updates the entity first; with no data it prints a notice and nothing else, and otherwise
     * prints the prefix line, one line per non-null entry, and a closing semicolon.
     */
    public static void display(PrintWriter out, String prefix,
                               Entity<?> entity, String suffix) throws Exception {
        entity.update();
        if (!entity.hasData()) {
            out.println("No data for " + entity.name());
            return;
        }
        out.println(prefix);

        Method method = null;
        for (Map.Entry<Object, ?> entry : entity.entrySet()) {
            Object value = entry.getValue();
            if (value == null)
                continue;
            // The suffix method is looked up once, on the class of the first non-null value, and
            // then invoked on every later value.
            if (suffix != null && method == null) {
                method = value.getClass().getMethod(suffix);
            }
            Object key = entry.getKey();
            // Tuple keys print their parts separated by single spaces, each followed by one.
            if (key instanceof Tuple) {
                Tuple tuple = (Tuple) key;
                for (int i = 0; i < tuple.size(); ++i) {
                    out.print(formatValue(tuple.get(i)));
                    out.print(' ');
                }
            } else
                out.print(formatValue(key));

            out.print("  ");
            if (suffix != null)
                out.println(formatValue(method.invoke(value)));
            else if (value instanceof Evaluable)
                out.println(formatValue(((Evaluable) value).eval()));
            else
                out.println(formatValue(value));
        }
        out.println(";");
    }

    /**
     * Doubles go through Util.format and strings are wrapped in single quotes, so key a prints as
     * 'a'.
     */
    public static String formatKey(Object key) {
        if (key instanceof Double)
            return Util.format((Double) key);
        if (key instanceof String)
            return "'" + key + "'";
        return key.toString();
    }

    /**
     * Unlike formatKey, strings are printed without quotes.
     */
    public static String formatValue(Object value) {
        if (value instanceof Double)
            return Util.format((Double) value);
        return value.toString();
    }

    /**
     * Expects one number per line, and the whole line must parse; end of file and bad text both
     * become SAMPLException.
     */
    public static double readNumeric(BufferedReader reader)
            throws SAMPLException {
        try {
            String line = reader.readLine();
            if (line == null)
                throw new SAMPLException("Unexpected end of file");
            return Double.parseDouble(line);
        } catch (IOException e) {
            throw new SAMPLException(e.getMessage());
        } catch (NumberFormatException e) {
            throw new SAMPLException("Invalid number format");
        }
    }

    /**
     * A line that parses as a number comes back as a Double, so 1e3 gives 1000.0; any other line
     * is returned as a string.
     */
    public static Object readSymbolic(BufferedReader reader)
            throws SAMPLException {
        try {
            String line = reader.readLine();
            if (line == null)
                throw new SAMPLException("Unexpected end of file");
            try {
                return Double.valueOf(line);
            } catch (NumberFormatException e) {
                // line is not a number.
            }
            return line;
        } catch (IOException e) {
            throw new SAMPLException(e.getMessage());
        }
    }

    /**
     * Any nonzero number is true, including NaN; a non-numeric value throws.
     */
    public static boolean convertToBoolean(Object obj) throws SAMPLException {
        if (obj instanceof Double)
            return (Double) obj != 0;
        throw new SAMPLException(String.format("Can't convert '%s' to number", obj));
    }

    /**
     * Strips a trailing .0 from Java's text, so 3.0 gives "3" while 1.0E20 is left unchanged.
     */
    public static String convertToString(double d) {
        String s = Double.toString(d);
        // Cut off .0 for integers.
        return s.endsWith(".0") ? s.substring(0, s.length() - 2) : s;
    }

    /**
     * Anything that is not a String must be a Double, or the cast throws ClassCastException.
     */
    public static String convertToString(Object o) {
        return o instanceof String
                ? (String) o : convertToString(((Double) o).doubleValue());
    }

    /**
     * Returns the size as a double, the number type used by the language.
     */
    public static double card(Set<?> set) {
        return set.size();
    }

    /**
     * Keeps a's order first, then adds b's new elements in b's order.
     */
    public static Set<Object> union(Set<?> a, Set<?> b) {
        LinkedHashSet<Object> result = new LinkedHashSet<Object>(a);
        result.addAll(b);
        return result;
    }

    /**
     * Keeps the elements of a that are not in b, in a's order.
     */
    public static Set<Object> diff(Set<?> a, Set<?> b) {
        LinkedHashSet<Object> result = new LinkedHashSet<Object>(a);
        result.removeAll(b);
        return result;
    }

    /**
     * Subtracts the intersection from the union; a = {1, 2, 3} and b = {3, 4} give {1, 2, 4}.
     */
    public static Set<Object> symdiff(Set<?> a, Set<?> b) {
        LinkedHashSet<Object> result = new LinkedHashSet<Object>(a);
        result.addAll(b);
        LinkedHashSet<Object> tmp = new LinkedHashSet<Object>(a);
        tmp.retainAll(b);
        result.removeAll(tmp);
        return result;
    }

    /**
     * Flattens each pair into one tuple of aDimen + bDimen items; a two-part element (1, 2) of a
     * with x from b gives (1, 2, x).
     */
    public static Set<Tuple> cross(Set<?> a, Set<?> b, int aDimen, int bDimen) {
        LinkedHashSet<Tuple> result = new LinkedHashSet<Tuple>(a.size() * b.size());
        Object[] items = new Object[aDimen + bDimen];
        for (Object i : a)
            for (Object j : b) {
                if (aDimen == 1)
                    items[0] = i;
                else
                    ((Tuple) i).insert(items, 0);
                if (bDimen == 1)
                    items[aDimen] = j;
                else
                    ((Tuple) j).insert(items, aDimen);
                result.add(new Tuple(items));
            }
        return result;
    }

    /**
     * A null argument prints the current problem's name to System.out instead of switching
     * problems.
     */
    public void problem(Problem p) {
        if (p != null)
            (problem = p).invalidate();
        else
            System.out.println("problem " + problem.name() + ";");
    }

    /**
     * Replaces System.in as well, because shell() copies from System.in rather than from this
     * reader.
     */
    public void setIn(InputStream in) {
        System.setIn(in);
        this.in = new BufferedReader(new InputStreamReader(in));
    }

    /**
     * Replaces System.out as well as this session's writer.
     */
    public void setOut(PrintStream out) {
        System.setOut(out);
        this.out = new PrintWriter(out);
    }

    /**
     * "-" means the session's standard input; other names open a reader once and return the same
     * reader until close.
     */
    public BufferedReader getReader(String filename)
            throws FileNotFoundException {
        if (filename.equals("-"))
            // Don't close standard input even if it's not used any more.
            return in;
        BufferedReader reader = readers.get(filename);
        if (reader == null) {
            reader = new BufferedReader(new FileReader(filename));
            readers.put(filename, reader);
        }
        return reader;
    }

    /**
     * Relative names resolve against the environment's working directory, but the cache keeps the
     * name as given.
     */
    public PrintWriter getWriter(String filename, boolean append)
            throws IOException {
        PrintWriter writer = writers.get(filename);
        if (writer == null) {
            String path = !new File(filename).isAbsolute()
                    // Resolve against the working directory instead of the
                    // user directory.
                    ? new File(env.getWorkingDir(), filename).toString()
                    : filename;
            writer = new PrintWriter(new FileWriter(path, append));
            writers.put(filename, writer);
        }
        return writer;
    }

    /**
     * Clears writeSolution so later solves go back to temporary files, then closes every cached
     * reader, ignoring close errors, and every cached writer; the standard streams stay open.
     */
    public void close() {
        writeSolution = false;
        out.flush();
        for (BufferedReader r : readers.values())
            try {
                r.close();
            } catch (IOException e) {
            }
        readers.clear();
        for (PrintWriter w : writers.values())
            w.close();
        writers.clear();
    }
}

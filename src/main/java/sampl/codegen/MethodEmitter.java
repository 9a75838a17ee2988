package sampl.codegen;

import static org.objectweb.asm.Opcodes.*;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;

import sampl.ast.ASTVisitor;
import sampl.ast.BasicStmt;
import sampl.ast.BinaryExpr;
import sampl.ast.CallExpr;
import sampl.ast.CheckDecl;
import sampl.ast.CheckStmt;
import sampl.ast.ColGroup;
import sampl.ast.CompoundStmt;
import sampl.ast.Condition;
import sampl.ast.ConditionalExpr;
import sampl.ast.ConstraintDecl;
import sampl.ast.Decl;
import sampl.ast.DoubleInequalityExpr;
import sampl.ast.EmptyStmt;
import sampl.ast.Expr;
import sampl.ast.ForStmt;
import sampl.ast.Function;
import sampl.ast.IfStmt;
import sampl.ast.IndexDef;
import sampl.ast.IndexedExpr;
import sampl.ast.Indexing;
import sampl.ast.IteratedExpr;
import sampl.ast.JumpStmt;
import sampl.ast.LetStmt;
import sampl.ast.LoopContext;
import sampl.ast.NetExpr;
import sampl.ast.Node;
import sampl.ast.NumericLiteral;
import sampl.ast.ObjectiveDecl;
import sampl.ast.Option;
import sampl.ast.OptionStmt;
import sampl.ast.OutputStmt;
import sampl.ast.ParameterDecl;
import sampl.ast.ParenExpr;
import sampl.ast.PiecewiseLinearExpr;
import sampl.ast.ProblemDecl;
import sampl.ast.RangeExpr;
import sampl.ast.ReadStmt;
import sampl.ast.Referable;
import sampl.ast.Reference;
import sampl.ast.RepeatStmt;
import sampl.ast.SetDecl;
import sampl.ast.SetLiteral;
import sampl.ast.StringLiteral;
import sampl.ast.SubscriptExpr;
import sampl.ast.Suffix;
import sampl.ast.SuffixExpr;
import sampl.ast.TableDecl;
import sampl.ast.TableIOStmt;
import sampl.ast.TreeDecl;
import sampl.ast.UnaryExpr;
import sampl.ast.VariableDecl;
import sampl.types.MapType;
import sampl.types.SetType;
import sampl.types.Type;
import sampl.types.Types;

/**
 * One instance writes one method body: the next free slot, the loop labels and the descriptor
 * cache all live on the instance and are never reset.
 */
final class MethodEmitter implements ASTVisitor {

  private MethodVisitor mv;
  /**
   * The next free local slot. The constructor sets it to numArgs + 1, so slots 0 through numArgs
   * stay reserved; for example numArgs 1 makes 2 the first free slot and leaves slot 1 for the
   * environment. Slots only ever move forward and are never reused.
   */
  private int nextVarIndex;

  /**
   * While true, visiting a Reference or SubscriptExpr records the owner class in lvalueClassName
   * instead of reading the value, and a SuffixExpr records the setter name in lvalueFieldName;
   * emitAssignment then consumes both.
   */
  private boolean lvalue;
  private String lvalueClassName;
  private String lvalueFieldName;

  /**
   * A minimal growable stack of ints that doubles its array when full, so the ninth push grows 8
   * slots to 16. pop only lowers size, and top reads the most recent push.
   */
  private static class IntStack {
    private int[] items = new int[8];
    private int size;

    public void push(int value) {
      if (size == items.length) {
        items = Arrays.copyOf(items, items.length * 2);
      }
      items[size++] = value;
    }

    public void pop() {
      size--;
    }

    public int top() {
      return items[size - 1];
    }
  }

  /**
   * Local slots holding ExprBuilder objects. The top entry is the builder that emitNumeric,
   * emitScaled and the negation code write to, and a nested runtime expression pushes its own slot
   * for its duration.
   */
  private IntStack exprBuilderVars = new IntStack();

  /**
   * Caches the JVM descriptor built for each function argument-type string; for example "DS" maps
   * to "(DLjava/util/Set;)D".
   */
  private Map<String, String> argsToDescriptor = new HashMap<String, String>();

  /**
   * When true, emitNumeric adds a leaf value to the top builder instead of leaving it on the
   * stack.
   */
  private boolean useExprBuilder;

  /**
   * The jump targets of one loop: continue goes to check and break goes to end.
   */
  private static class Loop {
    Label check;
    Label end;

    Loop(Label check, Label end) {
      this.check = check;
      this.end = end;
    }
  }

  /**
   * Entries are added when a for or repeat loop is emitted and are never removed, so a JumpStmt
   * can find the labels of any enclosing loop.
   */
  private Map<LoopContext, Loop> loops = new HashMap<>();

  /**
   * Leaves the value in the expression's natural form (double, int boolean or object), without
   * boxing or conversion.
   */
  void emit(Expr e) {
    e.accept(this);
  }

  void emitEnvironmentRef() {
    mv.visitVarInsn(ALOAD, 1);
  }

  /**
   * Pushes a double[] built from the items. A lone IndexedExpr is expanded at run time because its
   * length is known only after iterating; every other list has a fixed length and is filled
   * element by element.
   */
  private void emitArray(List<Expr> items) {
    if (items.size() == 1 && items.get(0) instanceof IndexedExpr) {
      // Generate the array elements using a loop.
      int list = getVarIndex();
      mv.visitTypeInsn(NEW, "java/util/ArrayList");
      mv.visitInsn(DUP);
      mv.visitMethodInsn(INVOKESPECIAL, "java/util/ArrayList", "<init>", "()V");
      mv.visitVarInsn(ASTORE, list);

      IndexedExpr indexed = (IndexedExpr)items.get(0);
      Indexing indexing = indexed.getIndexing();
      // Code emitted between start and end runs once for each member of the indexing set.
      IndexingCompiler emitter = new IndexingCompiler(this, indexing);
      emitter.start();
      mv.visitVarInsn(ALOAD, list);
      emitNumeric(indexed.getArg());
      mv.visitMethodInsn(INVOKESTATIC, "java/lang/Double", "valueOf",
                         "(D)Ljava/lang/Double;");
      mv.visitMethodInsn(INVOKEINTERFACE, "java/util/List", "add",
                         "(Ljava/lang/Object;)Z");
      // List.add returns a boolean, and it is dropped to keep the stack balanced across the loop.
      mv.visitInsn(POP);      
      emitter.end();

      mv.visitVarInsn(ALOAD, list);
      mv.visitMethodInsn(INVOKESTATIC, "sampl/lang/SAMPL", "listToArray",
                         "(Ljava/util/List;)[D");
    } else {    
      // Create and initialize a double[].
      mv.visitIntInsn(BIPUSH, items.size());
      mv.visitIntInsn(NEWARRAY, T_DOUBLE);
      
      for (int i = 0; i < items.size(); ++i) {
        // DUP keeps the array reference under the index and value that DASTORE consumes, so the
        // array is still on the stack after the last store.
        mv.visitInsn(DUP);
        mv.visitIntInsn(BIPUSH, i);
        emitNumeric(items.get(i));
        mv.visitInsn(DASTORE); 
      }
    }
  }

  /**
   * Pushes LHS then RHS in that order, because the runtime binary methods take their operands left
   * to right.
   */
  private void emitArgs(BinaryExpr expr) {
    emitOperand(expr.getLHS());
    emitOperand(expr.getRHS());
  }

  /** A sum with variables, which adds its terms to a builder, is built in its own as an Expr. */
  private void emitOperand(Expr e) {
    // An operand goes through emitNumeric when builder mode is already on, when it is a plain
    // number or symbol, or when it cannot feed a builder. Only an additive or scaling operand over
    // variables, such as a + b in (a + b) * (c + d), is built into a fresh builder and converted
    // with toExpr, so the runtime operation receives a single Expr.
    if (useExprBuilder || e.hasNumericOrSymbolicType() || !isAdditiveOrScaling(e)) {
      emitNumeric(e);
      return;
    }
    emitRuntimeExpr(e, 0);
    mv.visitMethodInsn(INVOKEVIRTUAL, "sampl/lang/ExprBuilder", "toExpr", "()Lsampl/lang/Expr;");
  }

  /**
   * Converts a conditional jump on the value at the top of the stack into an int 0 or 1. For
   * example, a DCMPG result of -1 followed by IFLT takes the jump and pushes 1.
   */
  private void emitCondition(int opcode) {
    Label trueLabel = new Label();
    mv.visitJumpInsn(opcode, trueLabel);
    mv.visitInsn(ICONST_0); // false
    Label endLabel = new Label();
    mv.visitJumpInsn(GOTO, endLabel);
    mv.visitLabel(trueLabel);
    mv.visitInsn(ICONST_1); // true
    mv.visitLabel(endLabel);    
  }
  
  private void emitRelationalExpr(BinaryExpr expr, int opcode) {
    emitArgs(expr);
    // DCMPG pushes -1, 0 or 1, and pushes 1 when either operand is NaN, so an LT with a NaN
    // operand fails the IFLT test and yields 0.
    mv.visitInsn(DCMPG);
    emitCondition(opcode);
  }

  private void emitEqualityExpr(BinaryExpr expr, int opcode) {
    Expr lhs = expr.getLHS();
    Expr rhs = expr.getRHS();
    // Two numbers are compared with DCMPG. When exactly one side is numeric, the sides are swapped
    // so that the non-numeric object becomes the receiver of equals and the number is boxed as its
    // argument.
    if (lhs.hasNumericType()) {
      if (rhs.hasNumericType()) {
        // Both objects are numeric.
        emit(lhs);
        emit(rhs);
        mv.visitInsn(DCMPG);
        emitCondition(opcode);
        return;
      }

      // Compare in reverse order.
      Expr temp = lhs;
      lhs = rhs;
      rhs = temp;
    }

    // The first object is non-numeric.
    emit(lhs);
    emit(rhs);
    if (rhs.hasNumericType()) {
      mv.visitMethodInsn(INVOKESTATIC, "java/lang/Double", "valueOf",
                         "(D)Ljava/lang/Double;");
    }
    mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Object", "equals",
                       "(Ljava/lang/Object;)Z");
    // equals leaves 1 for a match, so the opcode is inverted. For EQ the opcode becomes IFNE, so a
    // match jumps to true; for NE it becomes IFEQ, so a mismatch jumps to true.
    emitCondition(opcode == IFNE ? IFEQ : IFNE);
  }

  /**
   * Passing 0 asks for a new builder. Slot 0 is never handed out by getVarIndex, so it works as
   * "none". The expression may be null, which just loads the builder. The builder reference is
   * left on the stack, and the slot is returned so a caller can add more terms to the same builder
   * later.
   */
  int emitRuntimeExpr(Expr expr, int exprBuilderVar) {
    if (exprBuilderVar == 0) {
      mv.visitTypeInsn(NEW, "sampl/lang/ExprBuilder");
      mv.visitInsn(DUP);
      mv.visitMethodInsn(INVOKESPECIAL, "sampl/lang/ExprBuilder", "<init>",
                         "()V");
      exprBuilderVar = getVarIndex();
      mv.visitVarInsn(ASTORE, exprBuilderVar);
    }

    exprBuilderVars.push(exprBuilderVar);
    useExprBuilder = true;
    try {
      if (expr != null) {
        emitNumeric(expr);
      }
      mv.visitVarInsn(ALOAD, exprBuilderVar);
    } finally {
      // Builder mode is reset to false, not to its earlier value, and the slot is popped even when
      // emission throws, so the stack of builders stays paired with the pushes.
      useExprBuilder = false;
      exprBuilderVars.pop();
    }         
    return exprBuilderVar;
  }

  /**
   * Pushes, as a double, the probability that the current problem's probabilities parameter holds
   * for the scenario key stored in the given local slot.
   */
  private void emitScenarioProbability(int scenario) {
    emitEnvironmentRef();
    mv.visitMethodInsn(INVOKEVIRTUAL, "sampl/lang/SAMPL", "getCurrentProblem",
                       "()Lsampl/lang/Problem;");
    mv.visitMethodInsn(INVOKEVIRTUAL, "sampl/lang/Problem", "probabilities",
                       "()Lsampl/lang/Parameter;");
    mv.visitVarInsn(ALOAD, scenario);
    mv.visitMethodInsn(INVOKEVIRTUAL, "sampl/lang/Parameter", "get",
                       "(Ljava/lang/Object;)Ljava/lang/Object;");
    mv.visitTypeInsn(CHECKCAST, "java/lang/Double");
    mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Double", "doubleValue", "()D");
  }

  /**
   * Pushes the header text for a displayed indexed item: a one-dimensional indexing of x gives "x
   * [*] :=", and any other dimension gives "x :=".
   */
  private void emitDisplayPrefix(Indexing indexing, Expr arg) {
    StringBuilder sb = new StringBuilder();
    arg.format(sb);
    if (indexing.getDimension() == 1)
      sb.append(" [*]");
    sb.append(" :=");
    mv.visitLdcInsn(sb.toString());
  }

  /**
   * With no arguments, only a blank line is printed. Each argument starts by loading the writer
   * because every display call takes the PrintWriter first. Indexed expressions, indexed
   * references and indexed suffixes get a header and per-key output, and everything else falls
   * through to a single "name = value" display.
   */
  private void emitDisplayArgs(List<Expr> args, int writer) {
    if (args.isEmpty()) {
      mv.visitVarInsn(ALOAD, writer);
      mv.visitMethodInsn(INVOKEVIRTUAL, "java/io/PrintWriter", "println", "()V");
      return;
    }
    for (Expr arg : args) {
      mv.visitVarInsn(ALOAD, writer);
      if (arg.hasMapType())
        arg = unwrap(arg);
      if (arg instanceof IndexedExpr) {
        IndexedExpr indexed = (IndexedExpr)arg;
        arg = indexed.getArg();
        Indexing indexing = indexed.getIndexing();
        // The writer loaded above stays on the stack under the whole loop and is finally consumed
        // by the closing println(';'), while this copy is used up by the header println.
        mv.visitInsn(DUP);
        emitDisplayPrefix(indexing, arg);
        mv.visitMethodInsn(INVOKEVIRTUAL, "java/io/PrintWriter", "println",
                           "(Ljava/lang/String;)V");
        IndexingCompiler emitter = new IndexingCompiler(this, indexing);
        emitter.start();
        mv.visitVarInsn(ALOAD, writer);
        mv.visitVarInsn(ALOAD, emitter.getKeyVar());
        arg.accept(this);
        Type argType = arg.getType();
        // Each iteration passes the writer, the current key and the item value, with the value's
        // own descriptor selecting the matching display overload.
        mv.visitMethodInsn(INVOKESTATIC, "sampl/lang/SAMPL", "display",
                           "(Ljava/io/PrintWriter;Ljava/lang/Object;"
                           + argType.getDescriptor() + ")V");
        emitter.end();
        mv.visitIntInsn(BIPUSH, ';');
        mv.visitMethodInsn(INVOKEVIRTUAL, "java/io/PrintWriter", "println",
                           "(C)V");
        continue;
      } else if (arg instanceof Reference) {
        Referable decl = arg.getTarget();
        Indexing indexing = decl.getIndexing();
        if (indexing != null) {
          // An indexed set is displayed through a single SetMap call. Other indexed entities get
          // the header plus the entity, with a null suffix name meaning the value itself.
          if (decl instanceof SetDecl) {
            emitEntityReference(decl);
            mv.visitMethodInsn(INVOKESTATIC, "sampl/lang/SAMPL", "display",
                               "(Ljava/io/PrintWriter;Lsampl/lang/SetMap;)V");
          } else {
            emitDisplayPrefix(indexing, arg);
            emitEntityReference(decl);
            mv.visitInsn(ACONST_NULL);
            mv.visitMethodInsn(INVOKESTATIC, "sampl/lang/SAMPL", "display",
                               "(Ljava/io/PrintWriter;Ljava/lang/String;"
                               + "Lsampl/lang/Entity;Ljava/lang/String;)V");
          }
          continue;
        }
      } else if (arg instanceof SuffixExpr) {
        SuffixExpr suffixExpr = (SuffixExpr)arg;
        Referable decl = suffixExpr.getReference().getTarget();
        Indexing indexing = decl.getIndexing();
        // Only a suffix applied directly to an indexed Reference is displayed for all keys at
        // once, with the suffix name passed as a string.
        if (indexing != null && suffixExpr.getReference() instanceof Reference) {
          emitDisplayPrefix(indexing, arg);
          emitEntityReference(decl);
          mv.visitLdcInsn(suffixExpr.getSuffix().getName());
          mv.visitMethodInsn(INVOKESTATIC, "sampl/lang/SAMPL", "display",
                             "(Ljava/io/PrintWriter;Ljava/lang/String;"
                             + "Lsampl/lang/Entity;Ljava/lang/String;)V");
          continue;
        }
      }

      Type argType = arg.getType();
      boolean isSet = argType instanceof SetType;
      StringBuilder sb = new StringBuilder();
      if (isSet)
        sb.append("set ");
      arg.format(sb);
      // Sets are written as "set s := " and all other values as "x = "; for example, a parameter n
      // prints "n = " before its value.
      sb.append(isSet ? " := " : " = ");
      mv.visitLdcInsn(sb.toString());
      arg.accept(this);
      mv.visitMethodInsn(INVOKESTATIC, "sampl/lang/SAMPL", "display",
                         "(Ljava/io/PrintWriter;Ljava/lang/String;"
                         + argType.getDescriptor() + ")V");
    }
  }

  /**
   * isFirst is an int local flag, so spacing works even when an indexed loop produces an unknown
   * number of items at run time. A space goes before every item except the first, and the flag is
   * cleared once any item is printed.
   */
  private void emitPrintArg(Expr arg, int writer, int isFirst) {
    mv.visitVarInsn(ALOAD, writer);

    // Emit a space if isFirst is false.
    Label end = new Label();
    mv.visitVarInsn(ILOAD, isFirst);
    mv.visitJumpInsn(IFNE, end);
    // The writer is duplicated only on the path that prints the space, so exactly one copy is left
    // for the value print on both paths.
    mv.visitInsn(DUP);
    mv.visitIntInsn(BIPUSH, ' ');
    mv.visitMethodInsn(INVOKEVIRTUAL, "java/io/PrintWriter", "print", "(C)V");
    mv.visitLabel(end);
    mv.visitInsn(ICONST_0);
    mv.visitVarInsn(ISTORE, isFirst);

    arg.accept(this);
    // Numbers go through SAMPL.print with a double, logical values through
    // PrintWriter.print(boolean), and all other objects through SAMPL.print with a Writer.
    if (arg.hasNumericType()) {
      mv.visitMethodInsn(INVOKESTATIC, "sampl/lang/SAMPL", "print",
                         "(Ljava/io/PrintWriter;D)V");
    } else if (arg.hasLogicalType()) {
      mv.visitMethodInsn(INVOKEVIRTUAL, "java/io/PrintWriter", "print", "(Z)V");
    } else {
      mv.visitMethodInsn(INVOKESTATIC, "sampl/lang/SAMPL", "print",
                         "(Ljava/io/Writer;Ljava/lang/Object;)V");
    }
  }

  /**
   * Strips nested single-item parentheses, so ((x)) becomes x. A parenthesised tuple with several
   * items stops the unwrapping.
   */
  private Expr unwrap(Expr e) {
    while (e instanceof ParenExpr) {
      ParenExpr parenExpr = (ParenExpr)e;
      if (parenExpr.getNumItems() != 1)
        break;
      e = parenExpr.getItem(0);
    }
    return e;
  }

  /**
   * One isFirst slot is shared by all arguments, including the items produced by indexed loops, so
   * the whole statement prints as one space-separated line. The closing newline is printed even
   * when there are no arguments.
   */
  private void emitPrintArgs(List<Expr> args, int writer) {
    if (!args.isEmpty()) {
      // Add the arguments to the buffer separated by spaces.
      int isFirst = getVarIndex();
      mv.visitInsn(ICONST_1);
      mv.visitVarInsn(ISTORE, isFirst);
      for (Expr arg : args) {
        if (arg.hasMapType())
          arg = unwrap(arg);
        if (arg instanceof IndexedExpr) {
          IndexedExpr indexed = (IndexedExpr)arg;
          arg = indexed.getArg();
          IndexingCompiler emitter = new IndexingCompiler(this,
              indexed.getIndexing());
          emitter.start();
          emitPrintArg(arg, writer, isFirst);
          emitter.end();
        } else {
          emitPrintArg(arg, writer, isFirst);
        }
      }
    }

    // Print a newline.
    mv.visitVarInsn(ALOAD, writer);
    mv.visitMethodInsn(INVOKEVIRTUAL, "java/io/PrintWriter", "println", "()V");
  }

  /**
   * Expects the ArrayList on the stack. The value is boxed before add, and add's boolean result is
   * dropped.
   */
  private void emitPrintfArg(Expr arg) {
    emitBoxed(arg);
    mv.visitMethodInsn(INVOKEVIRTUAL, "java/util/ArrayList", "add",
                       "(Ljava/lang/Object;)Z");
    mv.visitInsn(POP);
  }

  private void emitPrintfArgs(List<Expr> args, int writer) {
    // Emit the writer and the format string, which is the first argument.
    mv.visitVarInsn(ALOAD, writer);
    // The first argument is the format string, so the list must not be empty.
    args.get(0).accept(this);

    // Create a list of objects for the formatting arguments so that we can
    // handle iterated expressions, which expand into multiple arguments.
    // The initial capacity doesn't account for iterated expressions.
    mv.visitTypeInsn(NEW, "java/util/ArrayList");
    mv.visitInsn(DUP);
    // BIPUSH encodes a signed byte, so this capacity constant, like the array sizes and indexes
    // elsewhere, holds only for values up to 127.
    mv.visitIntInsn(BIPUSH, args.size() - 1);
    mv.visitMethodInsn(INVOKESPECIAL, "java/util/ArrayList", "<init>", "(I)V");

    for (int i = 1; i < args.size(); ++i) {
      Expr arg = args.get(i);
      // Each argument works on a copy of the list, so the original stays on the stack under the
      // writer and the format string for toArray.
      mv.visitInsn(DUP);
      if (!(arg instanceof IndexedExpr)) {
        emitPrintfArg(arg);
      } else {
        int list = getVarIndex();
        // An indexed argument needs the list once per iteration, so the copy is parked in a fresh
        // local and reloaded inside the loop.
        mv.visitVarInsn(ASTORE, list);
        IndexedExpr indexed = (IndexedExpr)arg;
        arg = indexed.getArg();
        IndexingCompiler emitter = new IndexingCompiler(this,
            indexed.getIndexing());
        emitter.start();
        mv.visitVarInsn(ALOAD, list);
        emitPrintfArg(arg);
        emitter.end();
      }
    }

    // Convert the list to an array and pass it to SAMPL.printf.
    mv.visitMethodInsn(INVOKEVIRTUAL, "java/util/ArrayList", "toArray",
                       "()[Ljava/lang/Object;");
    mv.visitMethodInsn(INVOKESTATIC, "sampl/lang/SAMPL", "printf", 
                       "(Ljava/io/PrintWriter;Ljava/lang/String;"
                       + "[Ljava/lang/Object;)V");
  }

  /**
   * A map of constraints uses ConstraintMap, and any other map uses ObjectiveMap. A non-map value
   * takes its class from its object descriptor, stripping the leading L and trailing semicolon.
   */
  private void emitExpandArg(Expr arg, int writer) {
    // Call the expand method.
    arg.accept(this);
    Type type = arg.getType();
    String className;
    if (type instanceof MapType) {
      type = ((MapType)type).getValueType();
      className = (type == Types.CONSTRAINT)
                ? "sampl/lang/ConstraintMap" 
                : "sampl/lang/ObjectiveMap";
    } else {
      className = type.getDescriptor();
      className = className.substring(1, className.length() - 1);
    }
    mv.visitVarInsn(ALOAD, writer);
    mv.visitMethodInsn(INVOKEVIRTUAL, className, "expand",
                       "(Ljava/io/Writer;)V");
  }

  private void emitExpandArgs(List<Expr> args, int writer) {
    // With no arguments, the environment's own expand writes everything it holds.
    if (args.isEmpty()) {
      emitEnvironmentRef();
      mv.visitVarInsn(ALOAD, writer);
      mv.visitMethodInsn(INVOKEVIRTUAL, "sampl/lang/SAMPL", "expand",
                         "(Ljava/io/Writer;)V");
      return;
    }
    
    for (Expr arg : args) {
      if (arg instanceof IndexedExpr) {
        IndexedExpr indexed = (IndexedExpr)arg;
        arg = indexed.getArg();
        IndexingCompiler emitter = new IndexingCompiler(this,
            indexed.getIndexing());
        emitter.start();
        emitExpandArg(arg, writer);
        emitter.end();
      } else {
        emitExpandArg(arg, writer);
      }
    }
  }

  /**
   * Each argument must resolve to a declaration; its entity writes its own cross-reference to the
   * writer.
   */
  private void emitXrefArgs(List<Expr> args, int writer) {
    for (Expr arg : args) {
      emitEntityReference((Decl)arg.getTarget());
      mv.visitVarInsn(ALOAD, writer);
      mv.visitMethodInsn(INVOKEVIRTUAL, "sampl/lang/Entity", "xref",
                         "(Ljava/io/PrintWriter;)V");
    }
  }

  /**
   * Builds a sampl/Tuple from an Object[] of boxed items. The array is duplicated for each
   * AASTORE, and the Tuple constructor consumes the array last.
   */
  private void emitTuple(List<Expr> items) {
    // Create and initialize an object[].
    int numItems = items.size();
    mv.visitTypeInsn(NEW, "sampl/Tuple");
    mv.visitInsn(DUP);
    mv.visitIntInsn(BIPUSH, numItems);
    mv.visitTypeInsn(ANEWARRAY, "java/lang/Object");
    
    for (int i = 0; i < numItems; ++i) {
      mv.visitInsn(DUP);
      mv.visitIntInsn(BIPUSH, i);
      emitBoxed(items.get(i));
      mv.visitInsn(AASTORE); 
    }
    mv.visitMethodInsn(INVOKESPECIAL, "sampl/Tuple", "<init>",
                       "([Ljava/lang/Object;)V");
  }

  /**
   * The array keeps its full length and the excluded slot is never stored, so it keeps the null
   * that new arrays start with. For example, subscripts i, s, j with excludeIndex 1 give [i, null,
   * j].
   */
  private void emitTupleWithoutItem(List<Expr> items, int excludeIndex) {
    // Create and initialize an object[].
    int numItems = items.size();
    mv.visitTypeInsn(NEW, "sampl/Tuple");
    mv.visitInsn(DUP);
    mv.visitIntInsn(BIPUSH, numItems);
    mv.visitTypeInsn(ANEWARRAY, "java/lang/Object");
    
    for (int i = 0; i < numItems; ++i) {
      if (i == excludeIndex)
        continue;
      mv.visitInsn(DUP);
      mv.visitIntInsn(BIPUSH, i);
      emitBoxed(items.get(i));
      mv.visitInsn(AASTORE); 
    }
    mv.visitMethodInsn(INVOKESPECIAL, "sampl/Tuple", "<init>",
                       "([Ljava/lang/Object;)V");
  }
  void emitLValue(Expr expr) {
    // We set and then unset the lvalue flag rather than saving and restoring
    // it to ensure that it is restored to false if we get an exception.
    try {
      // Clearing the field name means only a suffix visited during this call can route
      // emitAssignment to a setter; after the visit, the receiver and key are on the stack.
      lvalue = true;
      lvalueFieldName = null;
      expr.accept(this);
    } finally {
      lvalue = false;
    }
  }

  /**
   * The value must be on the stack above what emitLValue pushed. A recorded suffix calls its
   * setter with the value alone; otherwise the key and value go to insert or to put, and put's
   * boolean result is dropped.
   */
  void emitAssignment(Type type, boolean insert) {
    String desc = type.getDescriptor();
    if (lvalueFieldName != null) {
      mv.visitMethodInsn(INVOKEVIRTUAL, lvalueClassName, lvalueFieldName,
                         '(' + desc + ")V");
    } else if (insert) {
      mv.visitMethodInsn(INVOKEVIRTUAL, lvalueClassName, "insert",
                         "(Ljava/lang/Object;" + desc + ")V");
    } else {
      mv.visitMethodInsn(INVOKEVIRTUAL, lvalueClassName, "put",
                         "(Ljava/lang/Object;" + desc + ")Z");
      mv.visitInsn(POP);
    }
  }

  /**
   * Gives the descriptor an operand of a runtime binary method is passed as. A variable is passed
   * as Types.EXPR's descriptor, and a symbol is passed as a double because emitNumber unboxes it.
   */
  private String getNumericDescriptor(Expr expr) {
    Type type = expr.getType();
    if (type == Types.VARIABLE)
      return Types.EXPR.getDescriptor();
    if (type == Types.SYMBOLIC)
      return "D";
    return type.getDescriptor();
  }

  /**
   * For example, a numeric LHS and a variable RHS give "(D", then the EXPR descriptor, then ")"
   * and the result type's descriptor.
   */
  private String getDescriptor(BinaryExpr expr) {
    return "(" + getNumericDescriptor(expr.getLHS()) +
           getNumericDescriptor(expr.getRHS()) + ')' +
           expr.getType().getDescriptor();
  }

  /**
   * Returns the internal class name it cast to, so callers can use it as the owner of later calls
   * on the entity.
   */
  String emitEntityReference(Referable decl) {
    String name = "sampl/lang/" + decl.getClassName();
    emitGetEntity(decl.getName());
    mv.visitTypeInsn(CHECKCAST, name);
    return name;
  }

  /** Pushes the entity the environment holds under the name, as a sampl/lang/Entity. */
  void emitGetEntity(String entityName) {
    emitEnvironmentRef();
    mv.visitLdcInsn(entityName);
    mv.visitMethodInsn(INVOKEVIRTUAL, "sampl/lang/SAMPL", "getEntity",
                       "(Ljava/lang/String;)Lsampl/lang/Entity;");
  }

  /**
   * Expects the entity and key on the stack. An entity declared numeric returns a boxed Double,
   * which is unboxed. A non-numeric entity read in a numeric context uses getValue, which returns
   * a double directly. Any other entity is read with get and cast to the class in its declared
   * descriptor.
   */
  void doEmitItem(Type declType, Type exprType, String name) {
    if (declType == Types.NUMERIC) {
      mv.visitMethodInsn(INVOKEVIRTUAL, name, "get",
                         "(Ljava/lang/Object;)Ljava/lang/Object;");
      mv.visitTypeInsn(CHECKCAST, "java/lang/Double");
      mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Double", "doubleValue",
                         "()D");     
    } else if (exprType == Types.NUMERIC) {
      mv.visitMethodInsn(INVOKEVIRTUAL, name, "getValue",
                         "(Ljava/lang/Object;)D");
    } else {
      mv.visitMethodInsn(INVOKEVIRTUAL, name, "get",
                         "(Ljava/lang/Object;)Ljava/lang/Object;");
      String desc = declType.getDescriptor();
      mv.visitTypeInsn(CHECKCAST, desc.substring(1, desc.length() - 1));
    }
  }

  public MethodEmitter(MethodVisitor mv, int numArgs) {
    this.mv = mv;
    this.nextVarIndex = numArgs + 1;
  }

  /**
   * For example, a declaration named cost maps to "entities.cost".
   */
  public static String getClassName(Decl d) {
    return "entities." + d.getName();
  }

  int getVarIndex() {
    return nextVarIndex++;
  }

  /**
   * Doubles occupy two JVM local slots, so two are reserved. With nextVarIndex at 5, this returns
   * 5 and the next free slot becomes 7.
   */
  int getDoubleVarIndex() {
    int index = nextVarIndex;
    nextVarIndex += 2;
    return index;
  }

  /**
   * Numbers become Double and logical ints become Boolean. Every other value is already an object
   * and is left as it is.
   */
  void emitBoxed(Expr expr) {
    expr.accept(this);
    if (expr.hasNumericType()) {
      mv.visitMethodInsn(INVOKESTATIC, "java/lang/Double", "valueOf",
                         "(D)Ljava/lang/Double;");
    } else if (expr.hasLogicalType()) {
      mv.visitMethodInsn(INVOKESTATIC, "java/lang/Boolean", "valueOf",
                         "(Z)Ljava/lang/Boolean;");
    }
  }

  void emitNumber(Expr expr) {
    expr.accept(this);
    // Symbolic values arrive as Object and are cast to Double and unboxed, which throws a
    // ClassCastException at run time when the object is not a Double.
    if (expr.getType() == Types.SYMBOLIC) {
      mv.visitTypeInsn(CHECKCAST, "java/lang/Double");
      mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Double", "doubleValue",
                         "()D");
    }
  }

  /**
   * Tells whether an expression's terms can be added straight into the current builder. For
   * example, 2*x, x/3, a-b, -x, (a+b) and a sum over an indexing are accepted, while x*y, 2/x, a
   * tuple and any other binary operator are not. A BinaryExpr whose kind the switch does not list
   * falls through to the final test, which is false for it.
   */
  private boolean isAdditiveOrScaling(Expr e) {
    if (e instanceof BinaryExpr) {
      BinaryExpr bin = (BinaryExpr)e;
      switch (bin.getKind()) {
      case ADD:
      case SUB:
        return true;
      case MUL:
        // Multiplication is additive only if one operand is numeric.
        return bin.getLHS().hasNumericOrSymbolicType() ||
               bin.getRHS().hasNumericOrSymbolicType();
      case DIV:
        // The left operand can be non-numeric, so long as the right is numeric.
        return bin.getRHS().hasNumericOrSymbolicType();
      }
    } else if (e instanceof IteratedExpr) {
      return ((IteratedExpr)e).getKind() == IteratedExpr.Kind.SUM;
    } else if (e instanceof ParenExpr) {
      List<Expr> items = ((ParenExpr)e).getItems();
      return items.size() == 1 && isAdditiveOrScaling(items.get(0));
    } else if (e instanceof UnaryExpr) {
      UnaryExpr.Kind kind = ((UnaryExpr)e).getKind();
      return kind == UnaryExpr.Kind.MINUS || kind == UnaryExpr.Kind.PLUS;
    }
    return (e instanceof ConditionalExpr) || (e instanceof NetExpr);
  }

  private void emitScaled(Expr multiplier, Expr expr, String functionName) {
    // mul or div receives the multiplier and returns a double, which stays on the stack over the
    // first builder copy while expr is emitted. setMultiplier then hands that double back to the
    // builder once expr's terms are added.
    mv.visitVarInsn(ALOAD, exprBuilderVars.top());
    mv.visitInsn(DUP);
    // The multiplier is a value, so builder mode is off while it is emitted.
    useExprBuilder = false;
    emitNumber(multiplier);
    useExprBuilder = true;
    mv.visitMethodInsn(INVOKEVIRTUAL, "sampl/lang/ExprBuilder", functionName,
                       "(D)D");
    emitNumeric(expr);
    mv.visitMethodInsn(INVOKEVIRTUAL, "sampl/lang/ExprBuilder", "setMultiplier",
                       "(D)V");
  }

  /**
   * In builder mode, a leaf (a number, a symbol or a non-additive expression) is emitted with
   * builder mode off and then passed to add(D) or add(Expr) on the top builder. An additive
   * expression keeps builder mode on, so its parts recurse into the same builder. For example, a +
   * 3*x adds a as an Expr, then scales by 3 around adding x. Outside builder mode this is just
   * emitNumber.
   */
  void emitNumeric(Expr expr) {
    boolean savedUseEB = useExprBuilder;
    boolean useEB = useExprBuilder && (expr.hasNumericOrSymbolicType() ||
                                       !isAdditiveOrScaling(expr));
    if (useEB) {
      useExprBuilder = false;
      mv.visitVarInsn(ALOAD, exprBuilderVars.top());
    }
    emitNumber(expr);
    if (useEB) {
      String desc = expr.hasNumericOrSymbolicType()
                  ?  "D"
                  : "Lsampl/lang/Expr;";
      mv.visitMethodInsn(INVOKEVIRTUAL, "sampl/lang/ExprBuilder", "add",
                         '(' + desc + ")V");
    }
    // Restoring the saved flag matters because visits such as ADD and SUB switch builder mode on
    // for their operands.
    useExprBuilder = savedUseEB;
  }

  /**
   * A missing expression yields a null reference. A non-string value is converted by
   * SAMPL.convertToString, using the overload chosen by its descriptor.
   */
  void emitString(Expr expr) {
    if (expr == null) {
      mv.visitInsn(ACONST_NULL);
      return;
    }

    expr.accept(this);
    Type type = expr.getType();
    if (type == Types.STRING) 
      return;

    mv.visitMethodInsn(INVOKESTATIC, "sampl/lang/SAMPL", "convertToString",
                       "(" + type.getDescriptor() + ")Ljava/lang/String;");
  }

  void emitLogical(Expr expr) {
    expr.accept(this);
    Type type = expr.getType();
    if (type == Types.NUMERIC) {
      // DCMPL against zero leaves a nonzero int for any nonzero number: 2.5 gives 1, 0 gives 0,
      // and NaN gives -1, so NaN counts as true.
      mv.visitInsn(DCONST_0);
      mv.visitInsn(DCMPL);
    } else if (type == Types.SYMBOLIC) {
      mv.visitMethodInsn(INVOKESTATIC, "sampl/lang/SAMPL", "convertToBoolean",
                         "(Ljava/lang/Object;)Z");
    }
  }

  String format(Expr expr) {
    StringBuilder sb = new StringBuilder();
    expr.format(sb);
    return sb.toString();
  }

  /**
   * This is the final call for the method. visitMaxs is given zeros and visitEnd closes the method
   * on the visitor.
   */
  void endMethod() {
    mv.visitMaxs(0, 0);
    mv.visitEnd();
  }

  /**
   * The owner class comes from the receiver type's object descriptor. An internal suffix gets
   * "Internal" appended, so an internal suffix named lb becomes lbInternal. As an lvalue, only the
   * names are recorded for emitAssignment; otherwise a no-argument getter returning the suffix
   * type is called.
   */
  void emitGetSuffix(Suffix suffix, Type type, boolean isLValue) {
    String descriptor = type.getDescriptor();
    String className = descriptor.substring(1, descriptor.length() - 1);
    if (isLValue) {
      lvalueClassName = className;
      lvalueFieldName = suffix.getName();
      if (suffix.isInternal())
        lvalueFieldName += "Internal";
    } else {
      String name = suffix.getName();
      if (suffix.isInternal())
        name += "Internal";
      mv.visitMethodInsn(INVOKEVIRTUAL, className, name,
                         "()" + suffix.getType().getDescriptor());
    }
  }

  /**
   * Only numeric values are converted: to a boxed Double for a symbolic target, and to
   * sampl/lang/Number for an expression target. Any other source type, or a matching target, is
   * left unchanged.
   */
  private void convert(Type from, Type to) {
    if (from == Types.NUMERIC && !to.equals(from)) {
      if (to == Types.SYMBOLIC) {
        mv.visitMethodInsn(INVOKESTATIC, "java/lang/Double", "valueOf",
                           "(D)Ljava/lang/Double;");
      } else {
        assert(to == Types.EXPR);
        mv.visitMethodInsn(INVOKESTATIC, "sampl/lang/Number", "valueOf",
                           "(D)Lsampl/lang/Number;");
      }
    }
  }

  /**
   * Exposes the visitor so helpers such as IndexingCompiler can write into the same method.
   */
  MethodVisitor getMethodVisitor() {
    return mv;
  }

  /**
   * Declarations produce no code in a method body; code reaches their entities by name through
   * emitEntityReference.
   */
  @Override
  public void visit(SetDecl node) {
  }

  @Override
  public void visit(ParameterDecl node) {
  }

  @Override
  public void visit(VariableDecl node) {
  }

  @Override
  public void visit(ObjectiveDecl node) {
  }

  @Override
  public void visit(ConstraintDecl node) {
  }

  @Override
  public void visit(ProblemDecl node) {
  }

  @Override
  public void visit(CheckDecl node) {
  }

  @Override
  public void visit(TableDecl node) {
  }

  @Override
  public void visit(TreeDecl node) {
  }

  @Override
  public void visit(ColGroup cg) {
  }

  @Override
  public void visit(NumericLiteral num) {
    double value = num.getValue();
    // 0 and 1 have dedicated opcodes; every other value is loaded from the constant pool.
    if (value == 0) {
      mv.visitInsn(DCONST_0);
    } else if (value == 1) {
      mv.visitInsn(DCONST_1);
    } else {
      mv.visitLdcInsn(num.getValue());
    }
  }

  @Override
  public void visit(StringLiteral str) {
    mv.visitLdcInsn(str.getValue());
  }

  @Override
  public void visit(SetLiteral set) {
    mv.visitTypeInsn(NEW, "java/util/LinkedHashSet");
    mv.visitInsn(DUP);
    // Sizes the set at 1.3 times the member count, so 10 members give an initial capacity of 13.
    // LinkedHashSet keeps members in literal order, and repeated members are added only once.
    mv.visitIntInsn(BIPUSH, (int)(1.3 * set.getNumMembers()));
    mv.visitMethodInsn(INVOKESPECIAL, "java/util/LinkedHashSet", "<init>",
                       "(I)V");
    for (Expr member : set.getMembers()) {
      mv.visitInsn(DUP);
      emitBoxed(member);
      mv.visitMethodInsn(INVOKEVIRTUAL, "java/util/LinkedHashSet", "add",
                         "(Ljava/lang/Object;)Z");
      mv.visitInsn(POP);
    }
  }

  @Override
  public void visit(Reference ref) {
    Referable target = ref.getTarget();
    // An index name reads the local slot its loop stores into. A scenario-typed index instead
    // loads the shared Scenario instance.
    if (target instanceof IndexDef) {
      assert(!lvalue);
      // This is an index-def; just load the index var (or scenario singleton)
      if(ref.getType() == Types.SCENARIO) {
        mv.visitFieldInsn(GETSTATIC, "sampl/lang/SAMPL$Scenario", "INSTANCE",
                          "Lsampl/lang/SAMPL$Scenario;");
      } else { 
        mv.visitVarInsn(ALOAD, ((IndexDef)target).getVarIndex());
      }
      return;
    }
    Decl decl = (Decl)target;
    // The declaration named Infinity is not an entity and is emitted as the constant positive
    // infinity.
    if (decl.getName().equals("Infinity")) {
      mv.visitLdcInsn(Double.POSITIVE_INFINITY);
      return;
    }
    String name = emitEntityReference(decl);
    // An indexed entity is left as the whole object, so a display, set or map operation can use it
    // directly.
    if (decl.getIndexing() != null)
      return;
    // A scalar entity is read with a null key; as an lvalue, only its class is recorded, and the
    // entity and null stay on the stack for the store.
    mv.visitInsn(ACONST_NULL);
    if (lvalue) {
      lvalueClassName = name;
    } else {
      doEmitItem(decl.getType(), ref.getType(), name);
    }
  }

  @Override
  public void visit(IndexDef def) {
  }  

  @Override
  public void visit(SubscriptExpr expr) {
    Decl decl = expr.getTarget();
    List<Expr> subs = expr.getSubscripts();
    Indexing indexing = decl.getIndexing();
     
    // A stochastic path applies only to a parameter indexed over scenarios whose use here is not
    // numeric and whose scenario subscript is the generic scenario reference. In that case a
    // DiscreteRV is returned instead of a value.
    if(indexing.hasScenarioIndex() && !expr.hasNumericType()
                                   && (decl instanceof ParameterDecl)) {
      // Load stochastic parameter, handling expression and parameter variables
      // differently.
      int subIndex = indexing.getScenarioSubIndex();
      Reference scenarioSub = (Reference)subs.get(subIndex);
      if(scenarioSub.getType() == Types.SCENARIO) {
        emitEntityReference(decl);

        // For example, p[i, s] with the scenario at position 1 passes the Tuple [i, null] together
        // with the int 1.
        if (subs.size() != 1) {
          // passing indexes (without scenario index) as a Tuple to the more
          // general getStochastic method
          emitTupleWithoutItem(subs, subIndex);
          mv.visitLdcInsn(subIndex);
          mv.visitMethodInsn(INVOKEVIRTUAL, "sampl/lang/Parameter",
                             "getStochastic",
                             "(Lsampl/Tuple;I)Lsampl/lang/DiscreteRV;");
        } else {
          // where there are no non-scenario sub-scripts, we can use the more
          // efficient method
          mv.visitMethodInsn(INVOKEVIRTUAL, "sampl/lang/Parameter",
                             "getStochastic",
                             "()Lsampl/lang/DiscreteRV;");
        }
        return;
      }
    }  
    String name = emitEntityReference(decl);
    // The flag is saved and cleared because the subscripts themselves are read as values; only the
    // entity and key remain for the store.
    boolean isLValue = lvalue;
    lvalue = false;
    if (expr.getNumSubscripts() == 1) {
      emitBoxed(subs.get(0));
    } else {
      emitTuple(subs);
    }
    if (isLValue) {
      lvalueClassName = name;
    } else {
      doEmitItem(((MapType)decl.getType()).getValueType(), expr.getType(),
                 name);
    }
  }

  @Override
  public void visit(SuffixExpr expr) {
    // The reference is always read as a value, because a setter needs the object it belongs to;
    // the lvalue flag is passed on to emitGetSuffix instead.
    Expr ref = expr.getReference();
    boolean isLValue = lvalue;
    lvalue = false;
    ref.accept(this);
    emitGetSuffix(expr.getSuffix(), ref.getType(), isLValue);
  }

  @Override
  public void visit(CallExpr expr) {
    Function func = expr.getFunction();
    String name = func.getName();
    List<Expr> args = expr.getArgs();
    String argTypes = func.getArgTypes();
    Function.Kind kind = func.getKind();
    // A VARARG call folds its arguments left to right through java/lang/Math's two-double method
    // of the same name, so a, b, c give f(f(a, b), c). A single argument is left as it is.
    if (kind == Function.Kind.VARARG) {
      boolean first = true;
      for (Expr arg : args) {
        emitNumeric(arg);
        if (!first) {
          mv.visitMethodInsn(INVOKESTATIC, "java/lang/Math", name, 
                             "(DD)D");
        } else {
          first = false;
        }
      }
    } else {
      int opcode = INVOKESTATIC;
      String className;
      if (kind == Function.Kind.MATH) {
        className = "java/lang/Math";
        // Math.rint rounds halves to the even neighbour, so 2.5 becomes 2.0 and 3.5 becomes 4.0.
        if (name.equals("round")) name = "rint";
      } else {
        className = "sampl/lang/SAMPL";
        if (kind == Function.Kind.NONSTATIC) {
          opcode = INVOKEVIRTUAL;
          // A NONSTATIC function is an instance method of the environment, so the environment goes
          // below the arguments.
          emitEnvironmentRef();
        }
      }
      for (int i = 0; i < args.size(); ++i) {
        Expr arg = args.get(i);
        // Arguments typed 'D' go through emitNumeric; all others are emitted as they are.
        if (argTypes.charAt(i) == 'D') {
          emitNumeric(arg);
        } else {
          emit(arg);
        }
      }
      String desc = argsToDescriptor.get(argTypes);
      if (desc == null) {
        desc = "(";
        for (int i = 0; i < argTypes.length(); ++i) {
          // Each 'S' maps to a Set parameter and every other character to a double; the result is
          // always a double.
          desc += (argTypes.charAt(i) == 'S') ? "Ljava/util/Set;" : "D";
        }
        desc += ")D";
        argsToDescriptor.put(argTypes, desc);
      }
      mv.visitMethodInsn(opcode, className, name, desc);
    }
  }

  @Override
  public void visit(ParenExpr expr) {
    // A single item is only grouping; several items form a tuple.
    if (expr.getNumItems() == 1) {
      expr.getItem(0).accept(this);
    } else {
      emitTuple(expr.getItems());
    }
  }

  @Override
  public void visit(UnaryExpr expr) {
    Expr arg = expr.getArg();
    switch(expr.getKind()) {
    default:
      assert(false) : "Invalid unary operator.";
    case PLUS:
      arg.accept(this);
      break;
      
    case MINUS:
      if (expr.hasNumericType()) {
        emitNumeric(arg);
        mv.visitInsn(DNEG);
      } else {
        // The operand's terms are emitted between two neg calls on the top builder, with the
        // builder loaded and duplicated first so that both calls have a receiver.
        mv.visitVarInsn(ALOAD, exprBuilderVars.top());
        mv.visitInsn(DUP);
        mv.visitMethodInsn(INVOKEVIRTUAL, "sampl/lang/ExprBuilder", "neg",
                           "()V");
        emitNumeric(arg);
        mv.visitMethodInsn(INVOKEVIRTUAL, "sampl/lang/ExprBuilder", "neg",
                           "()V");
      }
      break;

    case NOT:
      // IFEQ turns a zero logical value into 1 and any nonzero value into 0.
      emitLogical(arg);
      emitCondition(IFEQ);
      break;
    }
  }

  @Override
  public void visit(BinaryExpr expr) {
    switch (expr.getKind()) {
    case ADD:
      if (expr.hasNumericType()) {
        emitNumber(expr.getLHS());
        emitNumber(expr.getRHS());
        mv.visitInsn(DADD);
      } else {
        // Both operands are added into the top builder. Builder mode stays on after this visit
        // until the enclosing emitNumeric restores its saved value.
        useExprBuilder = true;
        emitNumeric(expr.getLHS());
        emitNumeric(expr.getRHS());
      }
      break;
      
    case SUB:
      if (expr.hasNumericType()) {
        emitNumber(expr.getLHS());
        emitNumber(expr.getRHS());
        mv.visitInsn(DSUB);
      } else {
        useExprBuilder = true;
        emitNumeric(expr.getLHS());
        // The left operand's terms are added as they are. The right operand's terms are emitted
        // between two neg calls, so for a - b only b sits inside the negation.
        mv.visitVarInsn(ALOAD, exprBuilderVars.top());
        mv.visitInsn(DUP);
        mv.visitMethodInsn(INVOKEVIRTUAL, "sampl/lang/ExprBuilder", "neg",
                           "()V");
        useExprBuilder = true;
        emitNumeric(expr.getRHS());
        mv.visitMethodInsn(INVOKEVIRTUAL, "sampl/lang/ExprBuilder", "neg",
                           "()V");
      }
      break;

    case MUL:
      {
        Expr lhs = expr.getLHS();
        Expr rhs = expr.getRHS();
        if (expr.hasNumericType()) {
          emitNumber(lhs);
          emitNumber(rhs);
          mv.visitInsn(DMUL);
        } else if (lhs.hasNumericOrSymbolicType()) {
          emitScaled(lhs, rhs, "mul");
        } else if (rhs.hasNumericOrSymbolicType()) {
          emitScaled(rhs, lhs, "mul");
        } else {
          emitArgs(expr);
          mv.visitMethodInsn(INVOKESTATIC, "sampl/lang/BinaryExpr", "mul",
                             getDescriptor(expr));
        }
        break;
      }

    case DIV:
      {
        Expr lhs = expr.getLHS();
        Expr rhs = expr.getRHS();
        if (expr.hasNumericType()) {
          emitNumber(lhs);
          emitNumber(rhs);
          mv.visitInsn(DDIV);
        } else if (rhs.hasNumericOrSymbolicType()) {
          emitScaled(rhs, lhs, "div");
        } else {
          emitArgs(expr);
          mv.visitMethodInsn(INVOKESTATIC, "sampl/lang/BinaryExpr", "div",
                             getDescriptor(expr));
        }
        break;
      }

    default:
      assert(false) : "Invalid binary operator.";
    case EXP:         
      emitArgs(expr);
      if (expr.hasNumericType()) {
        mv.visitMethodInsn(INVOKESTATIC, "java/lang/Math", "pow", "(DD)D");
      } else {
        mv.visitMethodInsn(INVOKESTATIC, "sampl/lang/BinaryExpr", "pow",
                           getDescriptor(expr));
      }
      break;

    case IDIV:
      emitArgs(expr);
      mv.visitMethodInsn(INVOKESTATIC, "sampl/Util", "intdiv", "(DD)D");
      break;

    case MOD:
      emitArgs(expr);
      // DREM follows Java's % and takes the dividend's sign, so -7 mod 3 gives -1.
      mv.visitInsn(DREM);
      break;

    case LESS:         
      emitArgs(expr);
      // a less b is max(a - b, 0), so 7 less 5 gives 2 and 5 less 7 gives 0.
      if (expr.hasNumericType()) {
        mv.visitInsn(DSUB);
        mv.visitInsn(DCONST_0);
        mv.visitMethodInsn(INVOKESTATIC, "java/lang/Math", "max", "(DD)D");
      } else {
        // Less of a non-numeric binary expression.
        mv.visitMethodInsn(INVOKESTATIC, "sampl/lang/BinaryExpr", "less",
                           getDescriptor(expr));
      }                         
      break;

    case UNION:
      emitArgs(expr);
      mv.visitMethodInsn(INVOKESTATIC, "sampl/lang/SAMPL", "union",
                         "(Ljava/util/Set;Ljava/util/Set;)Ljava/util/Set;");
      break;

    case DIFF:
      emitArgs(expr);
      mv.visitMethodInsn(INVOKESTATIC, "sampl/lang/SAMPL", "diff",
                         "(Ljava/util/Set;Ljava/util/Set;)Ljava/util/Set;");
      break;

    case SYMDIFF:
      emitArgs(expr);
      mv.visitMethodInsn(INVOKESTATIC, "sampl/lang/SAMPL", "symdiff",
                         "(Ljava/util/Set;Ljava/util/Set;)Ljava/util/Set;");
      break;

    case CROSS:
      emitArgs(expr);
      // The set dimensions are passed along, so a set of pairs crossed with a plain set passes 2
      // and 1.
      mv.visitLdcInsn(expr.getLHS().getDimension());
      mv.visitLdcInsn(expr.getRHS().getDimension());
      mv.visitMethodInsn(INVOKESTATIC, "sampl/lang/SAMPL", "cross",
                         "(Ljava/util/Set;Ljava/util/Set;II)Ljava/util/Set;");
      break;

    case CONCAT:
      emitString(expr.getLHS());
      emitString(expr.getRHS());
      mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/String", "concat",
                         "(Ljava/lang/String;)Ljava/lang/String;");
      break;

    case IN:
      // The set is pushed before the boxed element because contains is called on the set with the
      // element as its argument.
      expr.getRHS().accept(this);
      emitBoxed(expr.getLHS());
      mv.visitMethodInsn(INVOKEINTERFACE, "java/util/Set", "contains",
                         "(Ljava/lang/Object;)Z");
      emitCondition(IFNE);
      break;

    case NOTIN:
      expr.getRHS().accept(this);
      emitBoxed(expr.getLHS());
      mv.visitMethodInsn(INVOKEINTERFACE, "java/util/Set", "contains",
                         "(Ljava/lang/Object;)Z");
      emitCondition(IFEQ);
      break;

    case LT:         
      emitRelationalExpr(expr, IFLT);
      break;
        
    case GT:               
      emitRelationalExpr(expr, IFGT);
      break;
      
    case LE:
      // A logical result is a comparison. Otherwise one side is non-numeric, and the runtime le or
      // ge builds an object from the operands.
      if (expr.hasLogicalType()) {
        emitRelationalExpr(expr, IFLE);
      } else {
        emitArgs(expr);
        mv.visitMethodInsn(INVOKESTATIC, "sampl/lang/BinaryExpr", "le",
                           getDescriptor(expr));
      }
      break;
      
    case GE:                  
      if (expr.hasLogicalType()) {
        emitRelationalExpr(expr, IFGE);
      } else {
        emitArgs(expr);
        mv.visitMethodInsn(INVOKESTATIC, "sampl/lang/BinaryExpr", "ge",
                           getDescriptor(expr));
      }
      break;

    case EQ:
      emitEqualityExpr(expr, IFEQ);
      break;

    case NE:         
      emitEqualityExpr(expr, IFNE);
      break;
      
    case OR:
      {
        Label trueLabel = new Label();
        
        // Check LHS.
        emitLogical(expr.getLHS());
        mv.visitJumpInsn(IFNE, trueLabel);
        
        // Check RHS.
        emitLogical(expr.getRHS());
        mv.visitJumpInsn(IFNE, trueLabel);
        
        // Result is false.
        mv.visitInsn(ICONST_0);
        Label endLabel = new Label();
        mv.visitJumpInsn(GOTO, endLabel);
        
        // Result is true.
        mv.visitLabel(trueLabel);
        mv.visitInsn(ICONST_1);
        mv.visitLabel(endLabel);
      }
      break;              
      
    case AND:
      {
        Label falseLabel = new Label();

        // Check LHS.
        emitLogical(expr.getLHS());
        mv.visitJumpInsn(IFEQ, falseLabel);

        // Check RHS.
        emitLogical(expr.getRHS());
        mv.visitJumpInsn(IFEQ, falseLabel);

        // Result is true.
        mv.visitInsn(ICONST_1);
        Label endLabel = new Label();
        mv.visitJumpInsn(GOTO, endLabel);

        // Result is false.
        mv.visitLabel(falseLabel);
        mv.visitInsn(ICONST_0);

        // Done.
        mv.visitLabel(endLabel);
      }
      break;
    }
  }

  @Override
  public void visit(RangeExpr expr) {
    mv.visitTypeInsn(NEW, "sampl/lang/Range");
    mv.visitInsn(DUP);
    emitNumeric(expr.getLHS());
    emitNumeric(expr.getRHS());
    Expr by = expr.getBy();
    if (by != null)
      emitNumeric(by);
    // The constructor is chosen by whether a step is present: two doubles without one, three with
    // it.
    mv.visitMethodInsn(INVOKESPECIAL, "sampl/lang/Range", "<init>",
                       (by != null) ? "(DDD)V" : "(DD)V");
  }

  /**
   * Wraps arg, built in its own ExprBuilder (a sum adds its terms there), in a runtime
   * sampl/lang/CallExpr.
   */
  private void emitCallExpr(Expr arg) {
    mv.visitTypeInsn(NEW, "sampl/lang/CallExpr");
    mv.visitInsn(DUP);
    // The builder is left on the stack; toExpr then turns it into the single Expr that the
    // CallExpr constructor takes.
    emitRuntimeExpr(arg, 0);
    mv.visitMethodInsn(INVOKEVIRTUAL, "sampl/lang/ExprBuilder", "toExpr", "()Lsampl/lang/Expr;");
    mv.visitMethodInsn(INVOKESPECIAL, "sampl/lang/CallExpr", "<init>",
                       "(Lsampl/lang/Expr;)V");
  }

  @Override
  public void visit(IteratedExpr expr) {
    Indexing indexing = expr.getIndexing();
    IndexingCompiler emitter = new IndexingCompiler(this, indexing);
    Expr arg = expr.getArg();

    switch (expr.getKind()) {
    default:
      assert(false) : "Invalid iterated expression.";
    case SUM:
      if (expr.hasNumericType()) {
        // The expression is numeric, so we accumulate its value directly.
        int result = getDoubleVarIndex();
        mv.visitInsn(DCONST_0);
        mv.visitVarInsn(DSTORE, result);
        emitter.start();
        emitNumber(arg);
        mv.visitVarInsn(DLOAD, result);
        mv.visitInsn(DADD);
        mv.visitVarInsn(DSTORE, result);
        emitter.end();
        mv.visitVarInsn(DLOAD, result);
      } else {
        // The expression is non-numeric, so we use an ExprBuilder.
        useExprBuilder = false;
        emitter.start();
        useExprBuilder = true;
        emitNumeric(arg);
        emitter.end();
      }
      break;

    case PROD:
      {
        int result = getDoubleVarIndex();
        // The product starts at 1, so an empty index set gives 1.
        mv.visitInsn(DCONST_1);
        mv.visitVarInsn(DSTORE, result);
        emitter.start();
        emitNumeric(arg);
        mv.visitVarInsn(DLOAD, result);
        mv.visitInsn(DMUL);
        mv.visitVarInsn(DSTORE, result);
        emitter.end();
        mv.visitVarInsn(DLOAD, result);
      }
      break;

    case MIN:
      {
        int result = getDoubleVarIndex();
        // The minimum starts at positive infinity, which is also the result for an empty index
        // set; the maximum below starts at negative infinity in the same way.
        mv.visitLdcInsn(Double.POSITIVE_INFINITY);
        mv.visitVarInsn(DSTORE, result);
        emitter.start();
        emitNumeric(arg);
        mv.visitVarInsn(DLOAD, result);
        mv.visitMethodInsn(INVOKESTATIC, "java/lang/Math", "min", "(DD)D");
        mv.visitVarInsn(DSTORE, result);
        emitter.end();
        mv.visitVarInsn(DLOAD, result);
      }
      break;

    case MAX:
      {
        int result = getDoubleVarIndex();
        mv.visitLdcInsn(Double.NEGATIVE_INFINITY);
        mv.visitVarInsn(DSTORE, result);
        emitter.start();
        emitNumeric(arg);
        mv.visitVarInsn(DLOAD, result);
        mv.visitMethodInsn(INVOKESTATIC, "java/lang/Math", "max", "(DD)D");
        mv.visitVarInsn(DSTORE, result);
        emitter.end();
        mv.visitVarInsn(DLOAD, result);
      }
      break;

    case UNION:
      {
        int result = getVarIndex();
        // Each iteration replaces the accumulated set with the union of it and the body's set.
        mv.visitTypeInsn(NEW, "java/util/HashSet");
        mv.visitInsn(DUP);
        mv.visitMethodInsn(INVOKESPECIAL, "java/util/HashSet", "<init>",
                           "()V");
        mv.visitVarInsn(ASTORE, result);
        emitter.start();
        mv.visitVarInsn(ALOAD, result);
        arg.accept(this);
        mv.visitMethodInsn(INVOKESTATIC, "sampl/lang/SAMPL", "union",
                           "(Ljava/util/Set;Ljava/util/Set;)Ljava/util/Set;");
        mv.visitVarInsn(ASTORE, result);
        emitter.end();
        mv.visitVarInsn(ALOAD, result);
      }
      break;
      
    case EXISTS:
      {
        // The false flag sits under the loop. A false body jumps to the loop's check label to try
        // the next key; the first true body swaps the flag for true and leaves the loop. An empty
        // set leaves false.
        mv.visitInsn(ICONST_0); // false
        emitter.start();
        emitLogical(arg);
        mv.visitJumpInsn(IFEQ, emitter.getCheckLabel());
        mv.visitInsn(POP);
        mv.visitInsn(ICONST_1); // true
        Label end = new Label();
        mv.visitJumpInsn(GOTO, end);
        emitter.end();
        mv.visitLabel(end);
      }
      break;

    case FORALL:
      {
        // Mirrors EXISTS: the true flag stays under the loop while each body holds, and the first
        // false body swaps the flag for false and leaves the loop. An empty set leaves true.
        mv.visitInsn(ICONST_1); // true
        emitter.start();
        emitLogical(arg);
        mv.visitJumpInsn(IFNE, emitter.getCheckLabel());
        mv.visitInsn(POP);
        mv.visitInsn(ICONST_0); // false
        Label end = new Label();
        mv.visitJumpInsn(GOTO, end);
        emitter.end();
        mv.visitLabel(end);
      }
      break;

    case SETOF:
      {
        int result = getVarIndex();
        mv.visitTypeInsn(NEW, "java/util/LinkedHashSet");
        mv.visitInsn(DUP);
        // Of the three references, the constructor consumes one, the local slot keeps one for the
        // loop body, and one stays on the stack as the result. Members keep their first-seen
        // order.
        mv.visitInsn(DUP);
        mv.visitVarInsn(ASTORE, result);
        mv.visitMethodInsn(INVOKESPECIAL, "java/util/LinkedHashSet", "<init>",
            "()V");
        emitter.start();
        mv.visitVarInsn(ALOAD, result);
        emitBoxed(arg);
        mv.visitMethodInsn(INVOKEVIRTUAL, "java/util/LinkedHashSet", "add",
                           "(Ljava/lang/Object;)Z");
        mv.visitInsn(POP);
        emitter.end();
      }
      break;

    case EXPECTATION:
      // Sums each scenario's value times its probability, so values 10 and 20 with probabilities
      // 0.3 and 0.7 give 17. A non-numeric body is wrapped in a runtime CallExpr instead.
      if(expr.hasNumericType()) {
        // The expression is numeric, so we accumulate its probability-weighted
        // value directly.
        int result = getDoubleVarIndex();
        mv.visitInsn(DCONST_0);
        mv.visitVarInsn(DSTORE, result);
        emitter.start();
        arg.accept(this);
        emitScenarioProbability(emitter.getKeyVar());
        mv.visitInsn(DMUL);
        mv.visitVarInsn(DLOAD, result);
        mv.visitInsn(DADD);
        mv.visitVarInsn(DSTORE, result);
        emitter.end();
        mv.visitVarInsn(DLOAD, result);
      } else { 
        // The expression is non-numeric, so we construct a CallExpr.
        emitCallExpr(arg);
      }
      break; 
      
    case PROBABILITY:
      assert(arg == null);
      // Adds the probability of each scenario whose indexing condition holds; scenarios that fail
      // the condition jump straight to the loop's check label.
      if(expr.hasNumericType()) {
        // The expression is numeric, so we accumulate the probabilities
        // directly.
        int result = getDoubleVarIndex();
        mv.visitInsn(DCONST_0);
        mv.visitVarInsn(DSTORE, result);
        emitter.start();
        emitLogical(indexing.getCondition());
        mv.visitJumpInsn(IFEQ, emitter.getCheckLabel());
        mv.visitVarInsn(DLOAD, result);
        emitScenarioProbability(emitter.getKeyVar());
        mv.visitInsn(DADD);
        mv.visitVarInsn(DSTORE, result);
        emitter.end();
        mv.visitVarInsn(DLOAD, result);
      } else { 
        // The expression is non-numeric, so we construct a CallExpr.
        emitCallExpr(indexing.getCondition());
      }
      break;  
    } 
  }

  @Override
  public void visit(IndexedExpr expr) {
    // An IndexedExpr is unwrapped by emitArray and the output helpers, so it never reaches the
    // visitor directly.
    assert(false) : "Invalid expression.";
  }

  /**
   * Evaluates an indexing as a set of its keys in iteration order.
   */
  @Override
  public void visit(Indexing expr) {
    mv.visitTypeInsn(NEW, "java/util/LinkedHashSet");
    mv.visitInsn(DUP);
    mv.visitMethodInsn(INVOKESPECIAL, "java/util/LinkedHashSet", "<init>",
                       "()V");
    int set = getVarIndex();
    mv.visitVarInsn(ASTORE, set);
    IndexingCompiler emitter = new IndexingCompiler(this, expr);
    emitter.start();
    mv.visitVarInsn(ALOAD, set);
    mv.visitVarInsn(ALOAD, emitter.getKeyVar());
    // A single-part key is stored as it is; a multi-part key is a Tuple and is stored as a clone.
    if (expr.getNumParts() != 1) {
      mv.visitMethodInsn(INVOKEVIRTUAL, "sampl/Tuple", "clone",
                         "()Lsampl/Tuple;");
    }
    mv.visitMethodInsn(INVOKEVIRTUAL, "java/util/LinkedHashSet", "add",
                       "(Ljava/lang/Object;)Z");
    mv.visitInsn(POP);
    emitter.end();
    mv.visitVarInsn(ALOAD, set);
  }

  @Override
  public void visit(ConditionalExpr expr) {
    // Builder mode is captured and switched off so the condition is emitted as a plain logical
    // value.
    boolean useEB = useExprBuilder;
    useExprBuilder = false;

    Type type = expr.getType();
    emitLogical(expr.getCondition());
    Label elseLabel = new Label();
    mv.visitJumpInsn(IFEQ, elseLabel);
    Expr thenExpr = expr.getThen();
    
    // Outside builder mode, each branch leaves a value converted to the conditional's type, and a
    // missing else pushes 0. In builder mode, each branch adds its terms to the top builder, and a
    // missing else adds nothing.
    if (!useEB) {
      thenExpr.accept(this);
      convert(thenExpr.getType(), type);
    } else {
      useExprBuilder = true;
      emitNumeric(thenExpr);
    }
    
    Label endLabel = new Label();
    mv.visitJumpInsn(GOTO, endLabel);
    
    mv.visitLabel(elseLabel);
    Expr elseExpr = expr.getElse();

    if (!useEB) {
      Type elseType;
      if (elseExpr != null) {
        elseType = elseExpr.getType();
        elseExpr.accept(this);
      } else {
        elseType = Types.NUMERIC;
        mv.visitInsn(DCONST_0);
      }
      convert(elseType, type);
    } else if (elseExpr != null) {
      useExprBuilder = true;
      emitNumeric(elseExpr);
    }

    mv.visitLabel(endLabel);
  }

  @Override
  public void visit(DoubleInequalityExpr expr) {
    assert(false) : "Invalid expression.";
  }

  @Override
  public void visit(PiecewiseLinearExpr expr) {
    // A numeric argument is evaluated straight away from the breakpoint and slope arrays.
    // Otherwise a PiecewiseLinear object is built, and the constructor descriptor requires the
    // argument to be a Variable.
    if (expr.hasNumericType()) {
      emitArray(expr.getBreakpoints());
      emitArray(expr.getSlopes());
      emitNumeric(expr.getArg());
      mv.visitMethodInsn(INVOKESTATIC, "sampl/lang/SAMPL", "piecewiseLinear",
                         "([D[DD)D");
    } else {
      mv.visitTypeInsn(NEW, "sampl/lang/PiecewiseLinear");
      mv.visitInsn(DUP);
      emitArray(expr.getBreakpoints());
      emitArray(expr.getSlopes());
      expr.getArg().accept(this);
      mv.visitMethodInsn(INVOKESPECIAL, "sampl/lang/PiecewiseLinear", "<init>",
                         "([D[DLsampl/lang/Variable;)V");
    }
  }

  @Override
  public void visit(NetExpr expr) {

  }

  @Override
  public void visit(EmptyStmt stmt) {
    // Nothing to do.
  }

  @Override
  public void visit(BasicStmt stmt) {
    Expr arg = stmt.getArg();
    switch (stmt.getKind()) {
    // MODEL and DATA produce no code.
    case MODEL:
    case DATA:
      // Do nothing.
      break;

    case RESET:
      emitEnvironmentRef();
      mv.visitMethodInsn(INVOKEVIRTUAL, "sampl/lang/SAMPL", "reset", "()V");
      break;

    case SHELL:
      emitEnvironmentRef();
      // A missing argument is passed as null.
      if (arg != null)
        emitString(arg);
      else
        mv.visitInsn(ACONST_NULL);
      mv.visitMethodInsn(INVOKEVIRTUAL, "sampl/lang/SAMPL", "shell",
                         "(Ljava/lang/String;)V");
      break;

    case SOLUTION:
      emitEnvironmentRef();
      arg.accept(this);
      mv.visitMethodInsn(INVOKEVIRTUAL, "sampl/lang/SAMPL", "solution",
                         "(Ljava/lang/String;)V");
      break;

    case SOLVE:
      emitEnvironmentRef();
      if (arg != null) {
        arg.accept(this);
        // An objective is solved through its own overload, and the break leaves the switch. Any
        // other argument, or none at all (null), goes to the Problem overload; a missing filename
        // also becomes null through emitString.
        if (arg.getType() == Types.OBJECTIVE) {
          emitString(stmt.getFilename());
          mv.visitMethodInsn(INVOKEVIRTUAL, "sampl/lang/SAMPL", "solve",
                             "(Lsampl/lang/Objective;Ljava/lang/String;)V");
          break;
        }
      } else {
        mv.visitInsn(ACONST_NULL);
      }
      emitString(stmt.getFilename());
      mv.visitMethodInsn(INVOKEVIRTUAL, "sampl/lang/SAMPL", "solve",
                         "(Lsampl/lang/Problem;Ljava/lang/String;)V");
      break;

    case WRITE:
      emitEnvironmentRef();
      if (arg != null)
        emitString(arg);
      else
        mv.visitInsn(ACONST_NULL);
      mv.visitMethodInsn(INVOKEVIRTUAL, "sampl/lang/SAMPL", "write",
                         "(Ljava/lang/String;)V");
      break;

    case PROBLEM:
      emitEnvironmentRef();
      if (arg != null)
        arg.accept(this);
      else
        mv.visitInsn(ACONST_NULL);
      mv.visitMethodInsn(INVOKEVIRTUAL, "sampl/lang/SAMPL", "problem",
                         "(Lsampl/lang/Problem;)V");
      break;

    default:
      assert(false) : "Invalid statement.";
      break;
    }
  }

  @Override
  public void visit(OptionStmt stmt) {
    List<Option> options = stmt.getOptions();
    // Check for the "option;" statement.
    if (options.isEmpty()) {
      emitEnvironmentRef();
      mv.visitMethodInsn(INVOKEVIRTUAL, "sampl/lang/SAMPL", "option", "()V");
      return;
    }    
    for (Option opt : options) {
      emitEnvironmentRef();
      Decl decl = opt.getDecl();
      // The problem entity is passed when one is named, and null otherwise.
      if (decl != null)
        emitEntityReference(decl);
      else
        mv.visitInsn(ACONST_NULL);
      mv.visitLdcInsn(opt.getName().toString());
      Expr value = opt.getValue();
      // A missing value selects the two-argument overload. A numeric value is boxed so that the
      // Object overload can take it.
      if (value == null) {
        mv.visitMethodInsn(INVOKEVIRTUAL, "sampl/lang/SAMPL", "option",
                           "(Lsampl/lang/ProblemMap;Ljava/lang/String;)V");
      } else {
        value.accept(this);
        if (value.hasNumericType()) {
          mv.visitMethodInsn(INVOKESTATIC, "java/lang/Double", "valueOf",
                             "(D)Ljava/lang/Double;");
        }
        mv.visitMethodInsn(INVOKEVIRTUAL, "sampl/lang/SAMPL", "option",
                           "(Lsampl/lang/ProblemMap;Ljava/lang/String;"
                           + "Ljava/lang/Object;)V");
      }
    }    
  }

  @Override
  public void visit(CheckStmt stmt) {
    // All checks are run through the environment.
    emitEnvironmentRef();
    mv.visitMethodInsn(INVOKEVIRTUAL, "sampl/lang/SAMPL", "runChecks", "()V");
  }

  @Override
  public void visit(LetStmt stmt) {
    Expr lhs = stmt.getLHS();
    // Resolve any forward reference.
    emitEntityReference(lhs.getTarget());
    // This runs once before any loop, and every iteration then stores through put into the
    // prepared entity.
    mv.visitMethodInsn(INVOKEVIRTUAL, "sampl/lang/Entity",
                       "prepareForAssignment", "()V");
    Indexing indexing = stmt.getIndexing();
    IndexingCompiler emitter = null;
    if (indexing != null) {
      emitter = new IndexingCompiler(this, stmt.getIndexing());
      emitter.start();
    }
    // The order matters: the target's receiver and key must be on the stack before the right
    // side's value, for emitAssignment to find them beneath it.
    emitLValue(lhs);
    Expr rhs = stmt.getRHS();
    rhs.accept(this);
    emitAssignment(rhs.getType(), false);
    if (indexing != null)
      emitter.end();
  }

  @Override
  public void visit(IfStmt stmt) {
    emitLogical(stmt.getCondition());
    Label elseLabel = new Label();
    mv.visitJumpInsn(IFEQ, elseLabel);
    stmt.getThen().accept(this);
    Node elseStmt = stmt.getElse();
    // Without an else, elseLabel marks the end of the statement.
    if (elseStmt != null) {
      Label endLabel = new Label();
      mv.visitJumpInsn(GOTO, endLabel);      
      mv.visitLabel(elseLabel);
      stmt.getElse().accept(this);
      mv.visitLabel(endLabel);
    } else {
      mv.visitLabel(elseLabel);
    }
  }

  @Override
  public void visit(ForStmt stmt) {
    IndexingCompiler emitter = new IndexingCompiler(this, stmt.getIndexing());
    emitter.start();
    Label end = new Label();
    // The loop is registered before the body is emitted so that break and continue inside it can
    // find it. Continue jumps to the index loop's check label, and break jumps past its end.
    loops.put(stmt.getContext(), new Loop(emitter.getCheckLabel(), end));
    stmt.getBody().accept(this);
    emitter.end();
    mv.visitLabel(end);
  }

  @Override
  public void visit(RepeatStmt stmt) {
    Label start = new Label();
    mv.visitLabel(start);    

    Condition pre = stmt.getPrecondition();
    Condition post = stmt.getPostcondition();
    // Continue goes to the postcondition test when there is one; otherwise it goes back to start,
    // where the precondition is evaluated again.
    Label check = (post != null) ? new Label() : start;
    Label end = new Label();
    loops.put(stmt.getContext(), new Loop(check, end));

    if (pre != null) {
      emitLogical(pre.expr);
      // A precondition written with until leaves the loop when true; a while precondition leaves
      // it when false.
      mv.visitJumpInsn(pre.until ? IFNE : IFEQ, end);
    }
    stmt.getBody().accept(this);
    if (post != null) {
      mv.visitLabel(check);
      emitLogical(post.expr);
      // A postcondition written with until loops back while false; a while postcondition loops
      // back while true. Without a postcondition, the loop jumps back unconditionally.
      mv.visitJumpInsn(post.until ? IFEQ : IFNE, start);
    } else {
      mv.visitJumpInsn(GOTO, start);
    }
    
    mv.visitLabel(end);
  }

  @Override
  public void visit(JumpStmt stmt) {
    Loop loop = loops.get(stmt.getTarget());
    // The target loop must already be in loops, which holds for any loop that encloses this
    // statement.
    mv.visitJumpInsn(GOTO, stmt.isBreak() ? loop.end : loop.check);
  }

  @Override
  public void visit(CompoundStmt stmt) {
    for (Node s : stmt.getStmts())
      s.accept(this);
  }

  @Override
  public void visit(OutputStmt stmt) {
    // Get the output writer.
    int writer = getVarIndex();
    Expr filename = stmt.getFilename();
    // A file writer is opened with the appending flag, while no filename uses the environment's
    // out writer; either way the writer is kept in its own slot.
    if (filename != null) {
      emitEnvironmentRef();
      emitString(filename);
      mv.visitInsn(stmt.isAppending() ? ICONST_1 : ICONST_0);
      mv.visitMethodInsn(INVOKEVIRTUAL, "sampl/lang/SAMPL", "getWriter",
                         "(Ljava/lang/String;Z)Ljava/io/PrintWriter;");
      mv.visitVarInsn(ASTORE, writer);
    } else {
      emitEnvironmentRef();
      mv.visitFieldInsn(GETFIELD, "sampl/lang/SAMPL", "out",
                        "Ljava/io/PrintWriter;");
      mv.visitVarInsn(ASTORE, writer);
    }
    
    Indexing indexing = stmt.getIndexing();
    IndexingCompiler emitter = null;
    // An indexing on the statement wraps the whole output, so every argument is produced again for
    // each key.
    if (indexing != null) {
      emitter = new IndexingCompiler(this, indexing);
      emitter.start();
    }

    // Call the appropriate method in SAMPL.
    List<Expr> args = stmt.getArgs();
    switch (stmt.getKind()) {
    default:
      assert(false) : "Invalid statement.";
    case DISPLAY:
      emitDisplayArgs(args, writer);
      break;

    case PRINT:
      emitPrintArgs(args, writer);
      break;

    case PRINTF:
      emitPrintfArgs(args, writer);
      break;

    case EXPAND:
      emitExpandArgs(args, writer);
      break;

    case XREF:
      emitXrefArgs(args, writer);
      break;
    }

    if (indexing != null)
      emitter.end();
  }

  @Override
  public void visit(ReadStmt stmt) {
    // Get the reader.
    int reader = getVarIndex();
    Expr filename = stmt.getFilename();
    emitEnvironmentRef();
    if (filename != null) {
      emitString(filename);
      mv.visitMethodInsn(INVOKEVIRTUAL, "sampl/lang/SAMPL", "getReader",
                         "(Ljava/lang/String;)Ljava/io/BufferedReader;");
      mv.visitVarInsn(ASTORE, reader);
    } else {
      mv.visitFieldInsn(GETFIELD, "sampl/lang/SAMPL", "in",
                        "Ljava/io/BufferedReader;");
      mv.visitVarInsn(ASTORE, reader);
    }

    // Resolve any forward references.
    for (Expr arg : stmt.getArgs()) {
      emitEntityReference(arg.getTarget());
      mv.visitMethodInsn(INVOKEVIRTUAL, "sampl/lang/Entity",
                         "prepareForAssignment", "()V");
    }

    Indexing indexing = stmt.getIndexing();
    IndexingCompiler emitter = null;
    if (indexing != null) {
      emitter = new IndexingCompiler(this, indexing);
      emitter.start();
    }

    // Read data into the variables.
    for(Expr arg : stmt.getArgs()) {
      emitLValue(arg);
      mv.visitVarInsn(ALOAD, reader);
      if (arg.hasNumericType()) {
        mv.visitMethodInsn(INVOKESTATIC, "sampl/lang/SAMPL", "readNumeric",
                           "(Ljava/io/BufferedReader;)D");
      } else {
        mv.visitMethodInsn(INVOKESTATIC, "sampl/lang/SAMPL", "readSymbolic",
                           "(Ljava/io/BufferedReader;)Ljava/lang/Object;");
      }
      emitAssignment(arg.getType(), false);
    }

    if (indexing != null)
      emitter.end();
  }

  @Override
  public void visit(TableIOStmt stmt) {
    emitEnvironmentRef();
    Expr ref = stmt.getReference();
    ref.accept(this);
    // A single table and a table map use different overloads of the environment's read and write.
    String descriptor = (ref.getType() == Types.TABLE)
                      ? "Lsampl/lang/Table;"
                      : "Lsampl/lang/TableMap;";
    mv.visitMethodInsn(INVOKEVIRTUAL, "sampl/lang/SAMPL",
                       stmt.isWrite() ? "write" : "read",
                       '(' + descriptor + ")V");
  }

  /**
   * Options are emitted by the OptionStmt visit, so a lone Option produces no code.
   */
  @Override
  public void visit(Option opt) {
  }
}

/*
 * Generates the runtime class for a parameter declaration, a subclass of sampl/lang/Parameter.
 * emitMembers builds a check method that loops over the indexing set and collects every key into
 * an insertion-ordered set. Inside the loops it runs integrality and attribute checks, and after
 * them it passes the key set to SAMPL.checkIndexing. Visiting the attributes during emitMembers is
 * also what records the initializer or default value and any distribution, so emitItem and
 * emitConstructor only see those once emitMembers has run. Probability parameters are instantiated
 * in the block method and registered through addProbability rather than by the base class.
 */
package sampl.codegen;

import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

import sampl.Integrality;
import sampl.ast.Attr;
import sampl.ast.Decl;
import sampl.ast.DistAttr;
import sampl.ast.Expr;
import sampl.ast.Indexing;
import sampl.ast.ParameterDecl;
import sampl.ast.UnaryAttr;
import sampl.types.Types;

/**
 * Compiles a parameter declaration.
 */
final class ParameterDeclCompiler extends DeclCompiler {
	/** Declaration data. */
	private ParameterDecl decl;
	
	/** Initializer or default value expression. */
	private Expr value;
	
	/** True if initializer, not default. */
	private boolean hasInitializer;
	
	/** Emitter for the check method. */
	private MethodEmitter checkEmitter;
	
	/** Distribution attribute. */
	private DistAttr dist;
	
	/**
	 * Creates a parameter declaration compiler.
	 * @param compiler AST compiler
	 * @param decl declaration data
	 */
	ParameterDeclCompiler(AbstractASTCompiler compiler, ParameterDecl decl) {
		super(compiler);
		this.decl = decl;
	}
	
	@Override
	String getParentName() {
		return "sampl/lang/Parameter";
	}
	
	@Override
	Decl getDecl() {
		return decl;
	}
	
	@Override
	void emitItem(MethodEmitter initEmitter) {
		MethodVisitor mv = initEmitter.getMethodVisitor();
		// A distribution takes precedence over any value: a SymmetricRV built from the
		// distribution's lower and upper numbers is stored instead. With neither a distribution
		// nor a value, null is stored.
		if (dist != null) {
			// generate random variable
			mv.visitTypeInsn(Opcodes.NEW, "sampl/lang/SymmetricRV");
			mv.visitInsn(Opcodes.DUP);
			initEmitter.emitNumber(dist.getLower());
			initEmitter.emitNumber(dist.getUpper());
			mv.visitMethodInsn(Opcodes.INVOKESPECIAL,
							   "sampl/lang/SymmetricRV", "<init>", "(DD)V");
		} else if (value != null)
			// emit boxed object
			initEmitter.emitBoxed(value);
		else
			mv.visitInsn(Opcodes.ACONST_NULL);
		
		// generate put method
		String methodName = hasInitializer ? "putInitial" : "putDefault";
		// The descriptor takes two Objects but only the value is pushed here, so the receiver and
		// the key must already be on the stack when this is called.
		mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, getParentName(), methodName,
						   "(Ljava/lang/Object;Ljava/lang/Object;)V");
	}
	
	@Override
	void emitConstructor() {
		// generate constructor
		MethodEmitter me = classEmitter.beginMethod(Opcodes.ACC_PUBLIC,
													"<init>",
										 "(Lsampl/lang/SAMPL;Ljava/lang/String;)V");
	
		MethodVisitor mv = me.getMethodVisitor();
		mv.visitVarInsn(Opcodes.ALOAD, 0);
		mv.visitVarInsn(Opcodes.ALOAD, 1);
		mv.visitVarInsn(Opcodes.ALOAD, 2);
		// The flag passed to the parent constructor is true whenever a value exists, whether it
		// came from an initializer or a default.
		mv.visitInsn(value != null ? Opcodes.ICONST_1 : Opcodes.ICONST_0);
		mv.visitMethodInsn(Opcodes.INVOKESPECIAL, getParentName(), "<init>",
						   "(Lsampl/lang/SAMPL;Ljava/lang/String;Z)V");
		mv.visitInsn(Opcodes.RETURN);
		me.endMethod();
	}
	
	@Override
	void emitMembers() {
		// start check method
		checkEmitter = classEmitter.beginMethod(Opcodes.ACC_PROTECTED |
												Opcodes.ACC_FINAL, "check",
												"(Lsampl/lang/SAMPL;)V");
		MethodVisitor mv = checkEmitter.getMethodVisitor();
		
		// create key set
		int keySetVar = -1;
		Indexing indexing = decl.getIndexing();
		indexingEmitter = null;
		if (indexing != null) {
			// A LinkedHashSet keeps keys in loop order and drops duplicates, so checkIndexing
			// later sees each distinct key once.
			mv.visitTypeInsn(Opcodes.NEW, "java/util/LinkedHashSet");
			mv.visitInsn(Opcodes.DUP);
			mv.visitMethodInsn(Opcodes.INVOKESPECIAL,
							   "java/util/LinkedHashSet",
							   "<init>", "()V");
			keySetVar = checkEmitter.getVarIndex();
			mv.visitVarInsn(Opcodes.ASTORE, keySetVar);
			
			indexingEmitter = new IndexingCompiler(checkEmitter, indexing);
			indexingEmitter.start();
			
			// add key to set
			mv.visitVarInsn(Opcodes.ALOAD, keySetVar);
			// With several parts, the first getKeyVar call emits the Tuple construction here,
			// inside the innermost loop body; with one part the variable already holds the current
			// element.
			mv.visitVarInsn(Opcodes.ALOAD, indexingEmitter.getKeyVar());
			if (indexing.getNumParts() != 1)
				// clone key; 1D variables can safely reuse key
				mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "sampl/Tuple",
								   "clone", "()Lsampl/Tuple;");
			mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL,
							   "java/util/LinkedHashSet", "add",
							   "(Ljava/lang/Object;)Z");
			// The boolean returned by add is unused and is popped so the stack is balanced on
			// every loop iteration.
			mv.visitInsn(Opcodes.POP);
		}
		
		// check integrality of numeric type
		Integrality type = decl.getNumericType();
		// Only integer and binary parameters get an integrality check; any other numeric type, or
		// none, emits nothing.
		if (type != null && (type == Integrality.INTEGER ||
							 type == Integrality.BINARY)) {
			emitEntityAndKey(mv);
			String methodName = (type == Integrality.INTEGER ?
								 "checkInteger" : "checkBinary");
			mv.visitMethodInsn(Opcodes.INVOKESTATIC, "sampl/lang/SAMPL",
							   methodName,
							   "(Lsampl/lang/Parameter;Ljava/lang/Object;)V");
		}
		
		// initialize check for adornments
		for (Attr attr : decl.getAttrs())
			attr.accept(this);
		
		// close indexing loops
		if (indexing != null) {
			// Loops are closed only after the attributes are visited, so every check those
			// attributes emitted runs once per key.
			indexingEmitter.end();
		}
		
		// check indexing set
		if (indexing != null) {
			// Local 0 is this parameter, passed together with the complete key set once all loops
			// have finished.
			mv.visitVarInsn(Opcodes.ALOAD, 0);
			mv.visitVarInsn(Opcodes.ALOAD, keySetVar);
			mv.visitMethodInsn(Opcodes.INVOKESTATIC, "sampl/lang/SAMPL",
							   "checkIndexing",
							   "(Lsampl/lang/Parameter;Ljava/util/Set;)V");
		}
		
		// end check method
		mv.visitInsn(Opcodes.RETURN);
		checkEmitter.endMethod();
	}
	
	@Override
	void emitAddEntity() {
		// other parameters are added by the base
		if (!decl.isProbability()) {
			super.emitAddEntity();
			return;
		}
		
		// create instance in block of code
		MethodEmitter me = compiler.getBlockMethodEmitter();
		MethodVisitor mv = me.getMethodVisitor();
		
		// instantiate expression
		me.emitEnvironmentRef();
		// The environment reference pushed just before stays under the new object as the receiver
		// of addProbability, while the next one becomes the constructor's first argument.
		mv.visitTypeInsn(Opcodes.NEW, name);
		mv.visitInsn(Opcodes.DUP);
		me.emitEnvironmentRef();
		mv.visitLdcInsn(decl.getName());
		mv.visitMethodInsn(Opcodes.INVOKESPECIAL, name, "<init>",
						   "(Lsampl/lang/SAMPL;Ljava/lang/String;)V");
		
		// register probability parameter
		mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "sampl/lang/SAMPL",
						   "addProbability", "(Lsampl/lang/Parameter;)V");
	}
	
	/**
	 * Emits a check instruction.
	 * @param methodName method to call
	 * @param arg argument
	 */
	private void emitCheck(String methodName, Expr arg) {
		MethodVisitor mv = checkEmitter.getMethodVisitor();
		// Leaves the entity, the key and the argument as a double on the stack, matching the
		// three-argument check descriptor.
		emitEntityAndKey(mv);
		checkEmitter.emitNumeric(arg);
		
		// check value
		mv.visitMethodInsn(Opcodes.INVOKESTATIC, "sampl/lang/SAMPL",
						   methodName,
						   "(Lsampl/lang/Parameter;Ljava/lang/Object;D)V");
	}
	
	@Override
	public void visit(UnaryAttr attr) {
		MethodVisitor mv = checkEmitter.getMethodVisitor();
		Expr arg = attr.getArg();
		switch (attr.getKind()) {
		case EQ:
		case ASSIGN:
			// EQ and ASSIGN fall through to DEFAULT, so all three store the value but only the
			// first two mark it as an initializer; a later value attribute replaces an earlier
			// one.
			hasInitializer = true;
		case DEFAULT:
			value = arg;
			break;
		default:
			assert false: "Invalid attribute.";
		case LT:
			emitCheck("checkLess", arg);
			break;
		case LE:
			emitCheck("checkLessEqual", arg);
			break;
		case GT:
			emitCheck("checkGreater", arg);
			break;
		case GE:
			emitCheck("checkGreaterEqual", arg);
			break;
		case IN:
		case WITHIN:
			emitEntityAndKey(mv);
			checkEmitter.emit(arg);
			// The argument's formatted text is passed after the evaluated set as the last argument
			// of checkIn.
			mv.visitLdcInsn(checkEmitter.format(arg));
			mv.visitMethodInsn(Opcodes.INVOKESTATIC, "sampl/lang/SAMPL",
							   "checkIn",
							   "(Lsampl/lang/Parameter;Ljava/lang/Object;Ljava/util/Set;Ljava/lang/String;)V");
			break;
		case NE:
			emitEntityAndKey(mv);
			String typeDescriptor;
			// A numeric argument is compared as a primitive double and any other type as an
			// Object, and the descriptor is built to match.
			if (arg.getType() == Types.NUMERIC) {
				typeDescriptor = "D";
				checkEmitter.emitNumeric(arg);
			} else {
				typeDescriptor = "Ljava/lang/Object;";
				checkEmitter.emit(arg);
			}
			mv.visitMethodInsn(Opcodes.INVOKESTATIC, "sampl/lang/SAMPL",
							   "checkNotEqual",
							   "(Lsampl/lang/Parameter;Ljava/lang/Object;" + typeDescriptor + ")V");
			
			break;
		}
	}
	
	@Override
	public void visit(DistAttr attr) {
		// Only recorded here; emitItem later reads it to construct the random variable.
		dist = attr;
	}
	
}

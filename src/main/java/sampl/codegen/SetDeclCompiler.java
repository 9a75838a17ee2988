/*
 * Generates the runtime class for a set declaration, a SetMap subclass. emitMembers builds a
 * parameterless check method that prepares the environment and loops over the indexing set when
 * there is one. Inside it, a checkWithin call is emitted per key for each IN or WITHIN attribute.
 * Visiting the attributes also records the initializer or default, which emitItem stores with
 * putInitial or putDefault and which sets the constructor's flag, so emitMembers must run before
 * those two.
 */
package sampl.codegen;

import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

import sampl.ast.Attr;
import sampl.ast.Decl;
import sampl.ast.Expr;
import sampl.ast.Indexing;
import sampl.ast.SetDecl;
import sampl.ast.UnaryAttr;

/**
 * Compiles a set declaration.
 */
final class SetDeclCompiler extends DeclCompiler {
	/** Declaration data. */
	private SetDecl decl;
	
	/** Initializer or default value expression. */
	private Expr initializer;
	
	/** True if initializer, not default. */
	private boolean hasInitializer;
	
	/** Emitter for the check method. */
	private MethodEmitter checkEmitter;
	
	/**
	 * Creates a set declaration compiler.
	 * @param compiler AST compiler
	 * @param decl declaration data
	 */
	SetDeclCompiler(AbstractASTCompiler compiler, SetDecl decl) {
		super(compiler);
		this.decl = decl;
	}
	
	@Override
	String getParentName() {
		return "sampl/lang/SetMap";
	}
	
	@Override
	Decl getDecl() {
		return decl;
	}
	
	@Override
	void emitItem(MethodEmitter initEmitter) {
		MethodVisitor mv = initEmitter.getMethodVisitor();
		if (initializer != null)
			// emit initializer
			initEmitter.emit(initializer);
		else
			mv.visitInsn(Opcodes.ACONST_NULL);
		
		// generate put method
		String methodName = hasInitializer ? "putInitial" : "putDefault";
		// The receiver and key must already be on the stack; only the set value, or null when none
		// was declared, is pushed here.
		mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, getParentName(), methodName,
						   "(Ljava/lang/Object;Ljava/util/Set;)V");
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
		// The flag is true only for an EQ or ASSIGN initializer; a default alone passes false.
		mv.visitInsn(hasInitializer ? Opcodes.ICONST_1 : Opcodes.ICONST_0);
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
												"()V");
		MethodVisitor mv = checkEmitter.getMethodVisitor();
		prepareEnvironment(checkEmitter);
		
		// open indexing loops
		Indexing indexing = decl.getIndexing();
		indexingEmitter = null;
		if (indexing != null) {
			indexingEmitter = new IndexingCompiler(checkEmitter, indexing);
			indexingEmitter.start();
		}
		
		// compile adornments
		for (Attr attr : decl.getAttrs())
			attr.accept(this);
		
		// end indexing
		if (indexing != null)
			indexingEmitter.end();
		
		// end check method
		mv.visitInsn(Opcodes.RETURN);
		checkEmitter.endMethod();
	}
	
	@Override
	public void visit(UnaryAttr attr) {
		MethodVisitor mv = checkEmitter.getMethodVisitor();
		Expr arg = attr.getArg();
		switch (attr.getKind()) {
		case EQ:
		case ASSIGN:
			// EQ and ASSIGN fall through to DEFAULT, so all three set the initializer, but only
			// the first two mark it as one. DIMEN is accepted but emits nothing.
			hasInitializer = true;
		case DEFAULT:
			initializer = arg;
			break;
		case DIMEN:
			break;
		default:
			assert false: "Invalid attribute.";
		case IN:
		case WITHIN:
			emitEntityAndKey(mv);
			checkEmitter.emit(arg);
			// The argument's formatted text follows the evaluated set as the last argument of
			// checkWithin, after the entity and key.
			mv.visitLdcInsn(checkEmitter.format(arg));
			mv.visitMethodInsn(Opcodes.INVOKESTATIC, "sampl/lang/SAMPL",
							   "checkWithin",
							   "(Lsampl/lang/SetMap;Ljava/lang/Object;Ljava/util/Set;Ljava/lang/String;)V");
			break;
		}
	}
	
}

/*
 * Generates the runtime class for a problem declaration, a ProblemMap subclass whose constructor
 * only forwards the environment and name. For each entry, emitItem adds a Problem under the key
 * already on the stack and then attaches every declared item to it.
 */
package sampl.codegen;

import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

import sampl.ast.Decl;
import sampl.ast.ProblemDecl;
import sampl.types.MapType;
import sampl.types.Type;
import sampl.types.Types;

/**
 * Compiles a problem declaration.
 */
final class ProblemDeclCompiler extends DeclCompiler {
	/** Declaration data. */
	private ProblemDecl decl;
	
	/**
	 * Creates a problem declaration compiler.
	 * @param compiler AST compiler
	 * @param decl declaration data
	 */
	ProblemDeclCompiler(AbstractASTCompiler compiler, ProblemDecl decl) {
		super(compiler);
		this.decl = decl;
	}
	
	@Override
	String getParentName() {
		return "sampl/lang/ProblemMap";
	}
	
	@Override
	Decl getDecl() {
		return decl;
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
		mv.visitMethodInsn(Opcodes.INVOKESPECIAL, getParentName(), "<init>",
						   "(Lsampl/lang/SAMPL;Ljava/lang/String;)V");
		mv.visitInsn(Opcodes.RETURN);
		me.endMethod();
	}
	
	@Override
	void emitItem(MethodEmitter initEmitter) {
		MethodVisitor mv = initEmitter.getMethodVisitor();
		mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "sampl/lang/ProblemMap",
						   "addProblem",
						   "(Ljava/lang/Object;)Lsampl/lang/Problem;");
		// The Problem returned by addProblem stays on the stack; each item duplicates it as the
		// receiver of add, and the final POP discards it.
		for (Decl item : decl.getItems()) {
			mv.visitInsn(Opcodes.DUP);
			Type type = item.getType();
			// Indexed items have a map type, so their value type decides which add overload is
			// called; for example, an indexed constraint resolves to ConstraintMap.
			if (type instanceof MapType)
				type = ((MapType) type).getValueType();
			String className;
			initEmitter.emitEntityReference(item);
			if (type == Types.VARIABLE)
				className = "sampl/lang/VariableMap";
			else if (type == Types.OBJECTIVE)
				className = "sampl/lang/ObjectiveMap";
			else {
				assert type == Types.CONSTRAINT;
				className = "sampl/lang/ConstraintMap";
			}
			mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "sampl/lang/Problem",
							   "add", "(L" + className + ";)V");
		}
		mv.visitInsn(Opcodes.POP);
	}
	
}

package sampl.codegen;

import java.util.List;

import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

import sampl.ast.BinaryExpr;
import sampl.ast.Expr;
import sampl.ast.IndexDef;
import sampl.ast.Indexing;
import sampl.ast.ParenExpr;
import sampl.types.SetType;
import sampl.types.Types;

/**
 * Emits nested loops over the parts of an indexing set, outermost part first. start() opens the
 * loops and builds the current key; end() closes them. Code emitted between the two calls runs
 * once per key.
 */
final class IndexingCompiler {
	/** Emitter to which bytecode should be appended. */
	private MethodEmitter emitter;
	
	/** Parts of indexing set for which code should be emitted. */
	private List<Expr> parts;
	
	/** Boolean expression derived from inline constraint. */
	private Expr condition;
	
	/** Dimension of the indexing set. */
	private int dimension;

	/** Labels that start the loop body of each part. */
	private Label[] bodies;
	
	/** Labels that are jumped to for part iteration. */
	private Label[] checks;
	
	/** Index of the local variable containing each part's iterator. */
	private int[] iterators;
	
	/** Index of the local variable containing the key builder array. */
	private int keyBuilderVar;
	
	/** Index of the local variable containing the key. */
	private int keyVar;
	
	/**
	 * If non-negative, part index that iterates over the scenario set instead
	 * of the part's own set.
	 */
	private int scenarioPartIndex = -1;
	
	/**
	 * Creates an indexing compiler.
	 * @param emitter method emitter to which code should be appended
	 * @param indexing indexing set for which code should be emitted
	 * @param skipScenarioSet true if the scenario part should iterate over
	 * the scenario set instead of emitting the part's own set
	 */
	IndexingCompiler(MethodEmitter emitter, Indexing indexing,
					 boolean skipScenarioSet) {
		// Without skipScenarioSet the index stays -1, which matches no part, so every part
		// iterates its own set.
		this.emitter = emitter;
		parts = indexing.getParts();
		condition = indexing.getCondition();
		dimension = indexing.getDimension();
		if (skipScenarioSet)
			scenarioPartIndex =indexing.getScenarioPartIndex();
	}
	
	/**
	 * Creates an indexing compiler.
	 * @param emitter method emitter to which code should be appended
	 * @param indexing indexing set for which code should be emitted
	 */
	IndexingCompiler(MethodEmitter emitter, Indexing indexing) {
		this(emitter, indexing, false);
	}
	
	/**
	 * Creates an indexing compiler that skips any conditional expressions.
	 * @param emitter method emitter to which code should be appended
	 * @param parts set parts to compile
	 */
	IndexingCompiler(MethodEmitter emitter, List<Expr> parts) {
		// Leaves condition null, so no filter is emitted, and sizes the key as one slot per member
		// of each part's tuples.
		this.emitter = emitter;
		this.parts = parts;
		for (Expr part : parts)
			dimension += part.getDimension();
	}
	
	/**
	 * Returns the index of the local variable containing the key.
	 * @return the index of the local variable
	 */
	int getKeyVar() {
		// Zero means not yet created; with one part, start() has already assigned it. The Tuple is
		// built where this is first called, so that call must come after start(), inside the loop
		// body.
		if (keyVar == 0) {
			// key var is not yet initialized; generate code to create key
			MethodVisitor mv = emitter.getMethodVisitor();
			keyVar = emitter.getVarIndex();
			mv.visitTypeInsn(Opcodes.NEW, "sampl/Tuple");
			mv.visitInsn(Opcodes.DUP);
			mv.visitVarInsn(Opcodes.ALOAD, keyBuilderVar);
			mv.visitMethodInsn(Opcodes.INVOKESPECIAL, "sampl/Tuple",
									  "<init>", "([Ljava/lang/Object;)V");
			mv.visitVarInsn(Opcodes.ASTORE, keyVar);
		}
		return keyVar;
	}
	
	/**
	 * Returns the label representing the short circuit jump.
	 * @return the jump label
	 */
	Label getCheckLabel() {
		// Jumping here moves on to the next element of the innermost loop, skipping the rest of
		// the body.
		return checks[checks.length - 1];
	}
	
	/**
	 * Emits bytecode at the start of the containing scope.
	 */
	void start() {
		// create data structures
		int numParts = parts.size();
		checks = new Label[numParts];
		bodies = new Label[numParts];
		iterators = new int[numParts];
		MethodVisitor mv = emitter.getMethodVisitor();
		
		// create key builder and retrieve partial key variable
		int partialKeyVar = 0;
		// With a single part the element itself is the key, so no builder array is made.
		if (numParts != 1) {
			keyBuilderVar = emitter.getVarIndex();
			partialKeyVar = emitter.getVarIndex();
			// BIPUSH takes a signed byte, so dimension, part offsets and tuple positions must stay
			// at most 127.
			mv.visitIntInsn(Opcodes.BIPUSH, dimension);
			mv.visitTypeInsn(Opcodes.ANEWARRAY, "java/lang/Object");
			mv.visitVarInsn(Opcodes.ASTORE, keyBuilderVar);
		} else {
			keyVar = emitter.getVarIndex();
		}

		// emit iterators
		int partOffset = 0;
		for (int i = 0; i < numParts; i++) {
			// initialize key variable indices
			Expr part = parts.get(i);
			int[] dummyIndices = null;
			int partDimension;
			if (part.getType() instanceof SetType) {
				partDimension = part.getDimension();
				if (i == scenarioPartIndex)
					mv.visitFieldInsn(Opcodes.GETSTATIC, "sampl/lang/SAMPL",
										"SCENARIO_SET", "Ljava/util/Set;");
				else
					emitter.emit(part);
			} else {
				// A part that is not a set must be an IN or TILDE binary expression; anything else
				// fails this cast.
				BinaryExpr binary = (BinaryExpr) part;
				assert (binary.getKind() == BinaryExpr.Kind.IN ||
						binary.getKind() == BinaryExpr.Kind.TILDE);
				if (i == scenarioPartIndex)
					mv.visitFieldInsn(Opcodes.GETSTATIC, "sampl/lang/SAMPL",
										"SCENARIO_SET", "Ljava/util/Set;");
				else
					emitter.emit(binary.getRHS());
				Expr lhs = binary.getLHS();
				partDimension = binary.getDimension();
				if (lhs instanceof IndexDef) {
					// vardef or 1d oneof/someof
					dummyIndices = new int[] {emitter.getVarIndex()};
					((IndexDef) lhs).setVarIndex(dummyIndices[0]);
				} else {
					// Nd oneof/someof
					ParenExpr tuple = (ParenExpr) lhs;
					int numItems = tuple.getNumItems();
					dummyIndices = new int[numItems];
					
					// create key variables
					for (int j = 0; j < numItems; j++) {
						Expr item = tuple.getItem(j);
						dummyIndices[j] = emitter.getVarIndex();
						if (item instanceof IndexDef)
							((IndexDef) item).setVarIndex(dummyIndices[j]);
						else {
							// An item that is not a name is evaluated once, before the loop, and
							// each element's item must equal it.
							emitter.emit(item);
							
							// autobox element if numeric
							if (item.getType() == Types.NUMERIC)
								mv.visitMethodInsn(Opcodes.INVOKESTATIC,
												   "java/lang/Double",
												   "valueOf",
												   "(D)Ljava/lang/Double;");
							mv.visitVarInsn(Opcodes.ASTORE, dummyIndices[j]);
							
							// use negative index to mark key item as literal
							dummyIndices[j] = -dummyIndices[j];
						}
					}
				}
			}

			// get iterator
			mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "java/util/Set",
							   "iterator", "()Ljava/util/Iterator;");
			iterators[i] = emitter.getVarIndex();
			mv.visitVarInsn(Opcodes.ASTORE, iterators[i]);
			
			// jump to iteration check of this part
			checks[i] = new Label();
			// Jumping to the hasNext check first means an empty set runs the body zero times.
			mv.visitJumpInsn(Opcodes.GOTO, checks[i]);
			bodies[i] = new Label();
			mv.visitLabel(bodies[i]);
			
			// get next element
			mv.visitVarInsn(Opcodes.ALOAD, iterators[i]);
			mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "java/util/Iterator",
							   "next", "()Ljava/lang/Object;");
			// Records that the stack top is already a Tuple, so the insert path below does not
			// cast it again.
			boolean cast = false;
			
			// retrieve elements in key
			if (dummyIndices != null)
				if (dummyIndices.length != 1) {
					// cast element to Tuple
					mv.visitTypeInsn(Opcodes.CHECKCAST, "sampl/Tuple");
					cast = true;
					for (int j = 0; j < dummyIndices.length; j++) {
						// get element
						mv.visitInsn(Opcodes.DUP);
						mv.visitIntInsn(Opcodes.BIPUSH, j);
						mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL,
										   "sampl/Tuple", "get",
										   "(I)Ljava/lang/Object;");
						
						// A positive slot binds the item. A negative slot compares it: on mismatch
						// the tuple is popped so the stack is empty at the check label, and the
						// element is skipped. A null tuple item throws here.
						if (dummyIndices[j] > 0)
							mv.visitVarInsn(Opcodes.ASTORE, dummyIndices[j]);
						else {
							mv.visitVarInsn(Opcodes.ALOAD, -dummyIndices[j]);
							mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL,
											   "java/lang/Object",
											   "equals",
											   "(Ljava/lang/Object;)Z");
							Label endCheck = new Label();
							mv.visitJumpInsn(Opcodes.IFNE, endCheck);
							mv.visitInsn(Opcodes.POP);
							mv.visitJumpInsn(Opcodes.GOTO, checks[i]);
							mv.visitLabel(endCheck);
						}
					}
				} else {
					// store element
					mv.visitInsn(Opcodes.DUP);
					mv.visitVarInsn(Opcodes.ASTORE, dummyIndices[0]);
				}
			
			// add elements to key builder array
			if (numParts == 1) {
				mv.visitVarInsn(Opcodes.ASTORE, keyVar);
				break;
			} else if (partDimension == 1) {
				// The element is parked in a temporary so the stack can be reordered to array,
				// index, value for AASTORE.
				mv.visitVarInsn(Opcodes.ASTORE, partialKeyVar);
				mv.visitVarInsn(Opcodes.ALOAD, keyBuilderVar);
				mv.visitIntInsn(Opcodes.BIPUSH, partOffset);
				mv.visitVarInsn(Opcodes.ALOAD, partialKeyVar);
				mv.visitInsn(Opcodes.AASTORE);
			} else {
				// A multi-dimensional part is spread into the array from partOffset. With parts of
				// dimension 1 and 2, they fill slot 0 and slots 1-2 of a 3-slot array.
				if (!cast)
					mv.visitTypeInsn(Opcodes.CHECKCAST, "sampl/Tuple");
				mv.visitVarInsn(Opcodes.ALOAD, keyBuilderVar);
				mv.visitIntInsn(Opcodes.BIPUSH, partOffset);
				mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "sampl/Tuple",
								   "insert", "([Ljava/lang/Object;I)V");
			}
			
			// advance to next part starting position in key builder array
			partOffset += partDimension;
		}
		
		// emit condition for current level of nesting
		if (condition != null) {
			// The condition is tested after all loops are open; false skips the body via the
			// innermost check label.
			emitter.emitLogical(condition);
			mv.visitJumpInsn(Opcodes.IFEQ, getCheckLabel());
		}
	}
	
	/**
	 * Emits bytecode at the end of the containing scope.
	 */
	void end() {
		MethodVisitor mv = emitter.getMethodVisitor();
		
		// close loops, innermost first
		for (int i = parts.size() - 1; i >= 0; i--) {
			// emit markers
			mv.visitLabel(checks[i]);
			
			// check for next element
			mv.visitVarInsn(Opcodes.ALOAD, iterators[i]);
			mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "java/util/Iterator",
							   "hasNext", "()Z");
			// When exhausted, control falls through to the enclosing part's check label, emitted
			// next; the outermost loop falls out of the scope.
			mv.visitJumpInsn(Opcodes.IFNE, bodies[i]);
		}
	}
	
}

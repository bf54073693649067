// Stand-in for zinutils' ByteCodeCreator (the maker's utility library, not fetched): writes, with ASM, the real class
// of an FL type as the FLAS compiler stand-in makes it: a subclass of JVMFieldsContainerWrapper whose constructor
// takes the FLEvalContext, with a public static final String per constant.
package org.zinutils.bytecode;

import java.util.LinkedHashMap;
import java.util.Map;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

public class ByteCodeCreator {
	private final String name;
	private final Map<String, String> constants = new LinkedHashMap<>();

	ByteCodeCreator(String name) {
		this.name = name;
	}

	public String getCreatedName() {
		return name;
	}

	public void defineConstant(String field, String value) {
		constants.put(field, value);
	}

	public byte[] generate() {
		ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
		String sup = "org/flasck/jvm/fl/JVMFieldsContainerWrapper";
		cw.visit(Opcodes.V17, Opcodes.ACC_PUBLIC | Opcodes.ACC_SUPER, name.replace('.', '/'), null, sup, null);
		for (Map.Entry<String, String> e : constants.entrySet())
			cw.visitField(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC | Opcodes.ACC_FINAL, e.getKey(), "Ljava/lang/String;", null, e.getValue()).visitEnd();
		MethodVisitor mv = cw.visitMethod(Opcodes.ACC_PUBLIC, "<init>", "(Lorg/flasck/jvm/FLEvalContext;)V", null, null);
		mv.visitCode();
		mv.visitVarInsn(Opcodes.ALOAD, 0);
		mv.visitVarInsn(Opcodes.ALOAD, 1);
		mv.visitLdcInsn(name);
		mv.visitMethodInsn(Opcodes.INVOKESPECIAL, sup, "<init>", "(Lorg/flasck/jvm/FLEvalContext;Ljava/lang/String;)V", false);
		mv.visitInsn(Opcodes.RETURN);
		mv.visitMaxs(0, 0);
		mv.visitEnd();
		cw.visitEnd();
		return cw.toByteArray();
	}
}

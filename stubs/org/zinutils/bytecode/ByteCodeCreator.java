// Stand-in for zinutils' ByteCodeCreator (the maker's utility library, not fetched): writes a real class with ASM,
// a public class with a no-argument constructor and a public static final String constant per field.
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
		cw.visit(Opcodes.V17, Opcodes.ACC_PUBLIC | Opcodes.ACC_SUPER, name.replace('.', '/'), null, "java/lang/Object", null);
		for (Map.Entry<String, String> e : constants.entrySet())
			cw.visitField(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC | Opcodes.ACC_FINAL, e.getKey(), "Ljava/lang/String;", null, e.getValue()).visitEnd();
		MethodVisitor mv = cw.visitMethod(Opcodes.ACC_PUBLIC, "<init>", "()V", null, null);
		mv.visitCode();
		mv.visitVarInsn(Opcodes.ALOAD, 0);
		mv.visitMethodInsn(Opcodes.INVOKESPECIAL, "java/lang/Object", "<init>", "()V", false);
		mv.visitInsn(Opcodes.RETURN);
		mv.visitMaxs(0, 0);
		mv.visitEnd();
		cw.visitEnd();
		return cw.toByteArray();
	}
}

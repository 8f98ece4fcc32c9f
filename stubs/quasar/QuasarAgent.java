// Replaces R3's Quasar fork, which no registry here serves. The build runs this file to make target/quasar.jar,
// the -javaagent and quasar-core of the node run in tests and the example: upstream quasar-core 0.8.0 with its
// bundled ASM 7 swapped for ASM 9.7 (relocated to co.paralleluniverse.asm) and its ASM api levels raised to ASM9,
// so that it can instrument Java 17 classes. It takes those jars from its classpath; the argument is the jar to write.
import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.Remapper;

public class QuasarAgent {
    public static void main(String[] args) throws Exception {
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(args[0]))) {
            for (String part : System.getProperty("java.class.path").split(File.pathSeparator)) {
                boolean quasar = part.contains("quasar-core-0.8.0");
                if (!quasar && !part.contains("org/ow2/asm")) continue;
                try (JarFile jar = new JarFile(part)) {
                    for (ZipEntry entry : Collections.list(jar.entries())) {
                        String name = entry.getName();
                        if (entry.isDirectory() || name.startsWith("co/paralleluniverse/asm/")
                                || name.endsWith("module-info.class") || !quasar && !name.endsWith(".class")) continue;
                        byte[] bytes = jar.getInputStream(entry).readAllBytes();
                        out.putNextEntry(new ZipEntry(name.replace("org/objectweb/asm/", "co/paralleluniverse/asm/")));
                        out.write(name.endsWith(".class") ? transform(bytes, quasar) : bytes);
                    }
                }
            }
        }
    }

    private static byte[] transform(byte[] bytes, boolean quasar) {
        ClassWriter writer = new ClassWriter(0);
        ClassVisitor visitor = quasar ? new ClassVisitor(Opcodes.ASM9, writer) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
                return new MethodVisitor(Opcodes.ASM9, super.visitMethod(access, name, descriptor, signature, exceptions)) {
                    @Override
                    public void visitLdcInsn(Object value) {
                        super.visitLdcInsn(value.equals(Opcodes.ASM5) || value.equals(Opcodes.ASM7) ? Opcodes.ASM9 : value);
                    }
                };
            }
        } : new ClassRemapper(writer, new Remapper() {
            @Override
            public String map(String name) {
                return name.startsWith("org/objectweb/asm/") ? "co/paralleluniverse/asm/" + name.substring(18) : name;
            }
        });
        new ClassReader(bytes).accept(visitor, 0);
        return writer.toByteArray();
    }
}

/*
 * Checks that KNEAcclerateTransformer rewrites the bytes of jdk.internal.misc.Unsafe and
 * java.nio.HeapByteBuffer and asks for those classes to be retransformed. It also checks that it
 * returns null and asks for nothing for String. Class bytes are read from the system class
 * loader's resources.
 */
package org.zenrovel.acclerate;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import javassist.ClassPool;

import org.junit.jupiter.api.Test;

class KNEAcclerateTransformerTest {

    private static byte[] classBytes(String internalName) throws IOException {
        try (InputStream in = ClassLoader.getSystemResourceAsStream(internalName + ".class")) {
            return in.readAllBytes();
        }
    }

    @Test
    void rewritesUnsafeAndHeapByteBufferOnly() throws Exception {
        KNEAcclerateTransformer transformer = new KNEAcclerateTransformer();
        for (String name : new String[] {"jdk/internal/misc/Unsafe", "java/nio/HeapByteBuffer"}) {
            byte[] original = classBytes(name);
            // Loader, class object and protection domain are null, so only the name and the bytes
            // are passed in.
            byte[] rewritten = transformer.transform(null, name, null, null, original);
            assertNotNull(rewritten, name);
            // Bytes that differ from the input show that the class was rewritten, not just handed
            // back.
            assertFalse(Arrays.equals(original, rewritten), name);
            assertTrue(transformer.needRetransform(Class.forName(name.replace('/', '.'))));
        }
        // A null result means the class is left unchanged, as ClassFileTransformer defines it.
        assertNull(transformer.transform(null, "java/lang/String", null, null, classBytes("java/lang/String")));
        assertFalse(transformer.needRetransform(String.class));
        // the bytes of each class leave the shared pool's class path once it is done
        assertFalse(ClassPool.getDefault().toString().contains("byte[]:"), ClassPool.getDefault().toString());
    }
}

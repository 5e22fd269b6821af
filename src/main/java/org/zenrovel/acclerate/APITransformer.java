/*
 * Callback contract for rewriting one loaded Javassist class, given the class loader defining it.
 */
package org.zenrovel.acclerate;

import javassist.CannotCompileException;
import javassist.CtClass;
import javassist.NotFoundException;

public interface APITransformer {
    void transformAPI(CtClass ctc,ClassLoader loader) throws CannotCompileException, NotFoundException;
}

package com.oracle.nashorn.codegen;

import org.objectweb.asm.Opcodes;

/**
 * The JVM opcodes and flags, under the name the code generator uses for them.
 */
interface Constants extends Opcodes {
}

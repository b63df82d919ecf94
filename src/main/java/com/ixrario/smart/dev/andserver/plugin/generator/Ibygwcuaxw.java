/*
 * Declares an empty final class with no members or behavior.
 */
package com.ixrario.smart.dev.andserver.plugin.generator;

public final class Ibygwcuaxw {
}

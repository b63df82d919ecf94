/*
 * Subclass of the androidx FileProvider that adds no behavior of its own.
 */
package com.ixrario.smart.dev.provider

import androidx.core.content.FileProvider

class MainFileProvider : FileProvider() {
}

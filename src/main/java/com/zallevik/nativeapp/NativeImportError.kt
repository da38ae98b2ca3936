/*
 * An exception subclass that carries only a message, with no cause attached.
 */
package com.zallevik.nativeapp

class NativeImportError(message: String) : Exception(message)

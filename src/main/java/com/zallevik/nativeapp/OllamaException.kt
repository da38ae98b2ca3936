/*
 * Failure with a readable message from the model host, sync peers, update server or catalog.
 */
package com.zallevik.nativeapp

class OllamaException(message: String) : Exception(message)

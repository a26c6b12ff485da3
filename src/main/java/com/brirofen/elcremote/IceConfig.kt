/*
 * Groups ICE server URLs with an optional username and credential.
 */
package com.brirofen.elcremote

data class IceConfig(val urls: List<String>, val username: String?, val credential: String?)

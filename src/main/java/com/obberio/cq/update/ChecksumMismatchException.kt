/*
 * Defines a message-carrying IOException subtype, so any IOException handler also catches it.
 */
package com.obberio.cq.update

import java.io.IOException

class ChecksumMismatchException(message: String) : IOException(message)

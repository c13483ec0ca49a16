/*
 * IllegalArgumentException subclass carrying only a message, so handlers for
 * IllegalArgumentException also catch it.
 */
package app.superchat.messaging.domain

class InvalidMessageContract(message: String) : IllegalArgumentException(message)

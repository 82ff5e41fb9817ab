/*
 * Defines exactly three possible outcomes of an authentication check.
 */
package com.welriro.auth

/**
 * Sealed, so a match over these outcomes can be checked for exhaustiveness.
 */
sealed trait AuthResult
case object Forbidden extends AuthResult
case object Unauthorized extends AuthResult
case object Ok extends AuthResult

package com.welriro.auth.utils

import java.io.Serializable
import java.util.UUID

import org.slf4j.LoggerFactory

import scala.util.{Failure, Success, Try}

object UUIDUtil {
  private val logger = LoggerFactory.getLogger(getClass)
  /**
   * Converts the given identifier into a uuid.
   *
   * @param sessionId the session identifier; may be null
   * @return the uuid, or None if the input is null or cannot be converted
   */
  def toUuid(sessionId: Serializable): Option[UUID] = Option(sessionId).flatMap {
    case uuid: UUID =>
      Some(uuid)
    case sid: String =>
      getUUID(sid)
    // Any other Serializable type gives None with a warning instead of an exception.
    case s =>
      logger.warn(s"Specified sessionId:$s is of type [${sessionId.getClass.getName}]. Only UUIDs and UUID strings are supported.")
      None
  }

  /**
   * Uppercase hex input returns None, because UUID.toString always yields lowercase; a null string
   * makes fromString throw and ends in the logged None branch.
   */
  def getUUID(string: String): Option[UUID] = Try(UUID.fromString(string)) match {
    case Success(uuid) =>
      // UUID.fromString is not strict and allows UUIDs with less than 36 characters, which is wrong
      if(uuid.toString == string.trim) Some(uuid) else None
    case Failure(th) =>
      logger.error(s"Unable to parse(string to UUID) sessionId:$string.",th)
      None
  }

}

/*
 * Saves a Shiro SimpleSession to three Cassandra tables, and each write carries a four-hour TTL,
 * so rows expire unless they are written again. SessionDetail bundles the session with its refresh
 * token, secret, vendor id and expiry flag. SessionTTLManager prepares its three statements once
 * at construction, and each update method binds one of them and runs it asynchronously. The
 * methods share only those prepared statements and can be called in any order. They return nothing
 * useful to callers, so a failed write shows up only as a warn log.
 */
package com.welriro.auth.model

import java.nio.ByteBuffer
import java.util.UUID
import java.util.concurrent.Executor
import scala.collection.JavaConverters._
import com.datastax.driver.core.Session
import com.welriro.auth.AuthResult
import com.welriro.auth.Java2Scala._
import com.welriro.auth.utils.UUIDUtil
import org.apache.shiro.io.DefaultSerializer
import org.apache.shiro.session.mgt.SimpleSession
import org.slf4j.LoggerFactory

import scala.concurrent.ExecutionContext
import scala.util.{Success, Failure}
import scala.collection.JavaConversions.mapAsScalaMap

case class SessionDetail(id: UUID, isExpired: Boolean, refreshToken: UUID, session: SimpleSession, sessionSecret: UUID, vendorId: Long)

case class SessionResponse(response: AuthResult, sessionDetail: Option[SessionDetail])

class SessionTTLManager(dbSession: Session)(implicit val ec: ExecutionContext, val ex: Executor) {

  /**
   * 3600 * 4 = 14400 seconds, used as the TTL in all three statements, so every update restarts
   * the row's expiry clock.
   */
  private val timeoutInSeconds = 3600 * 4 // 4 hours
  private val keyspace = "shirosessions"
  private val sessionTableName = "sessions"
  private val userSessionsTableName = "usersessions"
  private val sessionAttributesTable = "session_attributes"
  private val serializer = new DefaultSerializer[SimpleSession]()
  private val logger = LoggerFactory.getLogger(classOf[SessionTTLManager])

  /**
   * Preparing happens in the constructor, so dbSession must already be connected and the keyspace
   * and tables must exist when this object is built.
   */
  private val sessionUpdatePS = dbSession.prepare(
    s"UPDATE $keyspace.$sessionTableName USING TTL ? " +
      "SET  expired = ?," +
      "serialized_value = ? ," +
      s"vendorid = ? ," +
      s"refreshToken = ? ," +
      s"sessionSecret = ? " +
      s"WHERE id = ?")

  private val userSessionUpdatePS = dbSession.prepare(s"UPDATE $keyspace.$userSessionsTableName USING TTL ? SET customerid = ? WHERE sessionid = ?")

  private val sessionAttributesUpdatePS = dbSession.prepare(
    s"INSERT INTO $keyspace.$sessionAttributesTable" +
      "(id," +
      "attributes) " +
      "values(?, ?) USING TTL ?")

  def updateSession(sessionDetail: SessionDetail) = {
    val serialized = serializer.serialize(sessionDetail.session)
    val bytes = ByteBuffer.wrap(serialized)
    // Bound values follow the placeholder order: TTL, expired, serialized bytes, vendorid,
    // refreshToken, sessionSecret, id. The type ascriptions box the Scala primitives into the Java
    // types the driver binds.
    dbSession.executeAsync(sessionUpdatePS.bind(timeoutInSeconds: Integer, sessionDetail.isExpired: java.lang.Boolean, bytes, sessionDetail.vendorId: java.lang.Long, sessionDetail.refreshToken, sessionDetail.sessionSecret, sessionDetail.id)).onComplete {
      case Success(e) =>
        logger.debug(s"reinserted session details for sessionKey: ${sessionDetail.id}")
      case Failure(err: Throwable) =>
        logger.warn(s"reinsertion failed for sessionKey: ${sessionDetail.id}", err)
    }
  }

  // Refreshes the TTL of the user-session mapping
  def updateUserSession(sessionDetail: SessionDetail) = {
    // This table is keyed by the Shiro session's own id rather than sessionDetail.id, and nothing
    // is written when toUuid yields no value.
    UUIDUtil.toUuid(sessionDetail.session.getId()).foreach { sessionId =>
      dbSession.executeAsync(userSessionUpdatePS.bind(timeoutInSeconds: Integer, sessionDetail.session.getAttribute("customer"), sessionId)).onComplete {
        case Success(e) =>
          logger.debug(s"reinserted user-session details for sessionKey: ${sessionDetail.id}")
        case Failure(err: Throwable) =>
          logger.warn(s"reinsertion failed for sessionKey: ${sessionDetail.id}", err)
      }
    }
  }

  def updateSessionAttributes(sessionDetail: SessionDetail) {
    // Every key and value is stored as its toString, so an Integer attribute 5 is stored as "5".
    val attributes = mapAsScalaMap(sessionDetail.session.getAttributes).map {
      case (k, v) => k.toString -> v.toString
    }.toMap

    // The TTL comes last here because this statement puts USING TTL after the values clause.
    dbSession.executeAsync(sessionAttributesUpdatePS.bind(sessionDetail.id, attributes.asJava, timeoutInSeconds: Integer)).onComplete {
      case Success(e) =>
        logger.debug(s"reinserted sessionAttributes for sessionKey: ${sessionDetail.id}")
      case Failure(err: Throwable) =>
        logger.warn(s"reinsertion of sessionAttributes failed for sessionKey: ${sessionDetail.id}", err)
    }
  }

}

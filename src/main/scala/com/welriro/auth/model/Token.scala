/*
 * Looks up an access token in oauth.access_token and returns its attributes as a TokenAttribute.
 * init must run before getTokenAttributes, because it prepares the query and stores the session
 * and execution contexts that the later calls read. An empty token gives Left(Forbidden) without a
 * query. A token with no row gives Left(Unauthorized), and a found row gives Right.
 */
package com.welriro.auth.model

import java.util.concurrent.Executor

import com.datastax.driver.core.{PreparedStatement, Row, Session}
import com.welriro.auth.{AuthResult, Forbidden, Java2Scala, Unauthorized}
import org.slf4j.LoggerFactory

import scala.collection.JavaConverters._
import scala.concurrent.{ExecutionContext, Future}

object TokenManager {
  private val logger = LoggerFactory.getLogger(this.getClass)
  private val keyspace = "oauth"
  private val table = "access_token"

  /**
   * These stay null until init runs.
   */
  private var selectTokenRow: PreparedStatement = _
  private var session: Session = _
  private implicit var ec: ExecutionContext = _
  private implicit var ex: Executor = _

  def init(session: Session, ec: ExecutionContext, ex: Executor): Unit = {
    selectTokenRow = session.prepare(s"select access_token, attributes from $keyspace.$table where access_token = ?")
    this.session = session
    this.ec = ec
    this.ex = ex
  }

  def getTokenAttributes(accessToken: String): Future[Either[AuthResult, TokenAttribute]] = {
    // An empty token "" is rejected here, so no database round trip is made.
    if (accessToken.isEmpty)
      Future(Left(Forbidden))
    else
      fetchTokenAttributes(accessToken).map {
        case Some(ta) => Right(ta)
        case None =>
          logger.warn("Invalid access-token")
          Left(Unauthorized)
      }
  }

  /**
   * ResultSet.one() returns null when no row matches, and Option maps that to None. Only the first
   * row is read.
   */
  private def fetchTokenAttributes(token: String): Future[Option[TokenAttribute]] =
    Java2Scala.asScala(session.executeAsync(selectTokenRow.bind(token)))
      .map(rows => Option(rows.one()).map(toTokenAttribute))

  private def toTokenAttribute(row: Row) : TokenAttribute =
     // The driver's Java map is copied into an immutable Scala Map.
     TokenAttribute(row.getString("access_token"), row.getMap("attributes", classOf[String], classOf[String]).asScala.toMap)
}

case class TokenAttribute(token : String, attributes: Map[String, String])

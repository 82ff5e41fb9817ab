/*
 * Authenticates requests against sessions stored in a Cassandra table. initialize has to run
 * first: it stores the driver session, prepares the select-by-id statement, sets both executors
 * and compiles each partner's blocked URL patterns. getSession and getSessionDetail parse the key
 * as a UUID, run that statement asynchronously and deserialize the stored Shiro session blob. The
 * authenticate methods then check the URL block list and three SHA-1 hashes of session attributes
 * salted with the request date, mapping the outcome to Ok, Unauthorized or Forbidden.
 */
package com.welriro.auth

import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.concurrent.Executor
import java.util.regex.Pattern

import com.datastax.driver.core.{PreparedStatement, Row, Session}
import com.welriro.auth.model.{SessionResponse, SessionDetail}
import com.welriro.auth.utils.UUIDUtil
import com.typesafe.config.ConfigFactory
import org.apache.shiro.crypto.hash.Sha1Hash
import org.apache.shiro.io.DefaultSerializer
import org.apache.shiro.session.mgt.SimpleSession
import org.slf4j.LoggerFactory

import scala.concurrent.{Future, ExecutionContext}

object Auth {
  private val logger = LoggerFactory.getLogger(getClass)

  private val config = ConfigFactory.load().getConfig("authlib.cassandra")

  private val keyspace = config.getString("sessionKeyspace")
  private val table = "sessions"

  private val serializer = new DefaultSerializer[SimpleSession]()
  /**
   * Stays null until initialize assigns it, as do the prepared statement and both implicit
   * executors below.
   */
  private var session: Session = null
  
  private var _blockedUrls: Map[String, List[Pattern]] = Map.empty 

  implicit private var scalaEC: ExecutionContext = null
  implicit private var javaEC: Executor = null

  private var selectSessionPS: PreparedStatement = null
  
  def initialize(cassandraSession: Session,
      exc: ExecutionContext, ex: Executor, 
      blockedUrls: Map[String, List[String]] = Map.empty) = {
    session = cassandraSession

    selectSessionPS = session.prepare(s"select * from ${keyspace}.${table} where id = ?")
    
    scalaEC = exc
    javaEC = ex
    
    // Patterns are compiled once here so each authenticate call only runs matchers; each partner
    // id maps to its own list.
    _blockedUrls = blockedUrls map {
      case (k, v) => 
        (k -> (v map (_.r.pattern)))
    }
  }

  private def isPartnerValid(credential: Credential, session: SimpleSession): Boolean = {
    val isPartnerValid = isHashValid(credential.partnerHash,
      session.getAttribute("partnerId").toString, credential.requestDate)

    if (!isPartnerValid) {
      logger.warn(s"Invalid partner-SHA for ${credential}")
    }

    isPartnerValid
  }

  private def isLocalValid(credential: Credential, session: SimpleSession): Boolean = {
    val isLocalValid = isHashValid(credential.localIdHash,
      session.getAttribute("localId").toString, credential.requestDate)

    if (!isLocalValid) {
      logger.warn(s"Invalid Local-SHA for ${credential}")
    }

    isLocalValid
  }

  private def isSecretValid(credential: Credential, session: SimpleSession): Boolean = {
    val isSecretValid = isHashValid(credential.secretHash,
      session.getAttribute("sessionSecret").toString, credential.requestDate)

    if (!isSecretValid) {
      logger.warn(s"Invalid Secret-SHA for ${credential}")
    }

    isSecretValid
  }

  /**
   * Expected value is the SHA-1 hex text of the attribute followed by the date, e.g. attribute
   * "42" and date "D" hash the string "42D"; the received hash must equal that text byte for byte.
   */
  private def isHashValid(hash: String, sessionValue: String, requestDate: String): Boolean = {
    val expectedHash = new Sha1Hash(sessionValue + requestDate).toString()
    val isHashValid = MessageDigest.isEqual(
      hash.getBytes(StandardCharsets.UTF_8),
      expectedHash.getBytes(StandardCharsets.UTF_8))

    if (!isHashValid) {
      logger.warn(s"received hash: [${hash}], salt-value: [${requestDate}]")
    }

    isHashValid
  } 

  /**
   * The && chain short-circuits, so a blocked URL skips all hash checks and the first failing hash
   * stops later checks and their warnings.
   */
  private def isSessionValid(credential: Credential, url: Option[String], session: SimpleSession) = {
    !isUrlBlockedForPartner(session, url) &&
      isPartnerValid(credential, session) &&
      isLocalValid(credential, session) &&
      isSecretValid(credential, session)
  }
  
  private def isUrlBlockedForPartner(session: SimpleSession, url: Option[String]) = {
    url match {
      case None => false
      case Some(u) => {
        val partner = session.getAttribute("partnerId").toString() 
        
        _blockedUrls get(partner) match {
          case None => false
          case Some(bu) => 
            // The pattern must match the whole URL via matches, so "/admin/.*" blocks "/admin/x"
            // but not "/v1/admin/x"; -1 means no pattern matched.
            bu indexWhere((bp: Pattern) => bp.matcher(u).matches) match {
              case -1 => false
              case _ => true
            }
        }
      }
    }
  }

  def getSession(sessionKey: String): Future[Option[SimpleSession]] = {
    import Java2Scala._

    UUIDUtil.getUUID(sessionKey) match {
      case Some(value) =>
        session.executeAsync(selectSessionPS.bind(value)) map {
          rows =>
            // one() yields null when no row has this id, which Option turns into None.
            Option(rows.one()) map {
              (row: Row) =>
                val blob = row.getBytes("serialized_value")
                // Copies only the remaining bytes; get advances the buffer's position while
                // filling the array.
                val bytes = new Array[Byte](blob.remaining())
                blob.get(bytes)
                serializer.deserialize(bytes)
            }
        }
      case None =>
        logger.warn(s"SessionKey: ${sessionKey} is invalid.")
        // A key that is not a UUID never reaches Cassandra and reads as a missing session.
        Future(None)
    }
  }

  def getSessionDetail(sessionId: String): Future[Option[SessionDetail]] = {
    import Java2Scala._

    UUIDUtil.getUUID(sessionId) match {
      case Some(value) =>
        session.executeAsync(selectSessionPS.bind(value)) map {
          rows =>
            Option(rows.one()) map {
              (row: Row) =>
                toSessionDetail(row)
            }
        }
      case None =>
        logger.warn(s"SessionId: ${sessionId} is not correct.")
        Future(None)
    }
  }

  /**
   * A null blob column gives a null session inside the detail rather than throwing.
   */
  private def getDeserializedSession(buffer: java.nio.ByteBuffer) = buffer match {
    case null => null
    case buffer: java.nio.ByteBuffer => {
      val bytes = new Array[Byte](buffer.remaining)
      buffer.get(bytes)
      serializer.deserialize(bytes)
    }
  }

  /**
   * Empty key gives Forbidden without a query, no stored session gives Forbidden, and a found
   * session failing any check gives Unauthorized.
   */
  def authenticate(creds: Credential, forUrl: Option[String] = None): Future[(AuthResult, Option[SimpleSession])] = {
    if(creds.sessionKey.isEmpty) {
      Future((Forbidden, None))
    } else {
      getSession(creds.sessionKey) map {
        case Some(s) => {
          if(isSessionValid(creds, forUrl, s))
            (Ok, Some(s))
          else
            (Unauthorized, None)
        }
        case _ => (Forbidden, None)
      }
    }
  }
  
  /**
   * Same decision flow as authenticate, but the checks run on the deserialized session inside the
   * detail and the whole detail is returned on success.
   */
  def authenticateAndGetSessionDetail(creds: Credential, forUrl: Option[String] = None): Future[SessionResponse] = {
    if(creds.sessionKey.isEmpty) {
      Future(new SessionResponse(Forbidden, None))
    } else {
      getSessionDetail(creds.sessionKey) map {
        case Some(s) => {
          if(isSessionValid(creds, forUrl, s.session))
            new SessionResponse(Ok, Some(s))
          else
            new SessionResponse(Unauthorized, None)
        }
        case _ => new SessionResponse(Forbidden, None)
      }
    }
  }

  private def toSessionDetail(row: Row): SessionDetail = {
    SessionDetail(
      row.getUUID("id"),
      row.getBool("expired"),
      row.getUUID("refreshtoken"),
      getDeserializedSession(row.getBytes("serialized_value")),
      row.getUUID("sessionsecret"),
      row.getLong("vendorid"))
  }
}

object Java2Scala {

  import java.util.concurrent.Executor

  import com.google.common.util.concurrent.{FutureCallback, Futures, ListenableFuture}

  import scala.concurrent.{Future, Promise}

  /**
   * Bridges callback completion to a promise: success or failure of the listenable future
   * completes the Scala future, with the callback run on ex.
   */
  implicit def asScala[T](listenableFuture: ListenableFuture[T])(implicit ex: Executor): Future[T] = {
    val p = Promise[T]()

    Futures.addCallback(listenableFuture, new FutureCallback[T] {
      def onSuccess(result: T): Unit = p success result

      def onFailure(t: Throwable): Unit = p failure t
    }, ex)

    p.future
  }
}

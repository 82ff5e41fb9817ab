package com.welriro.auth

import java.util.UUID

import akka.actor.ActorSystem
import com.datastax.driver.core.{Cluster, Session}
import com.welriro.auth.model.{SessionDetail, TokenManager}
import org.apache.shiro.crypto.hash.Sha1Hash
import org.apache.shiro.session.mgt.SimpleSession

import scala.collection.JavaConverters._
import scala.concurrent.duration._
import scala.concurrent.{Await, ExecutionContext, Future}
import scala.io.Source

/**
 * Does the part of a web service that calls the library: connects to the Cassandra that
 * cassandra/start runs, applies schema.cql, initialises Auth and TokenManager, stores a session,
 * then authenticates requests and looks up access tokens, printing each result.
 */
object Example {
  val ec: ExecutionContext with java.util.concurrent.Executor = ExecutionContext.global

  /** The caller's part: a Cassandra session with the schema applied, handed to Auth and TokenManager. */
  lazy val session: Session = {
    val session = Cluster.builder().addContactPoint("127.0.0.1").withPort(9042).build().connect()
    val schema = Source.fromInputStream(getClass.getResourceAsStream("/schema.cql"), "UTF-8").mkString
    schema.split(";").map(_.trim).filter(_.nonEmpty).foreach(session.execute)
    Auth.initialize(session, ec, ec, Map("partner-1" -> List("/admin/.*")))
    TokenManager.init(session, ec, ec)
    session
  }
  lazy val actorSystem: ActorSystem = ActorSystem("example")
  lazy val sessionActorManager = new SessionActorManager(session, 2, None, actorSystem, ec, ec)

  def await[T](future: Future[T]): T = Await.result(future, 10.seconds)

  /** Polls until read gives a value: the library's writes are not awaited. */
  def eventually[T](read: => Option[T]): T =
    Iterator.continually { val value = read; if (value.isEmpty) Thread.sleep(100); value }
      .take(100).collectFirst { case Some(value) => value }
      .getOrElse(throw new AssertionError("the write did not show within 10 s"))

  /** A session as the sign-in service would build it, with the attributes that Auth checks. */
  def newSession(attributes: (String, Any)*): SessionDetail = {
    val id = UUID.randomUUID()
    val shiroSession = new SimpleSession()
    shiroSession.setId(id)
    Seq("sessionSecret" -> "secret-1", "partnerId" -> "partner-1", "localId" -> "local-1") ++ attributes foreach {
      case (key, value) => shiroSession.setAttribute(key, value)
    }
    SessionDetail(id, false, UUID.randomUUID(), shiroSession, UUID.randomUUID(), 42L)
  }

  /** Stores the session through the actors and waits until Auth can read it. */
  def store(detail: SessionDetail): SessionDetail = {
    sessionActorManager.reinsertData(detail)
    eventually(await(Auth.getSession(detail.id.toString)))
    detail
  }

  def credential(sessionKey: String, requestDate: String,
                 secret: String = "secret-1", partner: String = "partner-1", local: String = "local-1") =
    Credential(sessionKey, new Sha1Hash(secret + requestDate).toString, new Sha1Hash(partner + requestDate).toString,
      new Sha1Hash(local + requestDate).toString, requestDate)

  def main(args: Array[String]): Unit = {
    val detail = store(newSession("customer" -> "customer-1"))
    val date = "2026-12-14T10:00:00Z"
    val id = detail.id.toString
    println("right hashes:     " + await(Auth.authenticate(credential(id, date), Some("/orders")))._1)
    println("blocked URL:      " + await(Auth.authenticate(credential(id, date), Some("/admin/users")))._1)
    println("wrong secret:     " + await(Auth.authenticate(credential(id, date, secret = "guess"), None))._1)
    println("unknown session:  " + await(Auth.authenticate(credential(UUID.randomUUID().toString, date), None))._1)

    session.execute("INSERT INTO oauth.access_token (access_token, attributes) VALUES (?, ?)",
      "token-1", Map("scope" -> "read", "client" -> "web").asJava)
    println("stored token:     " + await(TokenManager.getTokenAttributes("token-1")))
    println("unknown token:    " + await(TokenManager.getTokenAttributes("token-2")))

    await(actorSystem.terminate())
    session.getCluster.close()
  }
}

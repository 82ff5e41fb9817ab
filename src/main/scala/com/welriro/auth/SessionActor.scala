/*
 * Refreshes stored session data by sending each SessionDetail through a router to a pool of
 * SessionActor instances. SessionActorManager builds one SessionTTLManager over the database
 * session and a routing actor from actorCount, the routing logic and that manager. reinsertData
 * only enqueues a message and returns before any update runs. Each SessionActor updates the
 * session and its attributes, then the user session only when a customer attribute is set.
 */
package com.welriro.auth

import akka.actor.{Actor, ActorSystem, Props}
import com.datastax.driver.core.Session
import com.welriro.auth.model.{SessionDetail, SessionTTLManager}
import org.slf4j.{Logger, LoggerFactory}
import akka.routing._

import scala.concurrent.ExecutionContext

class SessionActorManager(dbSession: Session ,actorCount: Int, routingLogic: Option[RoutingLogic], actorSystem: ActorSystem,
                          ec: ExecutionContext, ex: java.util.concurrent.Executor) {

  /**
   * Round-robin is used when the caller passes None.
   */
  private val logic: RoutingLogic = routingLogic.getOrElse(RoundRobinRoutingLogic())
  private val sessionTTLManager: SessionTTLManager = new SessionTTLManager(dbSession)(ec, ex)

  private val routingActor = actorSystem.actorOf(RoutingActor.props(actorCount, logic, sessionTTLManager))

  /**
   * Fire-and-forget: no reply or failure reaches the caller.
   */
  def reinsertData(sessionDetail: SessionDetail): Unit = {
    routingActor ! sessionDetail
  }

}

class SessionActor(sessionManager: SessionTTLManager) extends Actor  {
  private val logger: Logger = LoggerFactory.getLogger(classOf[SessionActor])

  override def receive: Receive = {
    case sessionDetail: SessionDetail =>
      logger.debug("message received by session actor :"+sessionDetail)
      updateSessionTTL(sessionDetail)
    // Any other message is logged and dropped, so the actor never fails on an unexpected type.
    case msg: Any =>
      logger.warn(s"${self} received undefined message from ${sender()} is: $msg")
  }

  /**
   * The session and attribute updates always run, and in this order. The user-session update is
   * conditional and runs last.
   */
  private def updateSessionTTL(sessionDetails: SessionDetail): Unit = {

    sessionManager.updateSession(sessionDetails)
    sessionManager.updateSessionAttributes(sessionDetails)
    if (requiredUserSessionUpdate(sessionDetails)) {
      sessionManager.updateUserSession(sessionDetails)
    }

  }

  /**
   * Option turns a null attribute into None, so a missing customer yields false.
   */
  private def requiredUserSessionUpdate(sd: SessionDetail): Boolean = {
    //User session is updated only when the session carries a customer attribute.
    Option(sd.session.getAttribute("customer")).nonEmpty
  }

}

object SessionActor{
  def props(ttlManager: SessionTTLManager):Props = Props(new SessionActor(ttlManager))
}

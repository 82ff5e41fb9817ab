package com.welriro.auth

import akka.routing._

import akka.actor._
import com.welriro.auth.model.SessionTTLManager
import org.slf4j.{Logger, LoggerFactory}

/**
  * Routes every incoming message to a pool of session actors.
  * @param actorCount The number of session actors to route to
  * @param routingLogic The logic we will route with
  * @param sessionManager The session manager handed to each session actor
  */
class RoutingActor(actorCount: Int,
                   routingLogic: RoutingLogic,
                   sessionManager: SessionTTLManager) extends Actor {

    private val logger: Logger = LoggerFactory.getLogger(classOf[RoutingActor]);

    private val actorSystem = context.system

    private val sessionRouter = {
        // Created through the actor system, so routees are top-level actors, not children;
        // stopping this router leaves them running. A count below one yields no routees.
        val sessionRoutee = for (i ← 1 to actorCount) yield ActorRefRoutee(
            actorSystem.actorOf(props = SessionActor.props(sessionManager))
        )
        Router(routingLogic, sessionRoutee)
    }
    /**
      * What we actually do if we're a routing Actor.
      */
    def receive: Receive = {
        case x => {
            logger.debug(s"Message received from ${sender()} by RoutingActor is : $x")
            // Passing the original sender lets session actors reply straight to the requester.
            sessionRouter.route(x, sender()) }
    }
}

object RoutingActor {
    def props(actorCount: Int, logic: RoutingLogic, sm: SessionTTLManager): Props = Props(
        new RoutingActor(actorCount, logic, sm)
    )
}

/*
 * Checks Auth against one session stored through Example, with credentials built from that
 * session's secret, partner and local values hashed together with a fixed request date. The stored
 * session is lazy, so Cassandra is connected and the row written only when a test first uses it.
 * JUnit makes a new instance for each test method, so each test stores its own session. Right
 * hashes give Ok and the session. Any wrong hash, or a URL matched by partner-1's "/admin/.*"
 * entry in Example's initialize call, gives Unauthorized. An empty, malformed or unknown key gives
 * Forbidden, and neither result returns a session.
 */
package com.welriro.auth

import java.util.UUID

import com.welriro.auth.Example._
import com.welriro.auth.model.SessionResponse
import org.junit.Assert._
import org.junit.Test

class AuthTest {
  private val date = "2026-12-14T10:00:00Z"
  private lazy val stored = store(newSession("customer" -> "customer-1"))
  private lazy val id = stored.id.toString

  @Test def authenticatesRightHashes(): Unit = {
    val (result, session) = await(Auth.authenticate(credential(id, date), Some("/orders")))
    assertEquals(Ok, result)
    assertEquals(stored.id, session.get.getId)
  }

  @Test def wrongHashOrBlockedUrlIsUnauthorized(): Unit = {
    // Each case changes one input and keeps the rest right, so a failure points at that single
    // check.
    Seq(credential(id, date, secret = "guess") -> None,
      credential(id, date, partner = "partner-2") -> None,
      credential(id, date, local = "local-2") -> None,
      credential(id, date) -> Some("/admin/users")) foreach {
      case (creds, url) => assertEquals(s"$creds $url", (Unauthorized, None), await(Auth.authenticate(creds, url)))
    }
  }

  @Test def emptyMalformedOrUnknownKeyIsForbidden(): Unit = {
    // An upper-cased id is treated as malformed rather than as an unknown session, so it is
    // Forbidden like the empty key.
    Seq("", id.toUpperCase, UUID.randomUUID().toString) foreach { key =>
      assertEquals(key, (Forbidden, None), await(Auth.authenticate(credential(key, date))))
    }
  }

  @Test def authenticateAndGetSessionDetail(): Unit = {
    val response = await(Auth.authenticateAndGetSessionDetail(credential(id, date), Some("/orders")))
    assertEquals(SessionResponse(Ok, Some(stored)), response)
    assertEquals(stored.session.getAttributes, response.sessionDetail.get.session.getAttributes)
    assertEquals(SessionResponse(Unauthorized, None),
      await(Auth.authenticateAndGetSessionDetail(credential(id, date, secret = "guess"))))
    assertEquals(SessionResponse(Forbidden, None),
      await(Auth.authenticateAndGetSessionDetail(credential(UUID.randomUUID().toString, date))))
  }

  @Test def readsStoredSessionsOnly(): Unit = {
    assertEquals(stored.session.getAttributes, await(Auth.getSession(id)).get.getAttributes)
    assertEquals(Some(stored), await(Auth.getSessionDetail(id)))
    Seq(UUID.randomUUID().toString, "not-a-uuid") foreach { key =>
      assertEquals(None, await(Auth.getSession(key)))
      assertEquals(None, await(Auth.getSessionDetail(key)))
    }
  }

  /**
   * Credential refuses a null hash by throwing AssertionError as soon as it is built.
   */
  @Test(expected = classOf[AssertionError])
  def credentialRefusesNull(): Unit = Credential(id, null, "", "", date)
}

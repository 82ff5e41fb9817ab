/*
 * Checks that reinsertData writes a session to the sessions, session_attributes and usersessions
 * tables. Every column is written with a TTL of about 14400 seconds. Attribute values are stored
 * as strings, so the Int 3 under "visits" is read back as "3".
 */
package com.welriro.auth

import com.datastax.driver.core.Row
import com.welriro.auth.Example._
import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConverters._

class SessionActorManagerTest {
  /**
   * The writes are not awaited, so this polls until one() gives a row. Option turns its null
   * result into None.
   */
  private def row(cql: String, id: java.util.UUID): Row = eventually(Option(session.execute(cql, id).one()))

  /**
   * The window allows up to 100 seconds between the write and this read: 14400 - 14300 = 100.
   */
  private def assertTtl(ttl: Int): Unit = assertTrue(s"TTL $ttl", ttl > 14300 && ttl <= 14400)

  @Test def reinsertDataRefreshesEveryTable(): Unit = {
    val detail = store(newSession("customer" -> "customer-1", "visits" -> 3))
    assertEquals(Some(detail), await(Auth.getSessionDetail(detail.id.toString)))
    assertTtl(row("SELECT TTL(expired) FROM shirosessions.sessions WHERE id = ?", detail.id).getInt(0))

    val attributes = row("SELECT attributes, TTL(attributes) FROM shirosessions.session_attributes WHERE id = ?", detail.id)
    assertEquals(Map("sessionSecret" -> "secret-1", "partnerId" -> "partner-1", "localId" -> "local-1",
      "customer" -> "customer-1", "visits" -> "3"), attributes.getMap(0, classOf[String], classOf[String]).asScala)
    attributes.getList(1, classOf[Integer]).asScala.foreach(ttl => assertTtl(ttl))

    val user = row("SELECT customerid, TTL(customerid) FROM shirosessions.usersessions WHERE sessionid = ?", detail.id)
    assertEquals("customer-1", user.getString(0))
    assertTtl(user.getInt(1))
  }
}

/*
 * Inserts a token row straight into oauth.access_token. A known token gives Right with its
 * attribute map, an unknown one Left(Unauthorized), and an empty string Left(Forbidden).
 */
package com.welriro.auth.model

import com.welriro.auth.Example._
import com.welriro.auth.{Forbidden, Unauthorized}
import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConverters._

class TokenManagerTest {
  @Test def looksUpAccessTokens(): Unit = {
    session.execute("INSERT INTO oauth.access_token (access_token, attributes) VALUES (?, ?)",
      "token-test", Map("scope" -> "read").asJava)
    assertEquals(Right(TokenAttribute("token-test", Map("scope" -> "read"))), await(TokenManager.getTokenAttributes("token-test")))
    assertEquals(Left(Unauthorized), await(TokenManager.getTokenAttributes("token-unknown")))
    assertEquals(Left(Forbidden), await(TokenManager.getTokenAttributes("")))
  }
}

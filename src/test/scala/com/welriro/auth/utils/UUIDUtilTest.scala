/*
 * toUuid accepts a UUID or its lowercase string. getUUID and toUuid give None for upper case, the
 * short form "1-2-3-4-5", null, and an Integer.
 */
package com.welriro.auth.utils

import java.util.UUID

import org.junit.Assert._
import org.junit.Test

class UUIDUtilTest {
  private val uuid = UUID.randomUUID()

  @Test def acceptsUuidsAndTheirLowercaseStrings(): Unit = {
    assertEquals(Some(uuid), UUIDUtil.toUuid(uuid))
    assertEquals(Some(uuid), UUIDUtil.toUuid(uuid.toString))
  }

  @Test def refusesOtherForms(): Unit = {
    assertEquals(None, UUIDUtil.getUUID(uuid.toString.toUpperCase))
    assertEquals(None, UUIDUtil.getUUID("1-2-3-4-5"))
    assertEquals(None, UUIDUtil.getUUID(null))
    assertEquals(None, UUIDUtil.toUuid(null))
    assertEquals(None, UUIDUtil.toUuid(Integer.valueOf(7)))
  }
}

package com.welriro.auth

/**
 * Any null field fails construction with an AssertionError; empty strings still pass.
 */
case class Credential(sessionKey: String,
                      secretHash: String,
                      partnerHash: String,
                      localIdHash: String,
                      requestDate: String) {
    // Document why and when these requirements might ever fail.
    // Also look at possibility of removing this validation or using Option instead
    assert(sessionKey != null)
    assert(secretHash != null)
    assert(partnerHash != null)
    assert(localIdHash != null)
    assert(requestDate != null)
}

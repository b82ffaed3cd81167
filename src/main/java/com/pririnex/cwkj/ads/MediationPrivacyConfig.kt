/*
 * Declares a file-private implementation of x1.b with no members of its own.
 */
package com.pririnex.cwkj.ads

private class MediationPrivacyConfig : x1.b

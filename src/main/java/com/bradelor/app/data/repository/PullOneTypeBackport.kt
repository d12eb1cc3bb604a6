/*
 * Declares an internal class with no members, constructor parameters or behavior.
 */
package com.bradelor.app.data.repository

internal class PullOneTypeBackport

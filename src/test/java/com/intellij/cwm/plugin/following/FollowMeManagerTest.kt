/*
 * Tests the follow-me manager through the project service. Every check runs on the event dispatch
 * thread because the manager asserts it, and users get nested project lifetimes so a test can end
 * one user alone. The tests cover cleanup when a lifetime ends, lookups, transitive retargeting
 * with its balloon, follow queries, the flow of connection state, and rejected calls.
 */
package com.intellij.cwm.plugin.following

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.common.control.CodeWithMeColors
import com.intellij.cwm.plugin.ui.CWMHostNotifications.DisplayId
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.RdUserId
import java.awt.EventQueue
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.lang.reflect.InvocationTargetException
import org.junit.Assert.*
import org.junit.Test

class FollowMeManagerTest {
  /**
   * JUnit builds a new instance for each test, so every test starts with a fresh project and an
   * empty service map.
   */
  private val project = Project()
  private val host = ClientId.localId
  private val alice = ClientId("alice")
  private val bob = ClientId("bob")

  /**
   * invokeAndWait wraps anything thrown on the dispatch thread in InvocationTargetException, so
   * the cause is rethrown to let JUnit report the original assertion or exception.
   */
  private fun onUiThread(block: FollowMeManager.() -> Unit) = try {
    EventQueue.invokeAndWait { FollowMeManager.getInstance(project).block() }
  }
  catch (e: InvocationTargetException) {
    throw e.cause!!
  }

  /**
   * Returns the new lifetimes in argument order, and each one ends when the project's lifetime
   * does.
   */
  private fun FollowMeManager.register(vararg clientIds: ClientId) =
    clientIds.map { clientId -> project.lifetime.createNested().also { registerUser(it, clientId, clientId.value) } }

  @Test
  fun registersUsersAndCleansThemUpWhenTheirLifetimeEnds() = onUiThread {
    // Destructuring keeps only alice's lifetime, the first in the list.
    val (aliceLifetime) = register(alice, bob)
    // The host is registered by the manager itself, so it comes first, and the rest follow in
    // registration order.
    assertEquals(listOf(host, alice, bob), users.keys.toList())
    assertEquals(3, users.values.map { it.colorBucket }.distinct().size)
    assertEquals(users.values.map { it.id }, userProperties.keys.toList())
    assertEquals(users.keys, connectableUsers.keys)
    registerFollower(alice, bob)
    registerFollower(bob, alice)

    // Ending alice's lifetime must remove her from every map and also drop bob's follow of her,
    // leaving no followers at all.
    aliceLifetime.terminate()
    assertEquals(listOf(host, bob), users.keys.toList())
    assertEquals(users.values.map { it.id }, userProperties.keys.toList())
    assertEquals(users.keys, connectableUsers.keys)
    assertTrue(followers.isEmpty())
    // Alice's old bucket is free again, so the expected bucket is computed from the buckets that
    // remain.
    val freeBucket = CodeWithMeColors.calculateColorBucketForUser("alice", users.values.map { it.colorBucket })
    register(alice)
    assertEquals(freeBucket, getUser(alice).colorBucket)
  }

  @Suppress("DEPRECATION")
  @Test
  fun getsUsersAndTheirProperties() = onUiThread {
    register(alice)
    assertEquals("alice", getUser(alice).name)
    assertSame(userProperties[RdUserId("alice")], getUserProperties(RdUserId("alice")))
    assertSame(getUserProperties(RdUserId("alice")), getUserProperties(alice))
    // An unknown RdUserId gives null here, while the ClientId overload throws further below.
    assertNull(getUserProperties(RdUserId("bob")))
  }

  @Test
  fun retargetsFollowingTransitivelyAndUnfollows() {
    val stdout = System.out
    val balloons = ByteArrayOutputStream()
    System.setOut(PrintStream(balloons))
    try {
      onUiThread {
        register(alice, bob)
        registerFollower(alice, host)
        // Bob asks to follow alice, who follows the host, so bob is retargeted to the host and a
        // balloon is printed.
        registerFollower(bob, alice)
        assertEquals(host, followers[bob])
        unregisterFollower(bob)
        assertEquals(mapOf(alice to host), followers.toMap())
      }
    }
    finally {
      System.setOut(stdout)
    }
    assertTrue(balloons.toString().contains(DisplayId.FOLLOWING_RETARGETED.value))
  }

  @Test
  fun doesNotRetargetWhenWhomFollowsWhoBack() = onUiThread {
    register(alice)
    // Alice already follows the host, so the host's request to follow alice is kept as asked.
    registerFollower(alice, host)
    registerFollower(host, alice)
    assertEquals(alice, followers[host])
  }

  @Test
  fun answersFollowQueries() = onUiThread {
    register(alice, bob)
    registerFollower(bob, host)
    registerFollower(host, alice)
    registerFollower(alice, host)
    assertTrue(isFollowing(bob, host) && isClientFollowingHost(bob) && isHostFollowingClient(alice))
    assertFalse(isFollowing(host, bob) || isHostFollowingClient(bob))
    assertTrue(isFullSyncBetween(alice, host) && isFullSyncBetweenHostAndClient(alice))
    assertFalse(isFullSyncBetween(bob, host) || isFullSyncBetweenHostAndClient(bob))
    assertEquals(listOf(bob, alice), getFollowers(host))
    assertEquals(listOf(host), getFollowers(alice))
    assertEquals(emptyList<ClientId>(), getFollowersWithoutHost(alice))
  }

  @Test
  fun connectionStateFlowsIntoPropertiesAndConnectedUsers() = onUiThread {
    register(alice)
    val properties = getUserProperties(RdUserId("alice"))!!
    assertTrue(properties.connected.value)
    connectableUsers.getValue(alice).connected.value = false
    assertFalse(properties.connected.value)
    assertTrue(getUserProperties(RdUserId(host.value))!!.connected.value)
    assertEquals(setOf(host), connectedUsers.keys)
  }

  @Suppress("DEPRECATION")
  @Test
  fun rejectsDuplicatesSelfFollowingUnknownUsersAndCallsOffTheUiThread() {
    lateinit var manager: FollowMeManager
    onUiThread {
      manager = this
      register(alice)
      assertThrows(AssertionError::class.java) { register(alice) }
      assertThrows(AssertionError::class.java) { registerFollower(alice, alice) }
      assertThrows(IllegalStateException::class.java) { getUser(bob) }
      assertThrows(IllegalStateException::class.java) { getUserProperties(bob) }
    }
    assertThrows(IllegalStateException::class.java) { manager.registerUser(project.lifetime, bob, "bob") }
    assertFalse(manager.users.containsKey(bob))
  }
}

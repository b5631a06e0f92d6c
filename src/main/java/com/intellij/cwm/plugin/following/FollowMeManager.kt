/*
 * Tracks the users of a shared session, their color buckets, per-user properties and a directed
 * follow relation, all held in reactive maps that other code can observe. registerUser adds a user
 * model, takes a color bucket and creates properties whose connected flag mirrors the matching
 * connectable user; it ties a cleanup step to the lifetime it is given. That cleanup undoes the
 * registration and drops every follow edge from or to the user. registerFollower records who
 * follows whom and, when whom already follows a third client, retargets the edge to that client
 * and notifies the subclass. The mutating and lookup calls check the thread through the subclass
 * hook, and message text comes from a companion string pool decoded on demand.
 */
package com.intellij.cwm.plugin.following

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.common.control.CodeWithMeColors
import com.intellij.cwm.plugin.common.users.ConnectableUser
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.RdUserId
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.codeWithMe.model.RdUserProperties
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IViewableMap
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.ViewableMap
import com.jetbrains.rd.util.reactive.flowInto
import com.jetbrains.rdserver.BackendUserSettings

/**
 * Note that all modification methods should be called on UI thread.
 */
abstract class FollowMeManager(private val lifetime: Lifetime) {
  private var nextId = 0

  /**
   * Keyed by client; the init block mirrors every entry into the connectable users map.
   */
  private val myUsers = ViewableMap<ClientId, RdUserModel>()
  val users: IViewableMap<ClientId, RdUserModel> get() = myUsers

  /**
   * Keyed by an RdUserId built from the client id value, so each registered client has one entry
   * here until its cleanup runs.
   */
  private val myUserProperties = ViewableMap<RdUserId, RdUserProperties>()
  val userProperties: IViewableMap<RdUserId, RdUserProperties> get() = myUserProperties

  /**
   * Observable transitive follow relationship between clients: key follows value.
   */
  private val myFollowers = ViewableMap<ClientId /* who */, ClientId /* whom */>()
  /**
   * Since the follower is the key, a client follows at most one other client at a time.
   */
  val followers: IViewableMap<ClientId /* who */, ClientId /* whom */> get() = myFollowers

  private val myConnectableUsers = ViewableMap<ClientId, ConnectableUser>()
  val connectableUsers: IViewableMap<ClientId, ConnectableUser> get() = myConnectableUsers

  /**
   * Builds a new filtered snapshot on each access, so it cannot be observed for changes the way
   * the maps can.
   */
  val connectedUsers: Map<ClientId, ConnectableUser> get() =
    myConnectableUsers
      .filter { it.value.connected.value }

  val telephonyUsersCounter: OptProperty<Int> = OptProperty(0)

  /**
   * The mirroring is bound to the manager's own lifetime, not to any single user's lifetime.
   */
  init {
    // every registered user is mirrored as a connectable user that starts out connected
    myUsers.flowInto(lifetime, myConnectableUsers) { user -> ConnectableUser(user, Property(true)) }
  }

  protected abstract fun assertIsDispatchThread()
  /**
   * Buckets held by registered users; cleanup removes one occurrence per user.
   */
  private val occupiedColorBuckets: MutableList<Int> = mutableListOf()

  /**
   * The lifetime parameter shadows the manager's field, so the host's cleanup follows the caller's
   * lifetime.
   */
  protected fun initializeHostUser(lifetime: Lifetime) {
    registerUser(lifetime, ClientId.localId, BackendUserSettings.hostUserName)
  }

  /** Call on UI thread only. Registers terminator for [lifetime]. */
  fun registerUser(lifetime: Lifetime, clientId: ClientId, userName: String) {
    // Precondition: the client is not yet registered; the assert only fires when assertions are
    // enabled.
    assertIsDispatchThread()
    assert(!myUsers.containsKey(clientId)) { decryptString(-1289870639, -1289870978, 39901536050012L.toInt()) + clientId }

    // The bucket is chosen against the current occupied list and then reserved, so later users see
    // it as taken.
    val colorBucket = CodeWithMeColors.calculateColorBucketForUser(userName, occupiedColorBuckets)
    occupiedColorBuckets.add(colorBucket)
    val rdUserId = RdUserId(clientId.value)

    // The properties and their view are set up before the user model is inserted below, so the
    // view already exists when the mirrored connectable user appears and its connected flag starts
    // flowing into these properties.
    myUserProperties[rdUserId] = RdUserProperties().also { rdProperties ->
      connectableUsers.view(lifetime) { connectedLifetime, event ->
        val connectableUser = when (event.key.value) {
          // Connectable users are keyed by ClientId and this id is an RdUserId, so the raw values
          // are compared; every other user's events are ignored.
          rdUserId.clientIdValue -> event.value
          else -> return@view
        }
        // connectedLifetime ends when that connectable entry is removed, which stops the flow.
        connectableUser.connected.flowInto(connectedLifetime, rdProperties.connected)
      }
    }

    // This insert feeds the init flow, which creates the connectable user that the view above
    // reacts to.
    myUsers[clientId] = RdUserModel(rdUserId, userName, colorBucket)

    LOG.debug {
      decryptString(-1289870640, -1289847678, 39901536050012L.toInt()) + userName +
      decryptString(-1289870637, -1289872777, 39901536050012L.toInt()) + clientId.value
    }

    // Everything done above is undone only when the caller's lifetime terminates.
    lifetime.onTermination {
      registerUserCleanup(clientId, colorBucket, rdUserId, userName)
    }
  }

  private fun registerUserCleanup(clientId: ClientId, colorBucket: Int, rdUserId: RdUserId, userName: String) {
    assertIsDispatchThread()
    // The assert catches a second cleanup for the same client.
    assert(users.containsKey(clientId)) { decryptString(696770797, 696765756, 83695330924921L.toInt()) + clientId.value }

    LOG.debug {
      decryptString(696770798, -696772475, 83695330924921L.toInt()) + userName +
      decryptString(696770799, -696760867, 83695330924921L.toInt()) + clientId.value
    }
    occupiedColorBuckets.remove(colorBucket)

    myUsers.remove(clientId)
    myUserProperties.remove(rdUserId)

    // unregister "clientId" -> whom follower
    myFollowers.remove(clientId)

    // unregister who -> "clientId" followers
    myFollowers.toList().forEach { (who, whom) ->
      if (whom == clientId) myFollowers.remove(who)
    }
  }

  fun getUser(clientId: ClientId): RdUserModel {
    assertIsDispatchThread()
    // An unregistered client throws IllegalStateException rather than returning null.
    return users[clientId] ?: error(decryptString(2140750076, 2140746588, 108235330075005L.toInt()) + clientId)
  }

  /**
   * Unlike the ClientId overload, this returns null for an unknown user.
   */
  fun getUserProperties(rdUserId: RdUserId): RdUserProperties? {
    assertIsDispatchThread()
    return userProperties[rdUserId]
  }

  /**
   * Do not use. To be removed after ClientId -> RdUserId
   */
  @Deprecated("Do not use. To be removed after ClientId -> RdUserId")
  fun getUserProperties(clientId: ClientId): RdUserProperties {
    assertIsDispatchThread()
    return userProperties[RdUserId(clientId.value)] ?: error(decryptString(607631803, 607648955, 13532834316344L.toInt()) + clientId)
  }

  /**
   * Client [who] follows client [whom], and this should be a transitive relationship.
   */
  fun registerFollower(who: ClientId, whom: ClientId) {
    assertIsDispatchThread()
    // Both clients must be registered, because getUser throws before any map change if either is
    // missing.
    assert(who != whom) { decryptString(-1262687562, -1262697947, 108719769850674L.toInt()) + who }

    val whoUser = getUser(who)
    val whomUser = getUser(whom)
    LOG.info(decryptString(-1262687563, -1262691902, 108719769850674L.toInt()) + whoUser.name +
             decryptString(-1262687564, 1262708358, 108719769850674L.toInt()) + who +
             decryptString(-1262687573, -1262693974, 108719769850674L.toInt()) + whomUser.name +
             decryptString(-1262687574, -1262693840, 108719769850674L.toInt()) + whom)

    // Read before the write below, and only one hop: if B follows C, then A following B is stored
    // as A→C, even when C itself follows someone else.
    val transitiveFollowId = myFollowers[whom]

    // register who -> whom follower
    myFollowers[who] = whom

    if (transitiveFollowId == null) return

    // stop processing if "whom" follows "who"
    if (transitiveFollowId == who) return

    // retarget who -> whom to who -> transitiveFollowId
    myFollowers[who] = transitiveFollowId

    onFollowingRetargeted(transitiveFollowId, who, whomUser)
  }

  /**
   * Called only after a retarget, with the new target, the follower and the model of the client it
   * originally asked to follow.
   */
  protected abstract fun onFollowingRetargeted(transitiveFollowId: ClientId, who: ClientId, whomUser: RdUserModel)

  /**
   * Client is not following anyone anymore.
   */
  fun unregisterFollower(who: ClientId) {
    // Followers of this client keep their edges; only its own edge goes, and an unknown client
    // throws in getUser.
    assertIsDispatchThread()

    val whoUser = getUser(who)
    LOG.info(decryptString(-181459309, 181447120, 37877498044169L.toInt()) + whoUser.name +
             decryptString(-181459308, 181460907, 37877498044169L.toInt()) + who +
             decryptString(-181459307, -181436591, 37877498044169L.toInt()))

    myFollowers.remove(who)
  }

  fun isHostFollowingClient(whom: ClientId): Boolean {
    return isFollowing(ClientId.localId, whom)
  }

  fun isClientFollowingHost(who: ClientId): Boolean {
    return isFollowing(who, ClientId.localId)
  }

  /**
   * Checks the direct edge only; a client following A through a retarget is stored as following
   * A's target.
   */
  fun isFollowing(who: ClientId, whom: ClientId) = myFollowers[who] == whom

  /**
   * True only when both edges exist, which registerFollower allows in its mutual-follow branch.
   */
  fun isFullSyncBetween(user1: ClientId, user2: ClientId): Boolean {
    return isFollowing(user1, user2) && isFollowing(user2, user1)
  }

  fun isFullSyncBetweenHostAndClient(client: ClientId): Boolean {
    return isFollowing(ClientId.localId, client) && isFollowing(client, ClientId.localId)
  }

  /**
   * A linear scan on each call that returns direct followers only.
   */
  fun getFollowers(whom: ClientId): List<ClientId> =
    myFollowers.entries
      .filter { (_, w) -> w == whom }
      .map { (who, _) -> who }

  fun getFollowersWithoutHost(whom: ClientId): List<ClientId> =
    getFollowers(whom).filter { it != ClientId.localId }

  companion object {
    /**
     * Applied by position modulo 7 in unmask.
     */
    private val CHUNK_KEYS = intArrayOf(97, 31, 63, 112, 93, 72, 29)

    /**
     * 256 entries, indexed by the low 8 bits of a pool string's first char, so every index is in
     * range.
     */
    private val SHIFTS = intArrayOf(
      158, 126, 43, 70, 63, 253, 174, 134, 127, 42,
      107, 46, 74, 170, 161, 102, 40, 129, 30, 146,
      48, 183, 177, 207, 175, 95, 179, 97, 108, 138,
      44, 114, 121, 190, 223, 131, 4, 245, 171, 7,
      189, 141, 113, 61, 96, 12, 239, 199, 172, 94,
      169, 68, 220, 211, 18, 32, 84, 192, 225, 248,
      23, 110, 64, 137, 115, 71, 143, 15, 90, 65,
      181, 155, 25, 208, 69, 55, 196, 142, 165, 77,
      45, 154, 254, 144, 20, 185, 251, 221, 34, 92,
      229, 151, 9, 49, 60, 242, 91, 147, 140, 212,
      78, 243, 53, 193, 210, 191, 214, 109, 87, 226,
      145, 139, 132, 150, 232, 166, 82, 79, 236, 219,
      255, 86, 1, 13, 0, 80, 26, 52, 197, 133,
      125, 206, 227, 66, 2, 83, 57, 59, 184, 31,
      51, 76, 182, 89, 21, 119, 17, 28, 5, 173,
      123, 33, 93, 203, 37, 135, 98, 16, 216, 224,
      100, 252, 162, 112, 202, 35, 56, 163, 178, 247,
      241, 24, 215, 19, 235, 136, 186, 167, 213, 3,
      159, 81, 124, 188, 130, 205, 153, 106, 250, 54,
      104, 99, 237, 234, 62, 22, 11, 111, 156, 72,
      101, 41, 152, 246, 8, 198, 6, 249, 217, 73,
      231, 148, 218, 244, 180, 47, 118, 122, 204, 75,
      103, 116, 50, 36, 201, 67, 164, 209, 10, 176,
      157, 160, 29, 14, 85, 168, 187, 240, 195, 117,
      149, 230, 58, 228, 27, 233, 200, 128, 88, 120,
      194, 105, 39, 238, 222, 38
    )

    // strings are stored masked and unpacked into this pool when the class is loaded
    private val encryptedStrings: Array<String> = unpackStrings()
    /**
     * Decoded results cached per slot; the size matches the pool.
     */
    private val decryptedStrings = arrayOfNulls<String>(33)

    private val LOG = logger<FollowMeManager>()

    fun getInstance(project: Project): FollowMeManager = project.service()

    /**
     * Each packed source is split into chunks: the first has a given length, and each later length
     * is read from the char that follows a chunk. The final cast assumes the chunks fill all 33
     * slots.
     */
    private fun unpackStrings(): Array<String> {
      val pool = arrayOfNulls<String>(33)
      var count = 0
      for ((data, firstLength, seed) in listOf(Triple("\u0001".repeat(40), 8, 117), Triple("\u0001".repeat(43), 13, 2))) {
        var start = 0
        var length = firstLength
        while (true) {
          pool[count++] = unmask(data.substring(start, start + length), seed)
          start += length
          if (start >= data.length) break
          // each chunk is followed by a char holding the length of the next one
          length = data[start].code
          start++
        }
      }
      @Suppress("UNCHECKED_CAST")
      return pool as Array<String>
    }

    /**
     * Each char is XORed with the seed combined with a position key, and the result is interned.
     */
    private fun unmask(chunk: String, seed: Int): String {
      val chars = chunk.toCharArray()
      for (i in chars.indices) {
        chars[i] = (chars[i].code xor (seed xor CHUNK_KEYS[i % 7])).toChar()
      }
      return String(chars).intern()
    }

    /**
     * The slot comes from the low 16 bits of the XORed arguments, and an earlier result for it is
     * returned at once. Otherwise the first char selects a shift. Chars at even positions use a
     * key from the low byte of key xor seed, and odd positions use one from the next byte. Each
     * key drops by the shift and wraps into 0..255; for example 10 minus 30 gives 236.
     */
    private fun decryptString(index: Int, key: Int, seed: Int): String {
      val slot = (index xor seed xor 0xfffff989.toInt()) and 0xffff
      decryptedStrings[slot]?.let { return it }
      val chars = encryptedStrings[slot].toCharArray()
      val shift = SHIFTS[chars[0].code and 0xff]
      val mixed = key xor seed
      var evenKey = (mixed and 0xff) - shift
      if (evenKey < 0) evenKey += 256
      var oddKey = ((mixed and 0xffff) ushr 8) - shift
      if (oddKey < 0) oddKey += 256
      for (i in chars.indices) {
        if (i % 2 == 0) {
          chars[i] = (chars[i].code xor evenKey).toChar()
          // After each char the key is rotated right by 3 within 8 bits and mixed with the decoded
          // char, so every char depends on the ones before it in the same parity.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
        }
        else {
          chars[i] = (chars[i].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
        }
      }
      return String(chars).intern().also { decryptedStrings[slot] = it }
    }
  }
}

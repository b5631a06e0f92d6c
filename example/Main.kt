/*
 * Exercises the follow-me manager from the command line, all on the event dispatch thread. Each
 * argument becomes a guest registered under its own nested project lifetime. The guests are
 * chained as followers, the last is marked disconnected and the first guest's lifetime is ended,
 * with users, followers and connection state printed between the steps.
 */
import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.following.FollowMeManager
import com.intellij.internal.statistic.collectors.fus.ui.BalloonIdsHolder
import com.intellij.openapi.project.Project
import java.awt.EventQueue

fun main(args: Array<String>) = EventQueue.invokeAndWait {
  val project = Project()
  val manager = FollowMeManager.getInstance(project)
  val guests = args.map(::ClientId).associateWith { guest ->
    project.lifetime.createNested().also { manager.registerUser(it, guest, guest.value) }
  }
  // Each guest asks to follow the one before it, and the first asks to follow the host: with args
  // a b, a asks for Host and b asks for a, which the manager may retarget.
  guests.keys.fold(ClientId.localId) { whom, guest -> guest.also { manager.registerFollower(guest, whom) } }
  printUsersAndFollowers(manager)

  guests.keys.lastOrNull()?.let { manager.connectableUsers.getValue(it).connected.value = false }
  println("connected users: ${manager.connectedUsers.keys.map { it.value }}")
  println("connected: ${manager.userProperties.mapValues { it.value.connected.value }}")

  guests.values.firstOrNull()?.terminate()
  printUsersAndFollowers(manager)
  println("balloon ids: ${BalloonIdsHolder.EP_NAME.extensionList.flatMap { it.getBalloonIds() }}")
}

private fun printUsersAndFollowers(manager: FollowMeManager) {
  println("users: ${manager.users.values.map { "${it.name} (color bucket ${it.colorBucket})" }}")
  println("followers: ${manager.followers.map { (who, whom) -> "${who.value} -> ${whom.value}" }}")
}

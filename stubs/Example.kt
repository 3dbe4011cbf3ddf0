// An example caller of a local agnai, such as the stand-in: <port> <character> <message>...
import kotlin.system.exitProcess
import zenriria.arichat.api.ArichatAPI
import zenriria.arichat.auto.HeadlessAutomation
import zenriria.arichat.config.ArichatConfig

fun main(args: Array<String>) {
    ArichatConfig.local = true
    ArichatConfig.port = args[0].toInt()
    ArichatAPI.startAutomations()
    ArichatAPI.initCharacters()
    val chatID = ArichatAPI.initCharacter(args[1])
    for (message in args.drop(2)) println(ArichatAPI.conversation(message, chatID))
    ArichatAPI.stopAutomations()
    // Exit once the browser thread has closed Chromium and ended.
    HeadlessAutomation.browserThread!!.join()
    exitProcess(0)
}

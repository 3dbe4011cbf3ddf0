/*
 * Drives ArichatAPI end to end against an AgnaiStub through one shared browser, so the numbered
 * tests depend on the state earlier ones leave. start() points ArichatConfig at the stub, clears
 * the arichat folder and starts the automations once. chatID carries Bob's chat from the first
 * test to later ones. The two unnumbered tests run after the ordered ones under OrderAnnotation's
 * default order, which matters because they change config and the character list.
 */
package zenriria.arichat

import AgnaiStub
import com.codeborne.selenide.WebDriverRunner
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import org.junit.jupiter.api.*
import org.junit.jupiter.api.Assertions.*
import zenriria.arichat.api.ArichatAPI
import zenriria.arichat.auto.HeadlessAutomation
import zenriria.arichat.auto.data.ArichatCharacter
import zenriria.arichat.config.ArichatConfig

// One browser against the agnai stand-in; the tests run in order.
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
@Timeout(60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class ArichatTest {
    companion object {
        /**
         * Port 0 makes the system pick a free port, which start() reads back from the server's
         * address.
         */
        val stub = AgnaiStub(0, listOf("Aria", "Bob"))
        var chatID: String? = null

        @JvmStatic @BeforeAll
        fun start() {
            ArichatConfig.local = true
            ArichatConfig.port = stub.server.address.port
            // Deleting the folder first means the cookie-directory check in the first test proves
            // this run created it.
            File("arichat").deleteRecursively()
            ArichatAPI.startAutomations()
        }

        fun eventually(condition: () -> Boolean) {
            // Polls up to 200 times, sleeping 100 ms only while false (about 20 seconds), then
            // asserts once more so a condition that stays false fails the test.
            repeat(200) { if (!condition()) Thread.sleep(100) }
            assertTrue(condition())
        }
    }

    @Test @Order(1)
    fun loadsCharactersAndOpensChat() {
        ArichatAPI.initCharacters()
        chatID = ArichatAPI.initCharacter("Bob")
        assertEquals(stub.characters.toList(), HeadlessAutomation.characters.map { it.UUID to it.name })
        assertEquals("Bob", stub.chats[chatID]!!.first)
        assertTrue(File("arichat/cookies/Default").isDirectory)
    }

    @Test @Order(2)
    fun pageHelpers() {
        val page = LinkedBlockingQueue<String>()
        val list = ArichatAPI.getAgnaiEndpoint("character/list")
        HeadlessAutomation.browserQueue.add { HeadlessAutomation.getUrl(list); page.add(HeadlessAutomation.currentUrl()!!) }
        assertEquals(list, page.take())
    }

    @Test @Order(3)
    fun eachMessageGetsItsReply() {
        // A call that still waits takes no other call's reply.
        var nobody: String? = "none"
        // No character named Nobody exists in the stub, so this call must keep waiting through
        // both conversations, and interrupting it must leave null.
        val waiting = Thread { nobody = ArichatAPI.initCharacter("Nobody") }.apply { start() }
        assertEquals("Bob heard: hi <3", ArichatAPI.conversation("hi <3", chatID))
        assertEquals("Bob heard: bye", ArichatAPI.conversation("bye", chatID))
        assertTrue(waiting.isAlive)
        waiting.interrupt()
        waiting.join()
        assertNull(nobody)
    }

    @Test @Order(4)
    fun failedTaskRestartsBrowser() {
        val old = HeadlessAutomation.browserThread
        // The stub answers an unknown chat id with a 404 page that has no textarea, so the task's
        // wait fails, conversation gives null and a new browser thread is expected.
        assertNull(ArichatAPI.conversation("lost", "no-such-chat"))
        eventually { HeadlessAutomation.browserThread !== old }
        // A task that ends the session before it fails.
        HeadlessAutomation.browserQueue.add { WebDriverRunner.getWebDriver().quit(); error("crash") }
        assertEquals("Bob heard: again", ArichatAPI.conversation("again", chatID))
    }

    @Test @Order(5)
    fun stopEndsChromium() {
        val old = HeadlessAutomation.browserThread!!
        ArichatAPI.stopAutomations()
        old.join()
        // Any descendant process whose command contains chrom would mean Chromium outlived
        // stopAutomations.
        eventually { ProcessHandle.current().descendants().noneMatch { it.info().command().orElse("").contains("chrom") } }
    }

    @Test
    fun endpointFollowsConfig() {
        ArichatConfig.local = false
        assertEquals("https://agnai.chat/chat/1", ArichatAPI.getAgnaiEndpoint("chat/1"))
        ArichatConfig.local = true
        ArichatConfig.port = 4000
        assertEquals("http://127.0.0.1:4000/", ArichatAPI.getAgnaiEndpoint())
    }

    @Test
    fun byUUIDMatchesIdOrNameFirst() {
        // Two characters share the name Bob, so a lookup by name must return the first of them,
        // with id 2.
        HeadlessAutomation.characters = arrayListOf(ArichatCharacter("1", "Aria"), ArichatCharacter("2", "Bob"), ArichatCharacter("3", "Bob"))
        assertEquals("Aria", ArichatCharacter.byUUID("1")?.name)
        assertEquals("2", ArichatCharacter.byUUID("Bob")?.UUID)
        assertNull(ArichatCharacter.byUUID("Nobody"))
    }
}

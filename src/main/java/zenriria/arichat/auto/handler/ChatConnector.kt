package zenriria.arichat.auto.handler

import com.codeborne.selenide.Condition
import com.codeborne.selenide.Selenide.`$`
import com.codeborne.selenide.Selenide.`$$`
import com.codeborne.selenide.Selenide.Wait
import java.time.Duration
import zenriria.arichat.api.ArichatAPI
import zenriria.arichat.auto.HeadlessAutomation
import zenriria.arichat.auto.data.ArichatCharacter

/**
 * Drives agnai's pages on the browser thread. Its waits throw a TimeoutException, which that
 * thread's loop catches.
 */
object ChatConnector {
    private const val reply = ".rendered-markdown[data-bot-message=true]"

    fun getCharacters(): ArrayList<ArichatCharacter> {
        HeadlessAutomation.getUrl(ArichatAPI.getAgnaiEndpoint("character/list"))
        val links = `$$`("a[href$='/chats']")
        Wait().until { links.size > 0 }
        return links.asFixedIterable().mapTo(ArrayList()) {
            ArichatCharacter(it.getAttribute("href")!!.substringAfter("/character/").substringBefore("/"), it.find("span.font-bold").text)
        }
    }

    fun createNewChat(character: ArichatCharacter, name: String?): String? {
        HeadlessAutomation.getUrl(ArichatAPI.getAgnaiEndpoint("character/${character.UUID}/chats"))
        button("Chat").click()
        val create = button("Create")
        if(name!=null) `$`("input[name=name]").value = name
        create.click()
        val chatPage = ArichatAPI.getAgnaiEndpoint("chat/")
        Wait().until { HeadlessAutomation.currentUrl()!!.startsWith(chatPage) }
        return HeadlessAutomation.currentUrl()!!.removePrefix(chatPage)
    }

    fun sendMessage(message: String?, chatID: String): String? {
        val chatPage = ArichatAPI.getAgnaiEndpoint("chat/$chatID")
        if(HeadlessAutomation.currentUrl()!=chatPage) HeadlessAutomation.getUrl(chatPage)
        val textarea = `$`("textarea")
        Wait().until { textarea.isDisplayed }
        val replies = `$$`(reply)
        val before = replies.size
        textarea.setValue(message).pressEnter()
        // The character's reply may take a while to be written.
        Wait().withTimeout(Duration.ofMinutes(2)).until { replies.size > before && !`$`(".dot-flashing").exists() }
        return replies.last().text
    }

    private fun button(text: String) = `$$`("button").findBy(Condition.exactText(text)).also { Wait().until { _ -> it.isDisplayed } }
}

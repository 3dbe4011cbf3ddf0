package zenriria.arichat.api

import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Paths

import zenriria.arichat.auto.HeadlessAutomation
import zenriria.arichat.auto.data.ArichatCharacter
import zenriria.arichat.auto.handler.ChatConnector
import zenriria.arichat.config.ArichatConfig

class ArichatAPI {
    companion object {

        /**
         * Queue the close so it runs on the browser thread that owns the driver.
         */
        fun stopAutomations() {
            val func : () -> Unit = {
                HeadlessAutomation.closeChrom()
            }
            HeadlessAutomation.browserQueue.add(func)
            HeadlessAutomation.browserDevQueue.add(func)
        }

        fun startAutomations() {
            val file = File("arichat", "cookies")
            try {
                // The directory must exist before the browser thread starts.
                Files.createDirectories(Paths.get(file.absolutePath))
            } catch (e: IOException) {
                throw RuntimeException(e)
            }
            HeadlessAutomation.setupThread()
        }
        fun getAgnaiEndpoint(): String {
            return if(ArichatConfig.local) "http://127.0.0.1:${ArichatConfig.port}/"
            else "https://agnai.chat/"
        }
        fun getAgnaiEndpoint(endpoint: String): String {
            return getAgnaiEndpoint()+endpoint
        }
        fun initCharacters(){
            // The list is emptied now and only refilled later, when the browser thread reaches
            // this task.
            HeadlessAutomation.characters.clear()
            val func = Runnable { HeadlessAutomation.characters = ChatConnector.getCharacters() }
            HeadlessAutomation.browserQueue.add(func)
        }
        /**
         * Blocks the caller until the browser thread queues a reply. An interrupt returns null.
         */
        fun conversation(message: String?, chatID: String?): String? {
            val func = Runnable {
                // A null chatID or a null reply offers nothing, so take() keeps waiting.
                val sendMessage = chatID?.let { ChatConnector.sendMessage(message, it) }
                if(sendMessage!=null) HeadlessAutomation.responseQueue.offer(sendMessage)
            }
            HeadlessAutomation.browserQueue.add(func)
            return try {
                HeadlessAutomation.responseQueue.take()
            } catch (e: InterruptedException) {
                e.printStackTrace()
                null
            }
        }
        fun initCharacter(name: String?): String? {
            val func: Runnable = Runnable {
                val character = ArichatCharacter.byUUID(name)
                val newChat = character?.let { ChatConnector.createNewChat(it, null) }
                if(newChat!=null) HeadlessAutomation.responseQueue.offer(newChat)
            }
            HeadlessAutomation.browserQueue.add(func)
            return try {
                HeadlessAutomation.responseQueue.take()
            } catch (e: InterruptedException) {
                e.printStackTrace()
                null
            }
        }
    }
}

/*
 * Offers static calls that hand work to the browser thread of HeadlessAutomation by queueing
 * tasks, so driver actions run on that thread. conversation and initCharacter block the caller on
 * a CompletableFuture until the task completes it. startAutomations must run first, because it
 * creates the profile directory and starts the thread that takes tasks.
 */
package zenriria.arichat.api

import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Paths
import java.util.concurrent.CompletableFuture

import zenriria.arichat.auto.HeadlessAutomation
import zenriria.arichat.auto.data.ArichatCharacter
import zenriria.arichat.auto.handler.ChatConnector
import zenriria.arichat.config.ArichatConfig

class ArichatAPI {
    companion object {

        fun stopAutomations() {
            // The close is queued, not called directly, so it runs on the thread that holds the
            // driver.
            val func : () -> Unit = {
                HeadlessAutomation.closeChrom()
            }
            HeadlessAutomation.browserQueue.add(func)
            HeadlessAutomation.browserDevQueue.add(func)
        }

        fun startAutomations() {
            val file = File("arichat", "cookies")
            try {
                // This must happen before setupThread, because the driver uses this folder as its
                // Chrome profile. The path is relative to the working directory.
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
            // The list is emptied and refilled only when the browser thread reaches
            // this task.
            val func = Runnable {
                HeadlessAutomation.characters.clear()
                HeadlessAutomation.characters = ChatConnector.getCharacters()
            }
            HeadlessAutomation.browserQueue.add(func)
        }
        /**
         * Blocks the caller until the browser thread answers this call. A null chatID, no reply,
         * a failed task or an interrupt returns null.
         */
        fun conversation(message: String?, chatID: String?): String? {
            val response = CompletableFuture<String?>()
            val func = Runnable {
                try {
                    val reply = chatID?.let { ChatConnector.sendMessage(message, it) }
                    // A second complete is ignored, so the finally step supplies null only when
                    // sendMessage threw. That exception still reaches the browser loop, which
                    // restarts the thread.
                    response.complete(reply)
                } finally {
                    response.complete(null)
                }
            }
            HeadlessAutomation.browserQueue.add(func)
            return try {
                response.get()
            } catch (e: InterruptedException) {
                e.printStackTrace()
                null
            }
        }
        fun initCharacter(name: String?): String? {
            val response = CompletableFuture<String>()
            val func: Runnable = Runnable {
                val character = ArichatCharacter.byUUID(name)
                val newChat = character?.let { ChatConnector.createNewChat(it, null) }
                // The future is completed only when a character matches and a chat was created.
                if(newChat!=null) response.complete(newChat)
            }
            HeadlessAutomation.browserQueue.add(func)
            return try {
                response.get()
            } catch (e: InterruptedException) {
                e.printStackTrace()
                null
            }
        }
    }
}

package zenriria.arichat.auto

import com.codeborne.selenide.Configuration
import com.codeborne.selenide.Selenide
import com.codeborne.selenide.WebDriverRunner

import io.github.bonigarcia.wdm.WebDriverManager

import java.io.File
import java.nio.file.Paths
import java.util.concurrent.BlockingQueue
import java.util.concurrent.LinkedBlockingQueue

import zenriria.arichat.api.ArichatAPI
import zenriria.arichat.auto.data.ArichatCharacter
import zenriria.arichat.config.ArichatConfig

import org.openqa.selenium.chrome.ChromeOptions

class HeadlessAutomation {
    companion object {
        var characters: ArrayList<ArichatCharacter> = ArrayList()
        var browserQueue: BlockingQueue<Runnable> = LinkedBlockingQueue();
        var responseQueue: BlockingQueue<String> = LinkedBlockingQueue();
        var browserThread: Thread ? = null
        var browserDevQueue: BlockingQueue<Runnable> = LinkedBlockingQueue();
        var current: ArichatCharacter ? = null
        var chatID: String = ""

        fun setupThread() {
            // Selenide ties the driver to the thread that opened it. Every browser call must
            // therefore be queued on browserQueue, not run directly.
            browserThread = Thread {
                setupDriver()
                try {
                    // Closing the browser ends the loop. After an exception it is closed and a
                    // new thread started.
                    while (WebDriverRunner.hasWebDriverStarted()) {
                        browserQueue.take().run()
                    }
                }catch (e: Exception) {
                    e.printStackTrace()
                    closeChrom()
                    // start a fresh browser thread after a failure
                    setupThread()
                } finally {
                    closeChrom();
                }
            }
            browserThread!!.start()
        }

        private fun setupDriver() {
            WebDriverManager.chromedriver().setup()
            Configuration.browser = "chrome"
            Configuration.browserSize = "1280x800"
            Configuration.clickViaJs = true
            val options = ChromeOptions();
            options.addArguments("--remote-allow-origins=*")
            options.setHeadless(ArichatConfig.headless)
            options.addArguments("disable-infobars")
            options.addArguments("no-sandbox");

            // The profile lives in arichat/cookies, which startAutomations() creates.
            options.addArguments("--user-data-dir=${File("arichat", "cookies").absolutePath}")

            Configuration.browserCapabilities = Configuration.browserCapabilities.merge(options)
            // Keeps Selenide from closing the browser between tasks.
            Configuration.holdBrowserOpen = true
            Selenide.open(ArichatAPI.getAgnaiEndpoint())
        }

        fun getUrl(url: String ?) {
            WebDriverRunner.getAndCheckWebDriver().get(url)
        }

        fun currentUrl(): String ? {
            return WebDriverRunner.getAndCheckWebDriver().currentUrl
        }

        /**
         * Only valid on a thread that holds a driver.
         * A driver whose session has ended throws on close and quit; it is unbound all the same.
         */
        fun closeChrom() {
            runCatching { WebDriverRunner.getWebDriver().close() }
            runCatching { WebDriverRunner.getWebDriver().quit() }
            WebDriverRunner.closeWebDriver()
        }
    }
}

package tasks

import androidx.emoji2.text.DefaultEmojiCompatConfig
import androidx.emoji2.text.EmojiCompat
import androidx.emoji2.text.EmojiCompat.MetadataRepoLoader
import androidx.emoji2.text.EmojiCompat.MetadataRepoLoaderCallback
import androidx.emoji2.text.MetadataRepo
import app.account.AppInitializer
import java.util.concurrent.ThreadPoolExecutor

/**
 * Kind 2: loads the emoji metadata for the loader's context on its executor, through the device's default emoji
 * font config, and reports to the callback; the executor is shut down once the load has ended. Without an emoji
 * font provider on the device the callback is told onFailed.
 */
class LoaderTask(
    private val loader: AppInitializer,
    private val callback: MetadataRepoLoaderCallback,
    private val executor: ThreadPoolExecutor,
    val kind: Int
) : Runnable {
    override fun run() {
        try {
            val config = DefaultEmojiCompatConfig.create(loader.context!!)
                ?: throw RuntimeException("EmojiCompat font provider not available on this device.")
            config.setLoadingExecutor(executor)
            // The config keeps its loader protected; EmojiCompat reads it from inside its own package.
            val repoLoader = EmojiCompat.Config::class.java.getDeclaredMethod("getMetadataRepoLoader")
                .apply { isAccessible = true }.invoke(config) as MetadataRepoLoader
            repoLoader.load(object : MetadataRepoLoaderCallback() {
                override fun onLoaded(metadataRepo: MetadataRepo) = finish { callback.onLoaded(metadataRepo) }
                override fun onFailed(throwable: Throwable?) = finish { callback.onFailed(throwable) }
            })
        } catch (t: Throwable) {
            finish { callback.onFailed(t) }
        }
    }

    private inline fun finish(report: () -> Unit) {
        try {
            report()
        } finally {
            executor.shutdown()
        }
    }
}

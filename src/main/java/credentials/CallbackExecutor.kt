package credentials

import java.util.concurrent.Executor

/** Runs a credential provider's callback at once, on the thread that delivers it. */
class CallbackExecutor : Executor {
    /**
     * Nothing is queued: the callback finishes before execute returns.
     */
    override fun execute(command: Runnable) = command.run()
}

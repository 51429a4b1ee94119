/*
 * Exposes the self-update runtime to JavaScript as async functions, each passing the React context
 * and its arguments straight to SelfUpdateRuntime. While the module lives, the runtime's emitter
 * sends onStateChange events through it, and OnDestroy clears the emitter.
 */
package net.prilabex.selfupdate

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class PrilaBexSelfUpdateModule : Module() {
  /**
   * The context is read on each call, so a call made without a React context fails with
   * requireNotNull's IllegalArgumentException.
   */
  private val context get() = requireNotNull(appContext.reactContext)

  override fun definition() = ModuleDefinition {
    Name("PrilaBexSelfUpdate")
    Events("onStateChange")

    OnCreate { SelfUpdateRuntime.setEmitter { sendEvent("onStateChange", it) } }
    OnDestroy { SelfUpdateRuntime.setEmitter(null) }

    AsyncFunction("installed") { SelfUpdateRuntime.installed(context) }
    AsyncFunction("state") { SelfUpdateRuntime.state(context) }
    AsyncFunction("startDownload") { spec: Map<String, Any?> -> SelfUpdateRuntime.startDownload(context, spec) }
    AsyncFunction("cancel") { SelfUpdateRuntime.cancel(context) }
    AsyncFunction("canInstallPackages") { SelfUpdateRuntime.canInstallPackages(context) }
    AsyncFunction("openInstallPermission") { SelfUpdateRuntime.openInstallPermission(context) }
    AsyncFunction("install") { SelfUpdateRuntime.install(context) }
    AsyncFunction("consumeUpdatedNotice") { SelfUpdateRuntime.consumeUpdatedNotice(context) }
    AsyncFunction("resumeConfirmation") { foreground: Boolean -> SelfUpdateRuntime.resumeConfirmation(context, foreground) }
  }
}

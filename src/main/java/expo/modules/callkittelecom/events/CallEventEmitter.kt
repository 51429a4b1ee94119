package expo.modules.callkittelecom.events

import expo.modules.kotlin.modules.Module

/** Hands native events to the live module; while none is attached, events are dropped. */
object CallEventEmitter {
  @Volatile
  private var module: Module? = null

  @Synchronized
  fun attach(module: Module) {
    this.module = module
  }

  @Synchronized
  fun detach(module: Module) {
    // A newer module may already have replaced this one.
    if (this.module === module) this.module = null
  }

  fun send(name: String, body: Map<String, Any?>) {
    module?.sendEvent(name, body)
  }
}

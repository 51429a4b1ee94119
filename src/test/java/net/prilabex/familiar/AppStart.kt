package net.prilabex.familiar

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The app's start on its host here (run by the README's start command, not by the test run):
 * MainApplication from the manifest, then MainActivity created and resumed. Prints each registered
 * module with its functions; given -Dmodule, -Dfunction and -Dargs (a JSON array), calls that
 * function as JavaScript would and prints its result and the events sent.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
  @Test
  fun start() {
    val app = AppHarness.start()
    for ((name, definition) in app.host.definitions) {
      println("$name: ${definition.functions.keys.joinToString(", ")}")
    }
    val module = System.getProperty("module")?.takeIf { it.isNotEmpty() } ?: return
    val function = System.getProperty("function").orEmpty()
    val args = jsValue(JSONArray(System.getProperty("args")?.takeIf { it.isNotEmpty() } ?: "[]")) as List<*>
    val result = runCatching { app.call(module, function, *args.toTypedArray()) }
    println(result.fold({ "result: $it" }, { "rejected: ${it.message}" }))
    app.events.forEach { (source, event, body) -> println("event: $source.$event $body") }
  }

  private fun jsValue(value: Any?): Any? = when (value) {
    JSONObject.NULL -> null
    is JSONArray -> (0 until value.length()).map { jsValue(value.get(it)) }
    is JSONObject -> value.keys().asSequence().associateWith { jsValue(value.get(it)) }
    is Number -> value.toDouble()
    else -> value
  }
}

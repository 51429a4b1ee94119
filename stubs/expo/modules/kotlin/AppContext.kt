// Stand-in for Expo's module runtime (AppContext and the host parts that drive it), serving as the
// app's ReactHost. When the host starts it creates the modules named in expo-module.config.json,
// hands each this context, runs their OnCreate and activity contracts, forwards the activity's
// lifecycle, new intents and results to them, runs their functions when called by name (as
// JavaScript would) on the queue each declares, and delivers their events to whoever listens.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.facebook.react.ReactHost
import expo.modules.kotlin.activityresult.AppContextActivityResultCaller
import expo.modules.kotlin.activityresult.AppContextActivityResultContract
import expo.modules.kotlin.activityresult.AppContextActivityResultFallbackCallback
import expo.modules.kotlin.activityresult.AppContextActivityResultLauncher
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.functions.AsyncFunctionComponent
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import java.io.Serializable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.reflect.KClass
import kotlin.reflect.KType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject

class AppContext(context: Context) : ReactHost, AppContextActivityResultCaller {
  val reactContext: Context? = context.applicationContext

  @Volatile
  var currentActivity: Activity? = null
    private set

  private val modules = linkedMapOf<String, Pair<Module, ModuleDefinitionData>>()
  private val listeners = CopyOnWriteArrayList<(String, String, Map<String, Any?>?) -> Unit>()
  private val main = Handler(Looper.getMainLooper())
  private val queue = Executors.newSingleThreadExecutor()
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
  private val requestCodes = AtomicInteger(0)
  private val pendingResults = ConcurrentHashMap<Int, (Int, Intent?) -> Unit>()

  /** The registered modules' definitions, by module name. */
  val definitions: Map<String, ModuleDefinitionData>
    get() = modules.mapValues { it.value.second }

  fun module(name: String): Module? = modules[name]?.first

  fun addListener(listener: (module: String, event: String, body: Map<String, Any?>?) -> Unit) {
    listeners += listener
  }

  internal fun emit(module: Module, event: String, body: Map<String, Any?>?) {
    val name = modules.values.firstOrNull { it.first === module }?.second?.name ?: return
    listeners.forEach { it(name, event, body) }
  }

  override fun start(activity: Activity) {
    currentActivity = activity
    if (modules.isEmpty()) {
      for (className in registeredModules()) {
        val module = Class.forName(className).getDeclaredConstructor().newInstance() as Module
        module.appContext = this
        val definition = module.definition()
        modules[definition.name] = module to definition
      }
      modules.values.forEach { (_, definition) -> definition.onCreate.forEach { it() } }
    }
    modules.values.forEach { (_, definition) -> definition.activityContracts.forEach { it(this) } }
  }

  override fun onHostResume(activity: Activity?) {
    currentActivity = activity
    modules.values.forEach { (_, definition) -> definition.onActivityEntersForeground.forEach { it() } }
  }

  override fun onHostDestroy(activity: Activity?) {
    modules.values.forEach { (_, definition) -> definition.onActivityDestroys.forEach { it() } }
    if (currentActivity === activity) currentActivity = null
  }

  override fun onNewIntent(intent: Intent) {
    modules.values.forEach { (_, definition) -> definition.onNewIntent.forEach { it(intent) } }
  }

  override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
    pendingResults.remove(requestCode)?.invoke(resultCode, data)
  }

  /**
   * In this stub, fallbackCallback is ignored: a result whose request code has no waiting launcher
   * is dropped in onActivityResult. Expo instead delivers results that arrive after the activity
   * was recreated to that fallback callback.
   */
  override fun <I : Serializable, O> registerForActivityResult(
    contract: AppContextActivityResultContract<I, O>,
    fallbackCallback: AppContextActivityResultFallbackCallback<I, O>,
  ): AppContextActivityResultLauncher<I, O> = object : AppContextActivityResultLauncher<I, O>() {
    override suspend fun launch(input: I): O = suspendCancellableCoroutine { continuation ->
      val requestCode = requestCodes.incrementAndGet() and 0xffff
      pendingResults[requestCode] = { resultCode, data ->
        continuation.resume(contract.parseResult(input, resultCode, data))
      }
      main.post {
        val activity = currentActivity
        if (activity == null) {
          pendingResults.remove(requestCode)
          continuation.resumeWithException(IllegalStateException("no current activity"))
        } else {
          activity.startActivityForResult(contract.createIntent(activity, input), requestCode)
        }
      }
    }
  }

  /**
   * Calls a module's function as JavaScript does: the arguments are JavaScript values (strings,
   * numbers as Double, booleans, null, lists and string-keyed maps), and the promise settles with
   * the result or the error.
   */
  fun call(moduleName: String, functionName: String, args: List<Any?>, promise: Promise) {
    val function = modules[moduleName]?.second?.functions?.get(functionName)
      ?: return promise.reject("ERR_FUNCTION_NOT_FOUND", "$moduleName.$functionName is not a function", null)
    val converted = try {
      function.argTypes.mapIndexed { index, type -> convert(args.getOrNull(index), type) }.toTypedArray()
    } catch (error: Exception) {
      return promise.reject("ERR_ARGUMENT_CAST", error.message, error)
    }
    when {
      function.sync -> run(function, converted, promise)
      function.suspendBody != null -> scope.launch(if (function.queue == Queues.MAIN) Dispatchers.Main else Dispatchers.Default) {
        try {
          promise.resolve(function.suspendBody.invoke(converted).takeUnless { it == Unit })
        } catch (error: Throwable) {
          reject(promise, error)
        }
      }
      function.queue == Queues.MAIN -> main.post { run(function, converted, promise) }
      else -> queue.execute { run(function, converted, promise) }
    }
  }

  private fun run(function: AsyncFunctionComponent, args: Array<Any?>, promise: Promise) {
    try {
      val result = requireNotNull(function.body)(args, promise)
      if (!function.takesPromise) promise.resolve(result.takeUnless { it == Unit })
    } catch (error: Throwable) {
      reject(promise, error)
    }
  }

  private fun reject(promise: Promise, error: Throwable) {
    val code = (error as? CodedException)?.code ?: "ERR_UNEXPECTED"
    promise.reject(code, error.message, error)
  }

  /**
   * Only numbers, strings, booleans, lists and maps are converted here. Any other parameter type
   * gets the JavaScript value unchanged, unlike Expo, which converts declared types such as Record
   * classes and enums.
   */
  private fun convert(value: Any?, type: KType): Any? {
    if (value == null) {
      require(type.isMarkedNullable) { "a value of type $type is required" }
      return null
    }
    return when (type.classifier as? KClass<*>) {
      Int::class -> (value as Number).toInt()
      Long::class -> (value as Number).toLong()
      Double::class -> (value as Number).toDouble()
      Float::class -> (value as Number).toFloat()
      String::class -> value as String
      Boolean::class -> value as Boolean
      List::class -> (value as List<*>).map { convert(it, requireNotNull(type.arguments[0].type)) }
      Map::class -> (value as Map<*, *>).entries.associate { (key, item) ->
        key as String to convert(item, requireNotNull(type.arguments[1].type))
      }
      else -> value
    }
  }

  private fun registeredModules(): List<String> {
    val config = requireNotNull(javaClass.classLoader?.getResourceAsStream("expo-module.config.json")) {
      "expo-module.config.json is not on the class path"
    }.use { JSONObject(it.readBytes().decodeToString()) }
    val names = config.getJSONObject("android").getJSONArray("modules")
    return (0 until names.length()).map { names.getString(it) }
  }
}

// Stand-in for Expo Modules' Kotlin API (expo.modules.kotlin.modules): a module, its app context
// and the definition DSL, with only the parts the project's modules use.
package expo.modules.kotlin.modules

import android.app.Activity
import android.content.Context
import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

/**
 * ModuleDefinition builds a ModuleDefinitionBuilder holding the module name, functions keyed by
 * name that take the raw JS argument list, and foreground and destroy callbacks. Before the body
 * runs, convertir turns each argument into its declared parameter type.
 */
abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionBuilder
}

class AppContext(var reactContext: Context?) {
  var currentActivity: Activity? = null
}

fun ModuleDefinition(bloc: ModuleDefinitionBuilder.() -> Unit) = ModuleDefinitionBuilder().apply(bloc)

class ModuleDefinitionBuilder {
  var nom = ""
  val fonctions = HashMap<String, suspend (List<Any?>) -> Any?>()
  val avantPlan = ArrayList<() -> Unit>()
  val destruction = ArrayList<() -> Unit>()

  fun Name(name: String) {
    nom = name
  }

  fun Function(name: String, body: () -> Any?) {
    fonctions[name] = { body() }
  }

  inline fun <reified P0> Function(name: String, noinline body: (P0) -> Any?) = AsyncFunction<P0>(name) { body(it) }

  inline fun <reified P0> AsyncFunction(name: String, noinline body: suspend (P0) -> Any?) {
    fonctions[name] = { a -> body(convertir(a[0], P0::class.java) as P0) }
  }

  inline fun <reified P0, reified P1, reified P2> AsyncFunction(
    name: String,
    noinline body: suspend (P0, P1, P2) -> Any?,
  ) {
    fonctions[name] = { a ->
      body(convertir(a[0], P0::class.java) as P0, convertir(a[1], P1::class.java) as P1, convertir(a[2], P2::class.java) as P2)
    }
  }

  fun OnActivityEntersForeground(body: () -> Unit) {
    avantPlan += body
  }

  fun OnDestroy(body: () -> Unit) {
    destruction += body
  }
}

/** A JS value as the parameter's type: numbers come as Double, objects as maps. */
fun convertir(valeur: Any?, type: Class<*>): Any? = when {
  valeur is Map<*, *> && Record::class.java.isAssignableFrom(type) ->
    type.getDeclaredConstructor().newInstance().also { record ->
      for (champ in type.declaredFields) {
        if (champ.isAnnotationPresent(Field::class.java) && valeur.containsKey(champ.name)) {
          champ.isAccessible = true
          champ.set(record, convertir(valeur[champ.name], champ.type))
        }
      }
    }
  valeur is Number && type.kotlin == Int::class -> valeur.toInt()
  valeur is Number && type.kotlin == Double::class -> valeur.toDouble()
  else -> valeur
}

// Stand-in for Expo's ModuleDefinition DSL entry point.
package expo.modules.kotlin.modules

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).build()

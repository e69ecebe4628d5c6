/*
 * Registers two effect-checking phases with scalac, simple I/O right after typer and database
 * access after that, both filling one error buffer.
 */
package scala.tools.nsc
package effects

import plugins.{Plugin, PluginComponent}
import scala.collection.mutable
import scala.reflect.internal.util.Position

/** The plugin that scalac loads: one checking phase per effect domain. */
class EffectsPlugin(val global: Global) extends Plugin {
  val name = "effects"
  val description = "checks and infers the side effects of methods"
  /**
   * Shared by both checkers so the simple I/O errors wait until the database phase, created with
   * last = true, reports everything.
   */
  val errors = mutable.Buffer[(Position, String)]()
  val components = List[PluginComponent](
    new EffectChecker(new { val global: EffectsPlugin.this.global.type = EffectsPlugin.this.global }
      with simpleio.SimpleIODomain, "effects-simpleio", "typer", errors, last = false),
    new EffectChecker(new { val global: EffectsPlugin.this.global.type = EffectsPlugin.this.global }
      with dbaccess.DBAccessDomain, "effects-dbaccess", "effects-simpleio", errors, last = true))
}
